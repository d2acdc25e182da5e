/*
 * Drives MainActivity's link screens under Robolectric. Tab 14 lists the entries of the backend's
 * "seo" table and opens the tapped one in the browser. Tab 15 lists ten keyword rows with
 * search-engine icons. Each test opens the screen either through an "id" extra or by tapping the
 * tab. It then reads rows from the ListView and checks the Intent that the tap started.
 */
package tw.com.belranor.mommyjob;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;

import backend.Backend;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;

public class LinksTest extends AppTest {

	@Test
	public void seoListsItsEntriesAndOpensOne() throws Exception {
		start(new Intent().putExtra("id", 14));
		ListView list = list(R.id.list, 2);
		assertEquals(Arrays.asList("居家清潔推薦", "月子服務推薦"), column(list, R.id.textView1));
		// Position 1 is the second row, so the expected link is that of the second entry.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent link = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.seo.example/care", link.getDataString());
	}

	@Test
	public void seoSaysWhenThereIsNoneOrNoConnection() throws Exception {
		start();
		// The table is emptied after start, so the later tab tap fetches an empty array and must
		// show the "none" popup.
		Backend.store.put("seo", new JSONArray());
		tapTab(14);
		assertEquals("目前沒有seo設定", waitForPopup());

		// With the file removed and no active network, nothing earlier saved can fill the list, so
		// the popup must be the connection one.
		activity.deleteFile("get_news.txt");
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		start(new Intent().putExtra("id", 14));
		assertEquals("請確認網路連線", waitForPopup());
	}

	@Test
	public void keywordsListWithTheirIconsAndOpenTheirLinks() throws Exception {
		start(new Intent().putExtra("id", 15));
		ListView list = list(R.id.listview, 10);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("晨光網頁設計", rowText(list.getChildAt(1), R.id.textView1));
		// Rows 4 and 5 carry different engine icons; getCreatedFromResId tells which drawable
		// resource each ImageView was given.
		assertEquals(R.drawable.google, shadowOf(((ImageView) list.getChildAt(4).findViewById(R.id.imgLogo)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.yahoo, shadowOf(((ImageView) list.getChildAt(5).findViewById(R.id.imgLogo)).getDrawable()).getCreatedFromResId());
		list.getChildAt(2).findViewById(R.id.list).performClick();
		Intent link = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://goo.gl/889zPN", link.getDataString());
	}
}
