/*
 * Checks MainActivity's tab host. It must start on the home menu with sixteen tabs. The home
 * buttons must map to tabs 1 to 8, and the "id" extra must choose the start tab. A reopened tab
 * must not duplicate its rows, and the realtabcontent container must hold only the chosen tab's
 * screen. rowsOnOpening waits for the latest progress dialog to close before it counts adapter
 * rows.
 */
package tw.com.belranor.mommyjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {

	@Test
	public void startsOnTheHomeMenuWithSixteenTabs() throws Exception {
		start();
		assertEquals(16, tabHost().getTabWidget().getTabCount());
		assertEquals(0, tabHost().getCurrentTab());
		assertEquals("服務項目", text(R.id.web));
		// Index 15 is the last of the sixteen tabs.
		TextView label = (TextView) tabHost().getTabWidget().getChildTabViewAt(15).findViewById(R.id.textview);
		assertEquals("關鍵字", label.getText().toString());
	}

	@Test
	public void eachHomeButtonOpensItsTab() throws Exception {
		start();
		// buttons[i] must open tabs[i]. Going back to tab 0 before each tap puts the home menu's
		// buttons on screen again.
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

	/** Opens the tab and waits until its list has loaded and its progress dialog is gone. */
	private int rowsOnOpening(int tab, int list) {
		tapTab(tab);
		// Without this wait the adapter could be counted before the background load fills it.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return ((ListView) view(list)).getAdapter().getCount();
	}

	@Test
	public void aTabOpenedAgainListsEachRowOnce() throws Exception {
		start();
		// Each tab is opened twice to catch a list that appends its rows again on each visit: the
		// second opening would read 10 and 4 instead of 5 and 2.
		assertEquals(5, rowsOnOpening(1, R.id.listview));
		assertEquals(2, rowsOnOpening(4, R.id.mainlistview));
		assertEquals(5, rowsOnOpening(1, R.id.listview));
		assertEquals(2, rowsOnOpening(4, R.id.mainlistview));
	}

	@Test
	public void choosingAnotherTabLeavesOnlyItsScreen() throws Exception {
		start();
		loggedIn();
		tapTab(4);
		// Opening a thread adds a second screen to realtabcontent, so the count stays 2 until
		// another tab is chosen.
		list(R.id.mainlistview, 2).getChildAt(0).findViewById(R.id.LinearLayout2).performClick();
		idle();
		list(R.id.mainlistview, 2);
		ViewGroup content = (ViewGroup) activity.findViewById(R.id.realtabcontent);
		assertEquals(2, content.getChildCount());
		tapTab(6);
		assertEquals(1, content.getChildCount());
		// With a member logged in, tab 6 shows the password form, which oldPsd marks.
		assertTrue(view(R.id.oldPsd) != null);
	}
}
