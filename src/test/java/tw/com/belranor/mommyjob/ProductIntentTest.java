/*
 * Opens the tab 12 product page from an Intent carrying the product's fields and an 8×8 bitmap,
 * then checks what the page shows. The cart and buy buttons must write the line into the member's
 * entry in the "carts" object of Backend.store. The image must open a two-image gallery. One test
 * holds the backend's answer while the activity is stopped, to check that the cart still shows on
 * return.
 */
package tw.com.belranor.mommyjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.Gallery;
import android.widget.ImageView;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Test;

public class ProductIntentTest extends AppTest {

	private void openProduct() throws Exception {
		start(new Intent().putExtra("id", 12).putExtra("goods_id", "501").putExtra("goods_name", "新生兒尿布S")
				.putExtra("goods_price", "399").putExtra("summary", "透氣柔軟").putExtra("goods_img", "diaper_s.png")
				.putExtra("goods_bmp", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Walks carts, then owner, then product 501 with opt calls, so any missing level gives 0
	 * instead of throwing. This lets waitFor poll before the cart exists.
	 */
	private int serverCartCount(String owner) {
		JSONObject carts = Backend.store.optJSONObject("carts");
		JSONObject cart = carts == null ? null : carts.optJSONObject(owner);
		JSONObject line = cart == null ? null : cart.optJSONObject("501");
		return line == null ? 0 : line.optInt("num");
	}

	@Test
	public void theIntentShowsItsProductAndBackLeaves() throws Exception {
		openProduct();
		assertEquals("新生兒尿布S", text(R.id.name));
		assertEquals("399", text(R.id.price));
		assertEquals("透氣柔軟", text(R.id.viewDetail));
		assertNotNull(((ImageView) view(R.id.imageDetail)).getDrawable());
		tap(R.id.btnList);
		// btnList leaves by finishing the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void addToCartReachesTheServerCartOfTheMember() throws Exception {
		openProduct();
		loggedIn();
		tap(R.id.btnCart);
		waitFor(() -> serverCartCount(MEMBER) == 1);
		JSONObject line = Backend.store.getJSONObject("carts").getJSONObject(MEMBER).getJSONObject("501");
		assertEquals("新生兒尿布S", line.getString("goods_name"));
		assertEquals("399", line.getString("goods_price"));
	}

	@Test
	public void buyAddsAndOpensTheCart() throws Exception {
		openProduct();
		loggedIn();
		tap(R.id.btnBuy);
		waitFor(() -> view(R.id.cartList) != null);
		assertEquals(1, serverCartCount(MEMBER));
	}

	@Test
	public void aBuyAnsweredInTheBackgroundShowsTheCartOnReturn() throws Exception {
		openProduct();
		loggedIn();
		// The buy request stays unanswered until the activity has been paused, saved and stopped;
		// answerRequests then completes it while the activity is in the background.
		holdRequests();
		tap(R.id.btnBuy);
		controller.pause().saveInstanceState(new Bundle()).stop();
		answerRequests();
		waitFor(() -> view(R.id.cartList) != null);
		// After restart and resume the cart opened by the background answer must still be on
		// screen.
		controller.restart().resume();
		idle();
		assertEquals(1, serverCartCount(MEMBER));
		assertNotNull(view(R.id.cartList));
	}

	@Test
	public void theImageOpensTheGalleryAndATapShowsThatImageLarge() throws Exception {
		openProduct();
		tap(R.id.imageDetail);
		waitFor(() -> view(R.id.gallery) != null && ((Gallery) view(R.id.gallery)).getAdapter() != null);
		Gallery gallery = view(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		ImageView large = view(R.id.image);
		// assertSame checks that the large view shows the very bitmap the adapter holds at
		// position 0, and after the tap the one at position 1.
		assertSame(gallery.getAdapter().getItem(0), ((BitmapDrawable) large.getDrawable()).getBitmap());
		// A null view is enough here, since only the position is used.
		gallery.performItemClick(null, 1, 1);
		idle();
		assertSame(gallery.getAdapter().getItem(1), ((BitmapDrawable) large.getDrawable()).getBitmap());
	}
}
