package tw.com.belranor.mommyjob;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a message for the logged-in member. With the argument "no" it is a reply to that message;
 * with "city" the new message carries that location.
 */
public class NewMessage extends Fragment {

	public static final String PREFS_NAME = "MyPrefsFile";
	private ProgressDialog pDialog;
	JSONParser jsonParser = new JSONParser();
	EditText sendMsg;
	Bundle bundle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_msg_add, container, false);
		bundle = getArguments() == null ? new Bundle() : getArguments();
		sendMsg = (EditText) view.findViewById(R.id.sendMsg);

		Button btnSend = (Button) view.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sendMsg.getText().toString().matches("")) {
					Toast.makeText(getActivity(), "請輸入留言內容", Toast.LENGTH_SHORT).show();
				} else {
					new SendMessage().execute();
				}
			}
		});

		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		return view;
	}

	class SendMessage extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("處理資料中,請稍後");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * A reply goes to newSubMsg with msg_no, a new message to newMsg with msg_location. The
		 * result is the server's success flag, or "" when it has none.
		 */
		@Override
		protected String doInBackground(String... args) {
			SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(URLSetting.kMemId, settings.getString(URLSetting.kMemId, "")));
			params.add(new BasicNameValuePair("msg_send", sendMsg.getText().toString()));

			String url;
			if (bundle.containsKey("no")) {
				params.add(new BasicNameValuePair("msg_no", bundle.getString("no")));
				url = URLSetting.newSubMsg;
			} else {
				params.add(new BasicNameValuePair("msg_location", bundle.getString("city", "")));
				url = URLSetting.newMsg;
			}

			JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
			String success = "";
			try {
				success = json.getString(URLSetting.kSuccess);
			} catch (JSONException e) {
			}
			return success;
		}

		@Override
		protected void onPostExecute(String data) {
			pDialog.dismiss();
			if (data.equals("1")) {
				Toast.makeText(getActivity(), "留言成功", Toast.LENGTH_SHORT).show();
				getActivity().onBackPressed();
			} else {
				Toast.makeText(getActivity(), "留言失敗", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
