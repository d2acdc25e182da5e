/*
 * Login form fragment. A click on the login button first checks that both fields are non-empty. It
 * then runs Login, which posts the id and password to the server and fills the member fields from
 * the first returned record. On success, saveUser writes those fields to the MyPrefsFile
 * preferences and the fragment pops itself with back. The register button stacks RegisterActivity
 * on top. The help link opens a mail chooser through mailSupport.
 */
package tw.com.belranor.mommyjob;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Fragment {
	EditText userId;
	EditText userPsd;
	Button btnLogin, btnRegister, btnCancel;
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Login.doInBackground writes these fields and saveUser reads them afterwards.
	 */
	String mail, nickname, address, name, tel, kou;
	View view;
	TextView help;
	JSONArray member = null;
	private ProgressDialog pDialog;
	// JSON Parser
	JSONParser jsonParser = new JSONParser();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_login, container, false);
		initView();
		return view;
	}

	private void initView() {
		// The cancel button is the view with id btnSend; it just goes back.
		btnCancel = (Button) view.findViewById(R.id.btnSend);
		btnCancel.setOnClickListener(btnCancelListener);
		btnLogin = (Button) view.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(btnLoginListener);
		btnRegister = (Button) view.findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(btnRegisterListener);
		userId = (EditText) view.findViewById(R.id.inputEmail);
		userId.setOnEditorActionListener(userIdEditListener);
		userPsd = (EditText) view.findViewById(R.id.inputPsd);
		userPsd.setOnEditorActionListener(userPsdEditListener);
		help = (TextView) view.findViewById(R.id.help);
		help.setOnClickListener(helpListener);
	}

	private View.OnClickListener helpListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mailSupport(LoginActivity.this, "範例工作室App-忘記密碼");
		}
	};

	/**
	 * Opens a mail chooser for a message to the support address with that subject; Contact's mail
	 * button uses it too.
	 */
	static void mailSupport(Fragment fragment, String subject) {
		Intent i = new Intent(Intent.ACTION_SEND);
		// The rfc822 type limits the chooser to apps that handle mail.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, "");
		try {
			fragment.startActivity(Intent.createChooser(i, "發送郵件"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(fragment.getActivity(),
					"There are no email clients installed.",
					Toast.LENGTH_SHORT).show();
		}
	}

	private View.OnClickListener btnCancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getActivity().onBackPressed();

		}
	};

	private View.OnClickListener btnLoginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The error text grows per empty field. With both fields empty, err becomes "請輸入帳號 密碼
			// ".
			String err = "請輸入";
			// matches("") is a regex match that holds only for an empty string, so a field holding
			// only spaces counts as filled.
			if (userId.getText().toString().matches(""))
				err += "帳號 ";
			if (userPsd.getText().toString().matches(""))
				err += "密碼 ";
			// An unchanged prefix means both fields were filled.
			if (err.equals("請輸入")) {
				new Login().execute();
			} else
				Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
		}
	};

	private TextView.OnEditorActionListener userPsdEditListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// IME_NULL with KEYCODE_ENTER covers Enter from a hardware keyboard. Returning false
			// leaves the default editor handling in place.
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| (actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				// v is the field that raised the action, so one listener per field just drops its
				// focus.
				EditText edit = (EditText) v;
				edit.clearFocus();

			}
			return false;
		}
	};
	private TextView.OnEditorActionListener userIdEditListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| (actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				EditText edit = (EditText) v;
				edit.clearFocus();

			}
			return false;
		}
	};

	private View.OnClickListener btnRegisterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Fragment fragment = new RegisterActivity();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			// add keeps the login form underneath, and the back-stack entry lets back remove
			// RegisterActivity alone.
			fragmentTransaction.add(R.id.realtabcontent, fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	};

	/**
	 * Reads the fields that Login.doInBackground filled, so it runs only after a successful login.
	 */
	private void saveUser(String user) {
		SharedPreferences settings = getActivity().getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The member id is saved under URLSetting.kMemId, while the other fields use fixed mem_
		// keys.
		editor.putString(URLSetting.kMemId, user);
		editor.putString("mem_name", name);
		editor.putString("mem_nickname", nickname);
		editor.putString("mem_phone", tel);
		editor.putString("mem_mail", mail);
		editor.putString("mem_address", address);
		// kou must be a decimal integer string; anything else makes parseInt throw
		// NumberFormatException.
		editor.putInt("mem_kou", Integer.parseInt(kou));
		editor.commit();
	}

	class Login extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("登入中");
			pDialog.setIndeterminate(false);
			// Cancelling the dialog does not stop the task; onPostExecute still runs later.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		protected String doInBackground(String... args) {
			// Building Parameters

			String userID = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The credentials are read from the fields inside doInBackground, at the moment the
			// task starts its work.
			params.add(new BasicNameValuePair(URLSetting.kMemId, userId
					.getText().toString()));
			params.add(new BasicNameValuePair(URLSetting.kMemPass, userPsd
					.getText().toString()));

			// getting JSON Object
			JSONObject json = jsonParser.makeHttpRequest(
					URLSetting.kGetUserIdentityURL, "POST", params);

			// check for success tag
			try {
				int success = json.getInt(URLSetting.kSuccess);
				// A success value other than 1 leaves userID null, so it is handled like a wrong
				// password.
				if (success == 1) {
					member = json.getJSONArray(URLSetting.kMember);
					// Only the first member record is used.
					JSONObject c = member.getJSONObject(0);
					userID = c.getString(URLSetting.kMemId);
					name = c.getString(URLSetting.kMemName);
					nickname = c.getString(URLSetting.kMemNickName);
					tel = c.getString(URLSetting.kMemPhone);
					mail = c.getString(URLSetting.kMemMail);
					address = c.getString(URLSetting.kMemAdd);
					kou = c.getString("mem_kou");

				}
			} catch (JSONException e) {
				// A reply missing any expected key also counts as a failed login.
				userID = null;
			}

			return userID;
		}

		protected void onPostExecute(String user) {
			// A form left meanwhile (its dialog cancelled) has no activity to save or show to.
			if (!isAdded()) return;
			pDialog.dismiss();
			// A null user covers a rejected login and a malformed reply alike, so both show the
			// same message.
			if (user == null)
				Toast.makeText(getActivity(), "帳號密碼輸入錯誤,請重新輸入",
						Toast.LENGTH_SHORT).show();
			else {
				saveUser(user);
				// Going back only after saveUser means the previous screen can read the stored
				// member data.
				getActivity().onBackPressed();
			}

		}
	}

}
