package tw.com.belranor.mommyjob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

/**
 * Lists the logged-in member's shop records. If no member id is stored, a LoginActivity fragment
 * is pushed onto realtabcontent instead, and the list, task and click listener are never set up.
 */
public class ShopRecordList extends Fragment {

	ListView listview;
	View view;

	public static final String PREFS_NAME = "MyPrefsFile";
	private SharedPreferences settings;


	// Progress Dialog
	private ProgressDialog pDialog;
	// Creating JSON Parser object
	JSONParser jParser = new JSONParser();
	// orders JSONArray
	JSONArray orders = null;
	ArrayList<HashMap<String, String>> recordList;
	public CustomListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.shop_record_fragment, container, false);
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A key that exists but holds an empty string counts as logged out, so both checks are
		// needed.
		if (settings.contains(URLSetting.kMemId)&& !settings.getString(URLSetting.kMemId, "").equals("")) {

			// The list must exist before the task starts, because doInBackground appends rows to
			// it.
			recordList = new ArrayList<HashMap<String, String>>();
			// onPostExecute runs on the main thread, which is still busy in onCreateView, so
			// initView has assigned listview before the result is applied.
			new LoadShopRecords().execute();
			initView();
		} else {
			LoginActivity fragment = new LoginActivity();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.add(R.id.realtabcontent, fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();

		}
		return view;
	}

	private void initView() {
		listview = (ListView) view.findViewById(R.id.listview);
		listview.setOnItemClickListener(lstPreferListener);
	}

	private AdapterView.OnItemClickListener lstPreferListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// 選擇的是哪一項產品
			ShopRecordDetail fragment = new ShopRecordDetail();
			Bundle bundle = new Bundle();
			// The position indexes recordList directly, which is the same list the adapter
			// displays. "id" carries the order number stored under "no".
			bundle.putString("id", recordList.get(position).get("no"));
			bundle.putString("sum", recordList.get(position).get("sum"));

			fragment.setArguments(bundle);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.add(R.id.realtabcontent, fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();

		}
	};

	/**
	 * Holds the caller's list by reference and does not copy it. Rows appear in list order.
	 */
	public class CustomListAdapter extends BaseAdapter {

		// 宣告一個泛型變數
		private ArrayList<HashMap<String, String>> data = null;

		// 宣告一個LayoutInflater 的參考
		private LayoutInflater myInflater = null;

		private Activity activity;

		// constructor
		public CustomListAdapter(Activity act,
				ArrayList<HashMap<String, String>> d) {
			activity = act;
			data = d;

			myInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the index itself, not the row map; callers read the row from recordList.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 當每個cell要呈現前先被呼叫的
		public View getView(int position, View convertView, ViewGroup parent) {
			// 產生一個新的畫面view
			View view = myInflater.inflate(R.layout.shoplist, null);
			// A new row is inflated on every call and convertView is not reused.
			System.out.println("position====" + position);

			TextView time = (TextView) view.findViewById(R.id.time);
			TextView sum = (TextView) view.findViewById(R.id.sum);

			HashMap<String, String> tempHashMap = data.get(position);
			// A missing key prints "null" after the label, because of string concatenation.
			time.setText("消費日期:"+tempHashMap.get("time"));
			sum.setText("金額:"+tempHashMap.get("sum"));

			return view;

		}

	}
	/**
	 * Fetches the member's orders with a POST keyed by mem_id and fills recordList. A null
	 * result means there was no network, or a reply that did not parse.
	 */
	class LoadShopRecords extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("取得消費紀錄中");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting all orders from url
		 * */
		protected String doInBackground(String... args) {
			boolean connected = false;

			ConnectivityManager CM = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = CM.getActiveNetworkInfo();// 抓目前的連線方式間

			// Set for any connected active network, whatever its type.
			if (info != null && info.isConnected())
				connected = true;

			if (connected) {// 當網路正常 讀取server json檔
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Sends an empty id if the preference disappeared after onCreateView checked it.
				params.add(new BasicNameValuePair(URLSetting.kMemId, settings.getString(URLSetting.kMemId, "")));
				// getting JSON string from URL
				JSONObject json = jParser.makeHttpRequest(
						URLSetting.get_shop_record, "POST", params);
				try {
					// A reply that doesn't parse is told as the offline path is, by null.
					int success = json.getInt(URLSetting.kSuccess);

					// Any other success value adds no rows, so an empty list is shown rather than
					// the network popup.
					if (success == 1) {
						System.out.println("success !! ");
						// orders found
						// Getting Array of Products
						orders = json.getJSONArray("order");

						// looping through all orders
						System.out.println(orders.toString());
						for (int i = 0; i < orders.length(); i++) {

							System.out.println(i);

							JSONObject c = orders.getJSONObject(i);

							String no = c.getString("OrderNum");
							String time = c.getString("OrderTime");
							String sum = c.getString("OrderSum");
							// create new HashMap
							HashMap<String, String> map = new HashMap<String, String>();

							// 存進所要呈現的資料
							map.put("no", no);
							map.put("time", time);
							map.put("sum", sum);

							// adding HashList to ArrayList
							recordList.add(map);
						}
					}
				} catch (JSONException e) {
					return null;
				}
				// "ok" is returned whenever a network was present and the reply parsed, whatever
				// success it gave.
				return "ok";
		}else {
			return null;
		}
		}

		@Override
		protected void onPostExecute(String data) {
			// A fragment gone meanwhile has no activity, and its dialog's window went with it.
			if (!isAdded()) return;
			// The dialog is not cancelable, so it is dismissed here on both outcomes.
			pDialog.dismiss();
			if (data != null) {
				// The adapter is built once, after all rows exist, so no notifyDataSetChanged call
				// is needed.
				adapter = new CustomListAdapter(getActivity(), recordList);
				listview.setAdapter(adapter);
			} else {

				PopUpButton.PopUp(getActivity(), "請確認網路連線");
			}
		}
	}
}
