package tw.com.belranor.mommyjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

public class MainScreenTest extends AppTest {

	@Test
	public void startsOnTheHomeMenuWithSixteenTabs() throws Exception {
		start();
		assertEquals(16, tabHost().getTabWidget().getTabCount());
		assertEquals(0, tabHost().getCurrentTab());
		assertEquals("服務項目", text(R.id.web));
		TextView label = (TextView) tabHost().getTabWidget().getChildTabViewAt(15).findViewById(R.id.textview);
		assertEquals("關鍵字", label.getText().toString());
	}

	@Test
	public void eachHomeButtonOpensItsTab() throws Exception {
		start();
		int[] buttons = { R.id.web, R.id.contact, R.id.navigation, R.id.discuss, R.id.news, R.id.member, R.id.fb, R.id.web57 };
		int[] tabs = { 1, 2, 3, 4, 5, 6, 7, 8 };
		for (int i = 0; i < buttons.length; i++) {
			tapTab(0);
			tap(buttons[i]);
			assertEquals(tabs[i], tabHost().getCurrentTab());
		}
	}

	@Test
	public void theIdExtraOpensItsTab() throws Exception {
		start(new Intent().putExtra("id", 2));
		assertEquals(2, tabHost().getCurrentTab());
		assertTrue(text(R.id.textView1).contains("範例公司"));
	}
}
