/*
 * Lets a logged-in member change their password. onCreateView reads the stored member id from
 * shared preferences. With no id it pushes a LoginActivity fragment; otherwise initView wires the
 * form. On submit, the fields are checked in order and the first failure is shown as a toast. When
 * all checks pass, MemberAsyncTask posts the old password, the new password and the member id to
 * URLSetting.member through JSONParser. It reports success only when the reply's success flag is
 * "1".
 */
package tw.com.belranor.mommyjob;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

public class Member extends Fragment {

	public static final String PREFS_NAME = "MyPrefsFile";
	SharedPreferences settings;
	EditText inputPsd, oldPsd, inputChkPsd;
	
	private ProgressDialog pDialog;
	JSONParser jsonParser = new JSONParser();
	
	View view;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.member , container, false);	
        
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key and a key stored as an empty string both count as logged out.
        // LoginActivity is added over realtabcontent and put on the back stack, so Back returns
        // here, and initView is skipped in this call.
        if(!settings.contains(URLSetting.kMemId)||settings.getString(URLSetting.kMemId, "").equals("")){
        	LoginActivity fragment = new LoginActivity();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.realtabcontent, fragment);
			fragmentTransaction.addToBackStack(null); 
            fragmentTransaction.commit();
        }else {
        	initView();
        }
        
        return view;
	}
	
	@Override
    public void onResume(){
		super.onResume();
		// initView runs again on every resume, finding the same views and replacing the submit
		// listener. It also runs after the login branch, because the layout was inflated in either
		// case.
		initView();
	}
	
	private void initView(){
		inputPsd = (EditText) view.findViewById(R.id.inputPsd);
        oldPsd = (EditText) view.findViewById(R.id.oldPsd);
        inputChkPsd = (EditText) view.findViewById(R.id.inputChkPsd);
        
		Button btnSubmit = (Button)view.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener( new Button.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Only the first failing check sets error, and an empty error means every check
				// passed. matches("") is true only for empty text.
				String error="";
				if(oldPsd.getText().toString().matches("")){
					error = "請輸入舊密碼 ";
				}else if(inputPsd.getText().toString().matches("")){
					error = "請輸入新密碼 ";
				}else if(inputPsd.getText().toString().length()<5){
					error = "密碼長度過短";
				}else if(inputPsd.getText().toString().length()>10){
					error = "密碼長度過長";
				}else if(inputChkPsd.getText().toString().matches("")){
					error = "請輸入確認密碼 ";
				}else if(!inputPsd.getText().toString().equals(inputChkPsd.getText().toString())){
					error = "確認密碼輸入錯誤，請重新輸入";
				}
				
				
				if(error.equals("")){
					new MemberAsyncTask().execute();
	    		}else{
	    			Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
	    		}	
			}
			
		});
	}

	class MemberAsyncTask extends AsyncTask<String, String, String> {

    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in a field so that onPostExecute, running later on the main
            // thread, can dismiss it.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("處理資料中,請稍後");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("oldPwd", oldPsd.getText().toString())); 
			params.add(new BasicNameValuePair("newPwd", inputPsd.getText().toString()));
			// The id comes from the same preferences entry the login check reads, with "" sent if
			// it is absent.
			params.add(new BasicNameValuePair("id", settings.getString(URLSetting.kMemId, ""))); 

			JSONObject json = jsonParser.makeHttpRequest(
					URLSetting.member, "POST", params);
			
			// This starts as "", so any failure to read the flag reaches onPostExecute as "" and
			// shows the failure toast.
			String success ="";
			try {
				success = json.getString(URLSetting.kSuccess);

				
			} catch (JSONException e) {
				// a missing success flag is treated as a failure
    		}
			
			return success;
		}
		 
        @Override
        protected void onPostExecute(String data) {
        	pDialog.dismiss();
        	
        	// Only the exact string "1" counts as success. Clearing the three fields leaves the
        	// form empty for another attempt.
        	if(data.equals("1")){
        		Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
        		oldPsd.setText("");
        		inputPsd.setText("");
    			inputChkPsd.setText("");
        	}else{
        		Toast.makeText(getActivity(), "修改失敗", Toast.LENGTH_SHORT).show();
        	}
        }
	}
}
