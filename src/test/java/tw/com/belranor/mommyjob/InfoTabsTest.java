package tw.com.belranor.mommyjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import backend.Backend;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;

public class InfoTabsTest extends AppTest {

	@Test
	public void contactShowsTheDetailsAndDialsOrMails() throws Exception {
		start();
		tap(R.id.contact);
		String details = text(R.id.textView1);
		assertTrue(details, details.contains("範例公司") && details.contains("07-1234567")
				&& details.contains("support@mail.example") && details.contains("高雄市苓雅區範例路1號"));
		tap(R.id.btnTel);
		Intent dial = nextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:07-1234567", dial.getDataString());
		tap(R.id.mail);
		Intent mail = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void navigationOpensTheAddressInTheMapsApp() throws Exception {
		start();
		tap(R.id.navigation);
		assertTrue(text(R.id.textView1).contains("高雄市苓雅區範例路1號"));
		tap(R.id.map);
		Intent map = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:0,0?q=高雄市苓雅區範例路1號", Uri.decode(map.getDataString()));
	}

	@Test
	public void newsListsTheEntriesAndShowsTheCacheOffline() throws Exception {
		start();
		tap(R.id.news);
		ListView list = list(R.id.listview, 2);
		assertEquals(Arrays.asList("年終大掃除優惠", "新增月子餐服務"), column(list, R.id.title));
		assertEquals("2026-12-01", rowText(list.getChildAt(0), R.id.date));
		assertEquals("十二月預約大掃除九折", rowText(list.getChildAt(0), R.id.content));

		Backend.store.put("news", new JSONArray());
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		tapTab(0);
		tapTab(5);
		assertEquals(Arrays.asList("年終大掃除優惠", "新增月子餐服務"), column(list(R.id.listview, 2), R.id.title));
	}

	@Test
	public void newsSaysWhenThereIsNone() throws Exception {
		start();
		Backend.store.put("news", new JSONArray());
		tap(R.id.news);
		assertEquals("目前沒有最新消息", waitForPopup());
	}

	@Test
	public void fbAndWebsiteLoadTheirPages() throws Exception {
		start();
		tap(R.id.fb);
		assertEquals(URLSetting.fbactivity, shadowOf((WebView) view(R.id.web)).getLastLoadedUrl());
		tapTab(0);
		tap(R.id.web57);
		assertEquals(URLSetting.webactivity, shadowOf((WebView) view(R.id.web)).getLastLoadedUrl());
		assertEquals("晴空居家清潔", text(R.id.textView1));
	}
}
