/*
 * Collects contact details and a shipping choice for an order and posts them with every cart
 * entry. On creation the form is filled from the saved member name, phone and mail, and
 * LoadShippingOptions fetches shipping options, putting their "pei" labels in the spinner and
 * their "fei" values in a parallel array. Picking a spinner entry copies its "fei" value into
 * rate, which is sent with the order. The order button checks that name, phone and mail are filled
 * before SendOrder posts the member id, the fields, one productID[] and num[] pair per cart entry,
 * and rate.
 */
package tw.com.belranor.mommyjob;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditOrderActivity extends Fragment {
	
	SharedPreferences cart, productdetail, settings;
	EditText name, tel, mail, content;
	/**
	 * Parallel to the spinner labels: index i holds the value for label i; it stays null until
	 * options load successfully.
	 */
	String[] fei;
	Button btnBackCart, btnOrder;
	Spinner spinner;
	private ArrayAdapter<String> listAdapter ;
	private ProgressDialog pDialog;
	View view;
	
	public static final String PREFS_NAME = "MyPrefsFile";
	JSONParser jsonParser = new JSONParser(); //自訂的JSONParser物件
	
	/**
	 * Sent as "0" when no option has been selected.
	 */
	String rate = "0";
	
	/* 返回購物車按鈕 */
	private OnClickListener btnBackCartListener = new OnClickListener() {
    	
		public void onClick(View v) 
		{
			// The form was put on the back stack when added, so Back pops it and shows the cart
			// again.
			getActivity().onBackPressed();
		}
        
    };
    
    /* 送出訂單按鈕 */
    private OnClickListener btnOrderListener = new OnClickListener() {
    	
		public void onClick(View v) 
		{
			// Each empty field appends its label to the prompt; if the text is still the bare
			// prompt, all three fields were filled.
			String message = "請輸入";
			if (name.getText().toString().matches("")) message += "姓名 ";
			if (tel.getText().toString().matches("")) message += "電話 ";
			if (mail.getText().toString().matches("")) message += "信箱 ";
			
			if (message.equals("請輸入")) {
				// SendOrder says how the order went once the server has answered.
				new SendOrder().execute();

			}
			else Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
		
    };
    
    /* 姓名 */
    private TextView.OnEditorActionListener nameEditListener = new TextView.OnEditorActionListener() {
    	
    	EditText editText;
    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    		if (actionId == EditorInfo.IME_ACTION_DONE || 
            	(actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
    			// Done or Enter only drops focus from the name field; the three editor listeners
    			// behave alike.
    			editText = (EditText) v;
    			editText.clearFocus();
    			
            }
    		return false;
    	}
    };
    
    /* 電話 */
    private TextView.OnEditorActionListener telEditListener = new TextView.OnEditorActionListener() {
    	
    	EditText editText;
    	
    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    		if (actionId == EditorInfo.IME_ACTION_DONE || 
            	(actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
    			editText = (EditText) v;
    			editText.clearFocus();
    		}
       		return false;
    	}
    };
    
    /* 信箱 */
    private TextView.OnEditorActionListener mailEditListener = new TextView.OnEditorActionListener() {
    	
    	EditText editText;
    	
    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    		if (actionId == EditorInfo.IME_ACTION_DONE || 
            	(actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
    			editText = (EditText) v;
    			editText.clearFocus();
    		}
       		return false;
    	}
    };
	
	class SendOrder extends AsyncTask<String, String, String> 
    {    	
		@Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("訂單發送中,請稍後");
            pDialog.setIndeterminate(false);
            // Unlike the other dialogs this one can be dismissed, but that hides only the dialog;
            // the request keeps going and onPostExecute still handles the answer.
            pDialog.setCancelable(true);
            pDialog.show();
        }
        
        @Override
        protected String doInBackground(String... args) 
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String id = getUser();
            params.add(new BasicNameValuePair(URLSetting.kMemId, id));
            System.out.println(id);
            params.add(new BasicNameValuePair(URLSetting.kOrdName, name.getText().toString()));
            System.out.println(name.getText().toString());
            params.add(new BasicNameValuePair(URLSetting.kOrdTel, tel.getText().toString()));
            System.out.println(tel.getText().toString());
            params.add(new BasicNameValuePair(URLSetting.kOrdMail, mail.getText().toString()));
            params.add(new BasicNameValuePair(URLSetting.kOrdMsg, content.getText().toString()));
            
            // Each entry adds two params in a row, so pairs stay matched: a cart of A:2 and B:1
            // sends productID[]=A, num[]=2, productID[]=B, num[]=1.
            for (Map.Entry<String, ?> entry : cart.getAll().entrySet()){  			
				params.add(new BasicNameValuePair("productID[]", entry.getKey()));
				System.out.println(entry.getKey());
				params.add(new BasicNameValuePair("num[]", cart.getInt(entry.getKey(), 0)+""));
			}
            
            // rate holds the fei value of the last selected spinner entry, or "0".
            params.add(new BasicNameValuePair("fei", rate));
            System.out.println(rate);
            
        	JSONObject json = jsonParser.makeHttpRequest(URLSetting.kPostOrderURL, "POST", params);
            
        	// Stays empty when the answer has no "success" key, which sends onPostExecute into its
        	// failure branch.
        	String data = "";
        	try {
        		data = json.getString("success");
        	} 
        	catch (JSONException e) {

        	}

        	return data;
        }
	
        @Override
        protected void onPostExecute(String data) 
        {
            pDialog.dismiss();
            // Only "1" clears the cart, thanks the member and switches to the product list, tab 9.
            // Otherwise the form says the order failed and keeps its input. A form left meanwhile
            // has no activity: the cart is cleared all the same, and nothing is shown.
            if (data.equals("1")) {
            	System.out.println("ok===");
            	cart.edit().clear().commit(); //刪除購物車
            	if (!isAdded()) return;
            	Toast.makeText(getActivity(), "謝謝您的購買，我們將盡快與你聯絡", Toast.LENGTH_SHORT).show();
                
                TabHost tabhost = (TabHost) getActivity().findViewById(android.R.id.tabhost);
				tabhost.setCurrentTab(9);
            }
            else if (isAdded()) Toast.makeText(getActivity(), "操作失敗", Toast.LENGTH_SHORT).show();
        }
	    
	}
	
	class LoadShippingOptions extends AsyncTask<String, String, String> 
    {    	
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
        
        @Override
        protected String doInBackground(String... args) 
        {
        	// Left null unless the server reports success, so failure yields an empty spinner.
        	String[] item = null;
        	
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
            
        	JSONObject json = jsonParser.makeHttpRequest(URLSetting.kGetPei, "POST", params);

        	try {
	        	int success = json.getInt(URLSetting.kSuccess);
	        	
	            if (success == 1) { //有回應值
	                JSONArray pei = json.getJSONArray("message");
	                
	                // Labels and fei values are sized to the "message" array and filled at the
	                // same index, keeping spinner positions valid indexes into fei.
	                item = new String[pei.length()];
	                fei = new String[pei.length()];
	                
	                for (int i = 0; i < pei.length(); i++) {
	                    JSONObject c = pei.getJSONObject(i);
	                    // Storing each json item in variable
	                    item[i] = c.getString("pei");
	                    fei[i] = c.getString("fei");
	                }
	            }
	        }
        	catch(JSONException e) {}
        	
        	// An empty array gives the spinner an adapter with no entries rather than none.
        	if (item == null) item = new String[0];
        	
        	/* 建立下拉選單 */
        	listAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, item);
        	// Specify the layout to use when the list of choices appears
        	listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	
        	return null;
        }
        
        @Override
        protected void onPostExecute(String result) 
        {
            /* dismiss the dialog after getting all products */
            pDialog.dismiss();
            
            // From here the spinner's selection drives rate through the listener set in initView.
            spinner.setAdapter(listAdapter);
        }
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.order_info, container, false);
		
		cart = getActivity().getSharedPreferences("cart", Context.MODE_PRIVATE);
		productdetail = getActivity().getSharedPreferences("product", Context.MODE_PRIVATE);
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		initView();
		return view;
	}
	
	private void initView() 
	{
		btnBackCart = (Button) view.findViewById(R.id.btnBackCart);
		btnBackCart.setOnClickListener(btnBackCartListener);
		btnOrder = (Button) view.findViewById(R.id.btnOrder);
		btnOrder.setOnClickListener(btnOrderListener);
		
		name = (EditText) view.findViewById(R.id.editName);
		// Prefilled from the saved "mem_name", "mem_phone" and "mem_mail"; an absent key leaves
		// the field empty.
		name.setText(settings.getString("mem_name", ""));
		tel = (EditText) view.findViewById(R.id.editTel);
		tel.setText(settings.getString("mem_phone", ""));
		mail = (EditText) view.findViewById(R.id.editMail);
		mail.setText(settings.getString("mem_mail", ""));
		content = (EditText) view.findViewById(R.id.editCnt);
		// Puts the cursor at the end of whatever text the message field holds.
		content.setSelection(content.length());

		name.setOnEditorActionListener(nameEditListener);
		tel.setOnEditorActionListener(telEditListener);
		mail.setOnEditorActionListener(mailEditListener);
				
		spinner = (Spinner) view.findViewById(R.id.spinner1);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {  
	        @Override  
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {  
	        	// position indexes the parallel fei array, filled together with the spinner
	        	// labels.
	        	rate = fei[position];
	        }  
	  
	        @Override  
	        public void onNothingSelected(AdapterView<?> parent) {  
	        }  
	    });
        // Started after the selection listener is attached, so the options that load feed rate
        // through it.
        new LoadShippingOptions().execute();
	}
	
	private String getUser() // 查詢時需要的資料
	{
		SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Empty when no member is stored; sent as the member id of the order.
		return settings.getString(URLSetting.kMemId, "");
	}
}
