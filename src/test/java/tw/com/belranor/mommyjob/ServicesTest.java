/*
 * Tests tab 1's service list. Header, item and class rows must show their colours and QR icons. An
 * item either opens a URL, lists its products, or opens its only product's page directly. The More
 * button must load the web site. Offline, the list must come from the saved reply, or a popup must
 * show when that file is gone. The helpers start the tab, tap a row's R.id.list view, and read the
 * WebView's last loaded URL through its shadow.
 */
package tw.com.belranor.mommyjob;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import backend.Backend;

import java.util.Arrays;

import org.junit.Test;

public class ServicesTest extends AppTest {

	/**
	 * ARGB background of the header and class rows.
	 */
	private static final int PINK = 0xFFF8BBD0;

	private ListView services() throws Exception {
		start(new Intent().putExtra("id", 1));
		return list(R.id.listview, 5);
	}

	private void tapRow(ListView list, int row) {
		list.getChildAt(row).findViewById(R.id.list).performClick();
		idle();
	}

	private String loadedUrl() {
		return shadowOf((WebView) view(R.id.web)).getLastLoadedUrl();
	}

	private static int background(View row) {
		View list = row.findViewById(R.id.list);
		// A row without a background reads as 0, which is what plain item rows are compared to.
		return list.getBackground() == null ? 0 : ((ColorDrawable) list.getBackground()).getColor();
	}

	@Test
	public void listsHeaderItemAndClassRows() throws Exception {
		ListView list = services();
		assertEquals(Arrays.asList("居家清潔", "定期打掃", "大掃除", "到府保母", "月子服務"), column(list, R.id.textView1));
		// Row 0 is pink with its QR code hidden, row 1 has no background, and row 3 is pink with
		// the QR code shown.
		assertEquals(PINK, background(list.getChildAt(0)));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.qrcode).getVisibility());
		assertEquals(0, background(list.getChildAt(1)));
		assertEquals(PINK, background(list.getChildAt(3)));
		assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.qrcode).getVisibility());
	}

	@Test
	public void anItemWithAUrlOpensTheBrowser() throws Exception {
		tapRow(services(), 3);
		Intent browser = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.nanny.example", browser.getDataString());
	}

	@Test
	public void anItemListsItsProductsAndAProductOpensItsPage() throws Exception {
		tapRow(services(), 1);
		ListView products = list(R.id.listview, 2);
		assertEquals(Arrays.asList("每週打掃", "雙週打掃"), column(products, R.id.textView1));
		tapRow(products, 1);
		assertEquals("雙週打掃", text(R.id.name));
		assertEquals("三小時/兩週", text(R.id.text));
		// The product page loads productURL followed by the product's id.
		assertEquals(URLSetting.productURL + "1102", loadedUrl());
		// Back closes the product page, and the back button then returns to the five-row service
		// list.
		activity.onBackPressed();
		idle();
		tap(R.id.back);
		assertEquals(5, ((ListView) view(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void anItemWithOneProductOpensItsPageAtOnce() throws Exception {
		tapRow(services(), 2);
		waitFor(() -> view(R.id.web) != null);
		assertEquals("全屋大掃除", text(R.id.name));
		assertEquals(URLSetting.productURL + "1201", loadedUrl());
	}

	@Test
	public void moreLoadsTheWebSite() throws Exception {
		services();
		tap(R.id.more);
		assertEquals(URLSetting.url2, loadedUrl());
	}

	@Test
	public void offlineShowsTheCachedListOrSaysThereIsNone() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) services().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The class is renamed in the store after the first load. The offline list still shows the
		// old name, so it must come from the copy saved by the online load.
		Backend.store.getJSONArray("classes").getJSONObject(3).put("class_name", "改名了");
		shadowOf(cm).setActiveNetworkInfo(null);
		start(new Intent().putExtra("id", 1));
		assertEquals("到府保母", column(list(R.id.listview, 5), R.id.textView1).get(3));

		// With the saved copy deleted and still no network, there is nothing to show: the popup
		// appears and the list stays empty.
		activity.deleteFile("get_all_class.txt");
		start(new Intent().putExtra("id", 1));
		assertEquals("沒有資料，或是網路連線發生問題", waitForPopup());
		assertEquals(0, ((ListView) view(R.id.listview)).getCount());
	}
}
