/*
 * Tests tab 4's message board and tab 13's location post against the "messages" and "replies"
 * tables in Backend.store. openThread opens a message and waits for the thread list, which shows
 * the message followed by its replies. Posting needs a member in prefs. The location page needs a
 * GPS fix from the shadowed LocationManager before its button gives the form.
 */
package tw.com.belranor.mommyjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MessagesTest extends AppTest {

	/**
	 * The row last appended to a store table, which is the newest post the app sent.
	 */
	private static JSONObject last(String table) throws Exception {
		JSONArray rows = Backend.store.getJSONArray(table);
		return rows.getJSONObject(rows.length() - 1);
	}

	private void openThread(int row, int rows) {
		// Tapping the row's LinearLayout2 opens its thread; the thread list is then awaited with
		// the expected row count.
		list(R.id.mainlistview, 1).getChildAt(row).findViewById(R.id.LinearLayout2).performClick();
		idle();
		list(R.id.mainlistview, rows);
	}

	@Test
	public void listsMessagesNewestFirstAndOpensAThread() throws Exception {
		start();
		tapTab(4);
		ListView list = list(R.id.mainlistview, 2);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("請問保母怎麼預約?", rowText(list.getChildAt(0), R.id.text));
		assertEquals("小美媽", rowText(list.getChildAt(0), R.id.name));
		assertEquals("高雄市", rowText(list.getChildAt(1), R.id.location));

		openThread(0, 2);
		ListView thread = view(R.id.mainlistview);
		assertEquals("請問保母怎麼預約?", rowText(thread.getChildAt(0), R.id.text));
		assertEquals("服務項目裡有預約網址", rowText(thread.getChildAt(1), R.id.text));
		// btnSubSend goes back to the board with its two messages.
		tap(R.id.btnSubSend);
		assertEquals(2, list(R.id.mainlistview, 2).getAdapter().getCount());

		openThread(1, 1);
		assertEquals("a message without replies shows alone", 1, ((ListView) view(R.id.mainlistview)).getAdapter().getCount());
	}

	@Test
	public void aMemberPostsAMessageAndAReply() throws Exception {
		start();
		loggedIn();
		tapTab(4);
		list(R.id.mainlistview, 2);
		tap(R.id.btnNewMsg);
		// An empty post is refused before any request: the toast shows and the store still holds 2
		// messages.
		tap(R.id.btnSend);
		assertEquals("請輸入留言內容", toast());
		assertEquals(2, Backend.store.getJSONArray("messages").length());

		type(R.id.sendMsg, "大掃除很乾淨");
		tap(R.id.btnSend);
		assertEquals("留言成功", waitForToast());
		assertEquals("大掃除很乾淨", last("messages").getString("msg_send"));
		// A post made from tab 4 carries an empty location.
		assertEquals("", last("messages").getString("msg_location"));

		// Relaunching with id 4 reloads the board; the new message must come first, making three
		// rows.
		launch(new Intent().putExtra("id", 4));
		assertEquals("大掃除很乾淨", rowText(list(R.id.mainlistview, 3).getChildAt(0), R.id.text));

		openThread(0, 1);
		tap(R.id.btnNewMsg);
		type(R.id.sendMsg, "謝謝分享");
		tap(R.id.btnSend);
		assertEquals("留言成功", waitForToast());
		// The reply names its message by msg_no. After the two seeded messages the new one is
		// number 3.
		assertEquals("3", last("replies").getString("msg_no"));
		tap(R.id.btnSubSend);
		openThread(0, 2);
		assertEquals("謝謝分享", rowText(((ListView) view(R.id.mainlistview)).getChildAt(1), R.id.text));
	}

	@Test
	public void loggedOutTheNewMessageButtonOpensLogin() throws Exception {
		start();
		tapTab(4);
		list(R.id.mainlistview, 2);
		tap(R.id.btnNewMsg);
		assertNotNull(view(R.id.btnLogin));
	}

	@Test
	public void aFailedPostKeepsTheText() throws Exception {
		start();
		// A mem_id with no member row makes the server refuse the post. The typed text must stay
		// in the field, and the store must keep only the 2 messages.
		prefs().edit().putString("mem_id", "nobody@mail.example").commit();
		tapTab(4);
		list(R.id.mainlistview, 2);
		tap(R.id.btnNewMsg);
		type(R.id.sendMsg, "沒有帳號");
		tap(R.id.btnSend);
		assertEquals("留言失敗", waitForToast());
		assertEquals("沒有帳號", text(R.id.sendMsg));
		assertEquals(2, Backend.store.getJSONArray("messages").length());
	}

	@Test
	public void aPostCarriesTheCityOfTheGpsFix() throws Exception {
		start();
		loggedIn();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.62);
		fix.setLongitude(120.31);
		// The fix at 22.62, 120.31 must be turned into a city name that ends up in msg_location.
		shadowOf(lm).simulateLocation(fix);
		tapTab(13);
		// The fix reaches the page asynchronously, so the button is tapped until the form appears.
		// Until then a tap only shows the wait popup, as the last test checks.
		waitFor(() -> {
			tap(R.id.btnOpenMsg);
			return view(R.id.sendMsg) != null;
		});
		type(R.id.sendMsg, "高雄的媽媽們好");
		tap(R.id.btnSend);
		assertEquals("留言成功", waitForToast());
		assertTrue(last("messages").getString("msg_location").contains("高雄市"));
	}

	@Test
	public void withoutAFixThePostButtonAsksToWait() throws Exception {
		start();
		tapTab(13);
		tap(R.id.btnOpenMsg);
		assertEquals("正在抓取目前位置，請稍等一下", waitForPopup());
	}
}
