package tw.com.belranor.mommyjob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopRecordDetail extends Fragment {

	public static final String PREFS_NAME = "MyPrefsFile";
	private SharedPreferences settings;

	private ProgressDialog pDialog;
	JSONParser jParser = new JSONParser();

	JSONArray products = null;
	
	private DownloadWebPicture loadPic;
	
	ArrayList<HashMap<String, String>> productsList;
	public CustomListAdapter adapter;
	
	ArrayList<Bitmap> pics;
	
	ListView listview;
	TextView sum;
	
	Bundle bundle;
	
	Button btnBackList;
	Button btnOrder;

	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.shop_record_detail, container, false);		
		
		// The member id read from here defaults to "" when none is stored.
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		
		// The arguments must carry "id" (the order id) and "sum" (the total). Both are read in the
		// background task.
		bundle = this.getArguments();				
		
		loadPic = new DownloadWebPicture();
		productsList = new ArrayList<HashMap<String, String>>();			
		pics = new ArrayList<Bitmap>();
		
		// Starting the task before initView still works: onPostExecute runs on the main thread
		// after this method returns, by which time listview is assigned.
		new LoadAllProducts().execute();
		
		initView();
		
		return view;
	}
	
	private void initView() {	
		listview = (ListView) view.findViewById(R.id.listview);
		
		btnBackList = (Button) view.findViewById(R.id.btnBack);
		btnBackList.setOnClickListener(btnBackListListener);
		
	}
	
	private OnClickListener btnBackListListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			getActivity().onBackPressed();
		}
	};

	/**
	 * data and picData are parallel lists. Index i of each describes the same row, and the last
	 * row is the total with a null picture.
	 */
	public class CustomListAdapter extends BaseAdapter {
		private Activity activity;
		private ArrayList<HashMap<String, String>> data = null;
		private LayoutInflater myInflater = null;
		private ArrayList<Bitmap> picData;

		public CustomListAdapter(Activity a, ArrayList<HashMap<String, String>> d, ArrayList<Bitmap> p){
			activity = a;
			data = d;
			picData = p;

			myInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = myInflater.inflate(R.layout.shop_list_item, null);
			
			System.out.println("position====" + position);
			ImageView imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
			TextView name = (TextView)view.findViewById(R.id.name);
			TextView price = (TextView)view.findViewById(R.id.price);
			TextView num = (TextView)view.findViewById(R.id.unit);

			HashMap<String, String> localhash = data.get(position);

			imgLogo.setImageBitmap(picData.get(position));
			name.setText(localhash.get(URLSetting.kGoodsName));
			price.setText(localhash.get(URLSetting.kGoodsPrice));	
			num.setText(localhash.get("unit"));
			
			// the last row holds the total sum
			if (position == data.size() - 1) {
				TextView textview = (TextView)view.findViewById(R.id.textView2);
				textview.setVisibility(View.GONE);
			}
				
			return view;
		}		
	}

	class LoadAllProducts extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("取得消費清單中");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting All products from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(URLSetting.kMemId, settings.getString(URLSetting.kMemId, "")));
			params.add(new BasicNameValuePair(URLSetting.kOrderId, bundle.getString("id")));			
			// getting product details by making HTTP request
			JSONObject json = jParser.makeHttpRequest(URLSetting.get_shop_detail, "POST", params);
						
			// Checking for SUCCESS TAG
	        try {
	            int success = json.getInt(URLSetting.kSuccess);
	            
	            if (success == 1) {
	                // successfully received product details
	                System.out.println("success !! ");
	                // Each item's picture is downloaded one by one inside this loop, so n items
	                // mean n sequential downloads before the list appears.
	                products = json.getJSONArray("order");
					
					for (int i = 0; i < products.length(); i++) {
						System.out.println(i);
						JSONObject c = products.getJSONObject(i);

						// Storing each json item in variable
						String price = c.getString("price");		
						String name = c.getString("name");		
						String unit = c.getString("unit");		
						String img = c.getString("img");
						
						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(URLSetting.kGoodsName, name);
						map.put(URLSetting.kGoodsPrice, price);
						map.put("unit", unit);
						map.put(URLSetting.kGoodsImg, img);
						
						// adding HashList to ArrayList							
						productsList.add(map);
						
						//圖片路徑
						String imgPath = String.format("%s/%s", URLSetting.kGETGoodImg, img);
						pics.add(loadPic.getUrlPic(imgPath));
						
					}
					
					// The total row is added only when success == 1. Its empty fields and the null
					// picture below keep both lists the same length.
					HashMap<String, String> map = new HashMap<String, String>();

					// adding each child node to HashMap key => value
					map.put(URLSetting.kGoodsName, "總金額 : " + bundle.getString("sum"));
					map.put(URLSetting.kGoodsPrice, "");
					map.put("unit", "");
					map.put(URLSetting.kGoodsImg, "");
					
					// adding HashList to ArrayList							
					productsList.add(map);
					pics.add(null);
	            }
	            
	        } catch (JSONException e) {
	        	// A reply that doesn't parse is told to the user after the rows read so far.
	        	return "error";
	        }
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String error) {
			// A fragment gone meanwhile has no activity, and its dialog's window went with it.
			if (!isAdded()) return;
			// dismiss the dialog after getting all products
			pDialog.dismiss();
			// updating UI from Background Thread
			
			adapter = new CustomListAdapter(getActivity(), productsList, pics);
			listview.setAdapter(adapter);							
			if (error != null) PopUpButton.PopUp(getActivity(), "請確認網路連線");
		}

	}
}
