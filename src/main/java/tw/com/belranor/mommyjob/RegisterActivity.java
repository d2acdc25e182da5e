/*
 * Collects a nickname, email and password with its confirmation, checks them on the device, and
 * posts them as a registration request. The register button runs the checks in order and either
 * toasts the first failure or starts the Register task. That task shows a progress dialog and
 * posts the email, password and nickname through jsonParser. It stores the reply's result code in
 * the shared success field, which onPostExecute reads to pick a message. A code of 2 also leaves
 * the form with a back press, as the cancel button does, and initView must bind the views before
 * either button can fire.
 */
package tw.com.belranor.mommyjob;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Fragment {
	
	/**
	 * Result code of the latest request, written by the background step and read on the UI thread
	 * afterwards; 0, 1 and 2 each pick a message, and -1 marks a reply without a code.
	 */
	private int success;
	/**
	 * Created anew for each request in onPreExecute and dismissed in onPostExecute.
	 */
	private ProgressDialog pDialog;
	JSONParser jsonParser = new JSONParser();
	
	View view;
	
	Button btnCancel;
	Button btnRegister;
	EditText inputName;
	EditText inputEmail;
	EditText inputPsd;
	EditText inputChkPsd;
	
	private OnClickListener btnCancelListener = new OnClickListener() {
		public void onClick(View v) {
			getActivity().onBackPressed();
		}
	};
	
	private OnClickListener btnRegisterListener = new OnClickListener() {
		public void onClick(View v) {
			// Stays empty only when every check passes; each branch runs only if all earlier ones
			// passed, so just the first failure is shown.
			String msg="";
			
			// matches("") is true only for an empty field, so text of spaces alone passes this
			// check.
			if (inputName.getText().toString().matches(""))
				msg = "請輸入暱稱 ";
			else if (inputEmail.getText().toString().matches(""))
				msg = "請輸入Email帳號";
			else if (!inputEmail.getText().toString().contains("@"))
				msg = "Email帳號輸入錯誤";
			else if (inputPsd.getText().toString().matches(""))
				msg = "請輸入密碼 ";
			else if (inputPsd.getText().toString().length() < 5)
				msg = "密碼長度過短";
			else if (inputPsd.getText().toString().length() > 10)
				msg = "密碼長度過長";
			else if (inputChkPsd.getText().toString().matches(""))
				msg = "請輸入確認密碼 ";
			else if (!inputPsd.getText().toString().equals(inputChkPsd.getText().toString()))
				msg = "確認密碼輸入錯誤，請重新輸入";
			
			if (msg.equals(""))
				new Register().execute();
			else
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	};
	
	private OnEditorActionListener inputNameEditListener = new OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Done, or a bare Enter key, only drops focus from the field; returning false lets the
			// default editor action still run.
			if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				EditText t = (EditText)v;
				t.clearFocus();
			}
			return false;
		}
	};
	
	private OnEditorActionListener inputEmailEditListener = new OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Same handling as the nickname field.
			if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				EditText t = (EditText)v;
				t.clearFocus();
			}
			return false;
		}
	};
	
	private OnEditorActionListener inputChkPsdEditListener = new OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				EditText t = (EditText)v;
				t.clearFocus();
			}
			return false;
		}
	};
	
	private OnEditorActionListener inputPsdEditListener = new OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				EditText t = (EditText)v;
				t.clearFocus();
			}
			return false;
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without attaching to container, since the fragment returns the view for the
		// framework to add.
		view = inflater.inflate(R.layout.activity_register, container, false);

		initView();
		return view;
	}
	
	private void initView() {
		btnCancel = (Button) view.findViewById(R.id.btnSend);
		btnCancel.setOnClickListener(btnCancelListener);
		
		btnRegister = (Button) view.findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(btnRegisterListener);
		
		// Attach listener to EditText
		inputName = (EditText) view.findViewById(R.id.inputName);
		inputName.setOnEditorActionListener(inputNameEditListener);
		
		inputEmail = (EditText) view.findViewById(R.id.inputEmail);
		inputEmail.setOnEditorActionListener(inputEmailEditListener);
		
		inputPsd = (EditText) view.findViewById(R.id.inputPsd);
		inputPsd.setOnEditorActionListener(inputPsdEditListener);
		
		inputChkPsd = (EditText) view.findViewById(R.id.inputChkPsd);
		inputChkPsd.setOnEditorActionListener(inputChkPsdEditListener);
	}
	
	class Register extends AsyncTask<String, String, String> {


		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelable, so the user can hide it while the request goes on; the result still
			// reaches onPostExecute.
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("處理資料中,請稍後");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * Posting the registration data to the server
		 * **/
		@Override
		protected String doInBackground(String... args) {

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The fields are read when the background step runs, not when the button was pressed.
            params.add(new BasicNameValuePair(URLSetting.kMemId, inputEmail.getText().toString())); // email
            params.add(new BasicNameValuePair(URLSetting.kMemPass, inputPsd.getText().toString())); // 密碼
            params.add(new BasicNameValuePair(URLSetting.kMemNickName, inputName.getText().toString())); // 暱稱
            
			JSONObject json = jsonParser.makeHttpRequest(URLSetting.kPostRegisterURL, "POST", params);

			// check for success tag
			try {
				// A reply without a code gives -1, which shows nothing, not an earlier request's
				// code.
				success = json.getInt(URLSetting.kSuccess);
				
			}catch (JSONException e) {
				e.printStackTrace();
				success = -1;
			}
			
			return null;
		}

		/**
		 * Once the background process is done we need to  Dismiss the progress dialog asap
		 * **/
		protected void onPostExecute(String result) {
			// A form left meanwhile (its dialog cancelled) has no activity to show to.
			if (!isAdded()) return;
			pDialog.dismiss();

			// 0 reports the email account already in use and 1 the nickname; any other code except
			// 2, such as -1, only closes the dialog.
			if (success == 0)
			{
				Toast.makeText(getActivity(), "此帳號已有人使用,請重新輸入", Toast.LENGTH_SHORT).show();
			}
			else if (success == 1)
			{
				Toast.makeText(getActivity(), "此暱稱已有人使用,請重新輸入", Toast.LENGTH_SHORT).show();
			}
			// Tested apart from the chain above, but no code can match both; after the success
			// toast the form is left with a back press.
			if (success == 2)
			{
				Toast.makeText(getActivity(), "註冊成功", Toast.LENGTH_SHORT).show();
				
				getActivity().onBackPressed();
			}
		}

	}
}
