/*
 * Tests the shop's tabs: 9 is the catalogue, 10 the cart and 11 the order records. The "cart"
 * preferences map product id to count. The "product" preferences hold name, price and image under
 * id_Name, id_Price and id_Img, and inCart writes both so a test can start with a filled cart.
 * Totals are nine tenths of the prices, rounded down, plus any shipping fee. holdRequests and
 * answerRequests delay the backend's replies so that leaving or rotating can happen mid-request.
 * screens counts the children of realtabcontent.
 */
package tw.com.belranor.mommyjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import backend.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ShopTest extends AppTest {

	/**
	 * Opens tab 9 and waits for its five catalogue rows.
	 */
	private ListView catalogue() throws Exception {
		tapTab(9);
		return list(R.id.list, 5);
	}

	private void tapItem(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	/** Opens a catalogue row; a group of more than one product first lists them. */
	private ListView product(int row, int inGroup) throws Exception {
		tapItem(catalogue(), row);
		// An inGroup of -1 means the catalogue row opens its detail at once, with no group list in
		// between.
		if (inGroup >= 0) {
			tapItem(list(R.id.list, 2), inGroup);
		}
		// Catalogue, group and detail lists share R.id.list with five, two and four rows. Waiting
		// for four rows tells that the detail is showing: image, name and price, spec, then
		// buttons.
		waitFor(() -> view(R.id.list) != null && ((ListView) view(R.id.list)).getAdapter() != null
				&& ((ListView) view(R.id.list)).getAdapter().getCount() == 4);
		return list(R.id.list, 4);
	}

	private SharedPreferences cart() {
		return activity.getSharedPreferences("cart", 0);
	}

	/** Puts a product in the cart preferences as ProductDetailActivity does. */
	private void inCart(String id, String name, String price, String img, int count) {
		// Mode 0 is private, and commit writes at once, so the screen reads the cart as soon as it
		// opens.
		cart().edit().putInt(id, count).commit();
		activity.getSharedPreferences("product", 0).edit().putString(id + "_Name", name)
				.putString(id + "_Price", price).putString(id + "_Img", img).commit();
	}

	private ListView cartList(int rows) {
		tapTab(10);
		return list(R.id.cartList, rows);
	}

	/** A member with one of a product in the cart opens the order form. */
	private void orderForm(String id, String name, String price, String img) throws Exception {
		start();
		loggedIn();
		inCart(id, name, price, img, 1);
		// Waiting for the one-line cart makes sure btnOrder is on screen before the tap.
		cartList(1);
		tap(R.id.btnOrder);
	}

	private int screens() {
		return ((ViewGroup) activity.findViewById(R.id.realtabcontent)).getChildCount();
	}

	/**
	 * Lines are found by name rather than by position. A missing name gives -1, and the following
	 * get then throws.
	 */
	private int cartRow(ListView list, String name) {
		return column(list, R.id.name).indexOf(name);
	}

	@Test
	public void catalogueGroupProductImageAndSpec() throws Exception {
		start();
		ListView catalogue = catalogue();
		assertEquals(Arrays.asList("嬰兒用品", "尿布", "奶瓶", "媽媽保養", "孕婦乳液"), column(catalogue, R.id.textView1));
		assertEquals(View.GONE, catalogue.getChildAt(0).findViewById(R.id.qrcode).getVisibility());

		tapItem(catalogue, 1);
		ListView group = list(R.id.list, 2);
		assertEquals(Arrays.asList("新生兒尿布S", "嬰兒尿布M"), column(group, R.id.name));
		assertEquals(Arrays.asList("399", "450"), column(group, R.id.price));

		tapItem(group, 1);
		ListView detail = list(R.id.list, 4);
		assertEquals("嬰兒尿布M", rowText(detail.getChildAt(1), R.id.name));
		assertEquals("450", rowText(detail.getChildAt(1), R.id.price));
		assertEquals("夜用加厚", rowText(detail.getChildAt(1), R.id.viewDetail));

		tapItem(detail, 0);
		assertNotNull(((ImageView) view(R.id.img)).getDrawable());
		activity.onBackPressed();
		idle();
		list(R.id.list, 4).getChildAt(2).findViewById(R.id.viewDetail).performClick();
		idle();
		assertEquals("M號 52片", text(R.id.showDetail));
	}

	@Test
	public void aSingleProductGroupOpensItsDetailWithItsSpec() throws Exception {
		start();
		ListView detail = product(4, -1);
		assertEquals("妊娠霜", rowText(detail.getChildAt(1), R.id.name));
		assertEquals("990", rowText(detail.getChildAt(1), R.id.price));
		detail.getChildAt(2).findViewById(R.id.viewDetail).performClick();
		idle();
		assertEquals("150ml", text(R.id.showDetail));
	}

	@Test
	public void addToCartAndBuyShowTheDiscountedCart() throws Exception {
		start();
		loggedIn();
		// Row 3 of the detail holds the buttons; the add counts as done once "cart" has 501 at 1.
		product(1, 0).getChildAt(3).findViewById(R.id.btnCart).performClick();
		waitFor(() -> cart().getInt("501", 0) == 1);
		tapTab(0);
		// Buy adds the product and switches to tab 10.
		product(4, -1).getChildAt(3).findViewById(R.id.btnBuy).performClick();
		waitFor(() -> tabHost().getCurrentTab() == 10);
		ListView lines = list(R.id.cartList, 2);
		assertEquals("399", column(lines, R.id.price).get(cartRow(lines, "新生兒尿布S")));
		assertEquals("990", column(lines, R.id.price).get(cartRow(lines, "妊娠霜")));
		// 399 + 990 = 1389, and nine tenths rounded down is 1250.
		assertEquals("1250", text(R.id.sum));

		// btnBackCart leads from the cart to catalogue tab 9, and the catalogue's btnCart leads
		// back to 10.
		tap(R.id.btnBackCart);
		assertEquals(9, tabHost().getCurrentTab());
		tap(R.id.btnCart);
		assertEquals(10, tabHost().getCurrentTab());
	}

	@Test
	public void changingACountOrDeletingALineUpdatesTheTotal() throws Exception {
		start();
		loggedIn();
		inCart("501", "新生兒尿布S", "399", "diaper_s.png", 1);
		inCart("503", "玻璃奶瓶", "280", "bottle.png", 1);
		ListView lines = cartList(2);
		// (399 + 280) × 9/10 = 611.1, shown as 611.
		assertEquals("611", text(R.id.sum));
		EditText count = (EditText) lines.getChildAt(cartRow(lines, "新生兒尿布S")).findViewById(R.id.editName);
		count.setText("3");
		// IME_ACTION_DONE commits the new count: (3 × 399 + 280) × 9/10 = 1329.3, shown as 1329.
		count.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals(3, cart().getInt("501", 0));
		assertEquals("1329", text(R.id.sum));

		lines = list(R.id.cartList, 2);
		List<Runnable> tasks = new ArrayList<Runnable>();
		// The delete runs as an AsyncTask. Its runnable is captured here and run on a thread of
		// the test's own, so the list can be laid out again before the result reaches the main
		// looper. The override is cleared right after the click so that only this task is
		// captured.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		lines.getChildAt(cartRow(lines, "玻璃奶瓶")).findViewById(R.id.btnBackCart).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		Thread worker = new Thread(tasks.get(0));
		worker.start();
		worker.join();
		// The list lays out anew, as when the keyboard closes, before the delete's result is shown.
		lines.layout(0, 0, 1080, 19000);
		waitFor(() -> ((ListView) view(R.id.cartList)).getAdapter().getCount() == 1);
		assertFalse(cart().contains("503"));
		// Only 3 × 399 = 1197 is left, and 1197 × 9/10 = 1077.3 is shown as 1077.
		assertEquals("1077", text(R.id.sum));
	}

	@Test
	public void anOrderWithAShippingFeeClearsTheCartAndIsListed() throws Exception {
		start();
		loggedIn();
		inCart("501", "新生兒尿布S", "399", "diaper_s.png", 2);
		inCart("601", "妊娠霜", "990", "cream.png", 1);
		cartList(2);
		tap(R.id.btnOrder);
		// The form is filled from the logged-in member's profile.
		assertEquals("王小美", text(R.id.editName));
		assertEquals("0912345678", text(R.id.editTel));
		waitFor(() -> ((Spinner) view(R.id.spinner1)).getAdapter() != null);
		Spinner shipping = view(R.id.spinner1);
		assertEquals("超商取貨", shipping.getAdapter().getItem(1));
		shipping.setSelection(1);
		idle();
		tap(R.id.btnOrder);
		assertEquals("謝謝您的購買，我們將盡快與你聯絡", waitForToast());
		waitFor(() -> tabHost().getCurrentTab() == 9);
		assertTrue(cart().getAll().isEmpty());
		JSONObject order = Backend.store.getJSONArray("orders").getJSONObject(0);
		// Each line is discounted on its own: 798 × 9/10 = 718 and 990 × 9/10 = 891. Adding the 60
		// fee of the second shipping choice gives 1669.
		assertEquals(String.valueOf(399 * 2 * 9 / 10 + 990 * 9 / 10 + 60), order.getString("OrderSum"));

		tapTab(11);
		ListView records = list(R.id.listview, 1);
		assertEquals("金額:1669", rowText(records.getChildAt(0), R.id.sum));
		records.performItemClick(records.getChildAt(0), 0, 0);
		idle();
		ListView items = list(R.id.listview, 3);
		// An order's detail lists its lines and then a total row, whose textView2 is hidden.
		assertEquals(Arrays.asList("新生兒尿布S", "妊娠霜", "總金額 : 1669"), column(items, R.id.name));
		assertEquals("2", rowText(items.getChildAt(0), R.id.unit));
		assertEquals(View.GONE, items.getChildAt(2).findViewById(R.id.textView2).getVisibility());
	}

	@Test
	public void aRefusedOrderSaysSoAndKeepsTheCart() throws Exception {
		// The server refuses product 999, so the cart keeps the line and the form stays open.
		orderForm("999", "停售商品", "100", "gone.png");
		tap(R.id.btnOrder);
		assertEquals("操作失敗", waitForToast());
		assertTrue(cart().contains("999"));
		assertNotNull(view(R.id.editName));
	}

	@Test
	public void anOrderSentAsTheFormIsLeftStillClearsTheCart() throws Exception {
		orderForm("501", "新生兒尿布S", "399", "diaper_s.png");
		waitFor(() -> ((Spinner) view(R.id.spinner1)).getAdapter() != null);
		// The request is held while the progress dialog is cancelled and the form is left.
		// Answered afterwards, it must still clear the cart, store exactly one order and show the
		// cart screen.
		holdRequests();
		tap(R.id.btnOrder);
		ShadowDialog.getLatestDialog().cancel();
		activity.onBackPressed();
		idle();
		answerRequests();
		waitFor(() -> cart().getAll().isEmpty());
		assertEquals(1, Backend.store.getJSONArray("orders").length());
		assertNotNull(view(R.id.cartList));
	}

	@Test
	public void turningTheDeviceWhileAScreenLoadsShowsItOnceLoaded() throws Exception {
		start();
		loggedIn();
		inCart("501", "新生兒尿布S", "399", "diaper_s.png", 1);
		// Each case gives a tab, its list id and the rows once loaded: five catalogue rows, one
		// cart line, no order records.
		int[][] cases = { { 9, R.id.list, 5 }, { 10, R.id.cartList, 1 }, { 11, R.id.listview, 0 } };
		for (int[] c : cases) {
			holdRequests();
			tapTab(c[0]);
			requestHeld();
			rotate();
			// During rotation the tab's reply is still held, so realtabcontent must hold a single
			// screen. Once the reply is answered and the tab is opened again, the loaded list must
			// appear, still as one screen.
			assertEquals("the start's tab alone", 1, screens());
			answerRequests();
			tapTab(c[0]);
			waitFor(() -> view(c[1]) != null && ((ListView) view(c[1])).getAdapter() != null);
			assertEquals(c[2], ((ListView) view(c[1])).getAdapter().getCount());
			assertEquals(1, screens());
		}
	}

	@Test
	public void theOrderFormNamesTheEmptyFields() throws Exception {
		orderForm("501", "新生兒尿布S", "399", "diaper_s.png");
		type(R.id.editName, "");
		type(R.id.editMail, "");
		tap(R.id.btnOrder);
		// Both empty fields are named in one toast, and no order reaches the store.
		assertEquals("請輸入姓名 信箱 ", toast());
		assertEquals(0, Backend.store.getJSONArray("orders").length());
	}

	@Test
	public void loggedOutTheShopOpensLogin() throws Exception {
		start();
		// Logged out, three paths must each lead to login and leave the cart empty: the cart tab,
		// the catalogue's cart button and a product's add button.
		tapTab(10);
		assertNotNull(view(R.id.btnLogin));
		activity.onBackPressed();
		idle();
		catalogue();
		tap(R.id.btnCart);
		assertNotNull(view(R.id.btnLogin));
		activity.onBackPressed();
		idle();
		product(4, -1).getChildAt(3).findViewById(R.id.btnCart).performClick();
		idle();
		assertNotNull(view(R.id.btnLogin));
		assertTrue(cart().getAll().isEmpty());
	}
}
