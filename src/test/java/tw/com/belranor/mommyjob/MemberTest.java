/*
 * Exercises tab 6's member screens (login, register and change password) against the "members"
 * array in Backend.store and the app's preferences. Tests type into fields, tap a button and read
 * the toast each check gives. Because the cases run in order, they also assert the order in which
 * a form validates its fields. A login counts as successful once prefs gain "mem_id".
 */
package tw.com.belranor.mommyjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Test;

public class MemberTest extends AppTest {

	/**
	 * Fills the login form and submits it; the outcome shows as a toast or as new prefs entries.
	 */
	private void submitLogin(String id, String password) {
		type(R.id.inputEmail, id);
		type(R.id.inputPsd, password);
		tap(R.id.btnLogin);
	}

	/**
	 * Linear search of the members array by mem_id that returns the stored JSONObject itself, or
	 * null when no row matches. Editing what it returns therefore changes what the backend serves.
	 */
	private JSONObject storedMember(String id) throws Exception {
		for (int i = 0; i < Backend.store.getJSONArray("members").length(); i++) {
			JSONObject m = Backend.store.getJSONArray("members").getJSONObject(i);
			if (m.getString("mem_id").equals(id)) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void loggedOutMemberTabLogsInAndSavesTheProfile() throws Exception {
		start();
		tapTab(6);
		assertNotNull(view(R.id.btnLogin));
		submitLogin(MEMBER, "mama123");
		waitFor(() -> prefs().contains("mem_id"));
		idle();
		assertEquals("小美媽", prefs().getString("mem_nickname", ""));
		assertEquals("王小美", prefs().getString("mem_name", ""));
		assertEquals("高雄市苓雅區範例路2號", prefs().getString("mem_address", ""));
		// mem_kou is kept as an int, unlike the string profile fields.
		assertEquals(9, prefs().getInt("mem_kou", 0));
		assertNotNull("back on the password form", view(R.id.oldPsd));
		assertNull(view(R.id.btnLogin));
	}

	@Test
	public void loginFormChecksItsFieldsAndRefusesAWrongPassword() throws Exception {
		start();
		tapTab(6);
		submitLogin("", "");
		assertEquals("請輸入帳號 密碼 ", toast());
		submitLogin(MEMBER, "");
		assertEquals("請輸入密碼 ", toast());
		submitLogin(MEMBER, "wrong1");
		assertEquals("帳號密碼輸入錯誤,請重新輸入", waitForToast());
		assertTrue(!prefs().contains("mem_id"));
		// Without mem_phone the login reply lacks part of the profile. The login must then fail
		// with the same message as a wrong password and leave prefs without mem_id.
		storedMember(MEMBER).remove("mem_phone");
		submitLogin(MEMBER, "mama123");
		assertEquals("a reply without the profile", "帳號密碼輸入錯誤,請重新輸入", waitForToast());
		assertTrue(!prefs().contains("mem_id"));

		tap(R.id.help);
		Intent chooser = nextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		tap(R.id.btnSend);
		assertNull("cancel goes back", view(R.id.btnLogin));
	}

	@Test
	public void registerChecksInOrderThenHandlesEachAnswer() throws Exception {
		start();
		tapTab(6);
		tap(R.id.btnRegister);
		// Each row holds nickname, email, password, confirmation and the expected toast. Each row
		// fixes only the field that failed in the row before, so the sequence pins which check
		// runs first. A 4-character password is too short, an 11-character one too long, and 5
		// characters pass.
		String[][] cases = {
				{ "", "", "", "", "請輸入暱稱 " },
				{ "新手媽", "", "", "", "請輸入Email帳號" },
				{ "新手媽", "new.mail.example", "", "", "Email帳號輸入錯誤" },
				{ "新手媽", "new@mail.example", "", "", "請輸入密碼 " },
				{ "新手媽", "new@mail.example", "1234", "", "密碼長度過短" },
				{ "新手媽", "new@mail.example", "12345678901", "", "密碼長度過長" },
				{ "新手媽", "new@mail.example", "12345", "", "請輸入確認密碼 " },
				{ "新手媽", "new@mail.example", "12345", "12346", "確認密碼輸入錯誤，請重新輸入" },
				{ "新手媽", MEMBER, "12345", "12345", "此帳號已有人使用,請重新輸入" },
				{ "小美媽", "new@mail.example", "12345", "12345", "此暱稱已有人使用,請重新輸入" },
				{ "新手媽", "new@mail.example", "12345", "12345", "註冊成功" } };
		for (String[] c : cases) {
			type(R.id.inputName, c[0]);
			type(R.id.inputEmail, c[1]);
			type(R.id.inputPsd, c[2]);
			type(R.id.inputChkPsd, c[3]);
			tap(R.id.btnRegister);
			assertEquals(c[4], waitForToast());
		}
		idle();
		// The successful case must have stored the new member with the password as typed.
		assertEquals("12345", storedMember("new@mail.example").getString("mem_pass"));
		assertNotNull("back on the login form", view(R.id.btnLogin));
		submitLogin("new@mail.example", "12345");
		waitFor(() -> prefs().contains("mem_id"));
		assertEquals("新手媽", prefs().getString("mem_nickname", ""));
	}

	@Test
	public void changePasswordChecksInOrderThenChangesIt() throws Exception {
		start();
		loggedIn();
		tapTab(6);
		// Rows hold old password, new password, confirmation and the expected toast. The "wrong1"
		// row passes every local check, so its failure can only come from the server.
		String[][] cases = {
				{ "", "", "", "請輸入舊密碼 " },
				{ "mama123", "", "", "請輸入新密碼 " },
				{ "mama123", "1234", "", "密碼長度過短" },
				{ "mama123", "12345678901", "", "密碼長度過長" },
				{ "mama123", "newpass", "", "請輸入確認密碼 " },
				{ "mama123", "newpass", "newpasx", "確認密碼輸入錯誤，請重新輸入" },
				{ "wrong1", "newpass", "newpass", "修改失敗" },
				{ "mama123", "newpass", "newpass", "修改成功" } };
		for (String[] c : cases) {
			type(R.id.oldPsd, c[0]);
			type(R.id.inputPsd, c[1]);
			type(R.id.inputChkPsd, c[2]);
			tap(R.id.btnSubmit);
			assertEquals(c[3], waitForToast());
		}
		// After a successful change all three fields are cleared.
		assertEquals("", text(R.id.oldPsd) + text(R.id.inputPsd) + text(R.id.inputChkPsd));

		// Clearing prefs logs the member out. Leaving tab 6 and coming back shows the login form,
		// where the new password must now work.
		prefs().edit().clear().commit();
		tapTab(0);
		tapTab(6);
		submitLogin(MEMBER, "newpass");
		waitFor(() -> prefs().contains("mem_id"));
	}
}
