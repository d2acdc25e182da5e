/*
 * Shows a list of links fetched from the server, each row an image and a title, and opens a row's
 * link when it is tapped. onCreateView sets up the shared image loader and starts LoadSeoLinks.
 * When online, that task downloads the JSON and saves it to a local file, then parses that file in
 * either case, so the last saved copy serves when offline. Parsed entries are appended to seoList,
 * and SeoListAdapter is attached over that same list only after the task ends; row taps index
 * seoList by position to get the link.
 */
package tw.com.belranor.mommyjob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Seo extends Fragment {

	private ProgressDialog pDialog;

	JSONParser jParser = new JSONParser();

	JSONArray news = null;

	/**
	 * Filled on the worker thread by LoadSeoLinks and read by the adapter and click listener once
	 * the task is done; each map holds id, title, content (the link), date and img.
	 */
	ArrayList<HashMap<String, String>> seoList;

	ListView lstPrefer;

	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.seo, container, false);
		
		//圖片網址路徑
		imageLoader = ImageLoader.getInstance();
		// Loading, an empty URL and a failed load all show the same placeholder icon.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.class_icon)						// Display Stub Image
				.showImageForEmptyUri(R.drawable.class_icon)				// If Empty image found
				.showImageOnFail(R.drawable.class_icon)						// If something fails
				.cacheInMemory()  											// Cache image in memory cache
				.cacheOnDisc()              								// Cache image in SDcard cache
				.build();

		// UIL
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
				.defaultDisplayImageOptions(options)
				.build();
		// Configures the loader singleton with these options each time the view is built.
		imageLoader.init(config);

		seoList = new ArrayList<HashMap<String, String>>();
		lstPrefer = (ListView) view.findViewById(R.id.list);
		lstPrefer.setOnItemClickListener(lstPreferListener);

		// Loading seo entries in Background Thread
		new LoadSeoLinks().execute();

		return view;
	}

	class LoadSeoLinks extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("讀取seo中,請稍後");
			pDialog.setIndeterminate(false);
			// Not cancelable, so the list can't be used until loading ends.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting all seo entries from url, cached in a local file
		 * */
		protected String doInBackground(String... args) {

			// True only when an active network exists and reports connected.
			boolean connected = false;
			// connected stays false when there is no active network, and then no download is
			// tried.
			ConnectivityManager CM = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo NI = CM.getActiveNetworkInfo();
	        if (NI != null && NI.isConnected())
	        	connected = true;
			
			// Cache file in app-private storage; it outlives the fragment, so an earlier download
			// can still be shown offline.
			String seoDataPath = getActivity().getFilesDir().getAbsolutePath()
					+ "/get_news.txt";
			
			String result = null;
			if (connected) {
				result = getJSON.getData(URLSetting.kGetAllSeoUrl, null);
				// The fresh reply overwrites the cached copy before it is read back below.
				FileIO.writeFile(seoDataPath, result);
			}
				

			String jsonData = "";

			try {
				// Read whether or not a download happened; an IOException from this read yields
				// "network".
				jsonData = FileIO.readFile(seoDataPath);
				
					JSONObject json = new JSONObject(jsonData);
					// Checking for SUCCESS TAG
					int success = json.getInt(URLSetting.kSuccess);
					
					// Any other code falls through to the empty result.
					if (success == 1) {
						// Getting Array of seo entries
						news = json.getJSONArray("news");

						// looping through all entries
						for (int i = 0; i < news.length(); i++) {
							// getString throws if an entry lacks any of the five keys, which
							// abandons the rest; entries already added stay in seoList, but the
							// task returns "".
							JSONObject c = news.getJSONObject(i);

							// Storing each json item in variable
							
							String id = c.getString("id");
							String title = c.getString("title");
							String content = c.getString("content");
							String date = c.getString("date");
							String img = c.getString("pic");
							
							// creating new HashMap
							HashMap<String, String> map = new HashMap<String, String>();

							// adding each child node to HashMap key => value
							map.put("id", id);
							map.put("title", title);
							map.put("content", content);
							map.put("date", date);
							map.put("img", img);
							
							// adding HashList to ArrayList							
							seoList.add(map);
						}
						
						// Only needs to differ from "" and "network", since onPostExecute treats
						// any other string as success.
						return "ok";
					}
				
			} catch (JSONException e) {

			} catch (IOException e1) {
				return "network";
			}
			// Reached for a success code other than 1 or for a reply that fails to parse.
			return "";
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String data) {
			// dismiss the dialog after getting all entries
			pDialog.dismiss();

			// "" shows the no-entries pop-up and "network" asks the user to check the connection;
			// neither attaches an adapter.
			if (data.equals("")) {
				PopUpButton.PopUp(getActivity(), "目前沒有seo設定");
			} else if (data.equals("network")) {
				PopUpButton.PopUp(getActivity(), "請確認網路連線");
			} else {
				SeoListAdapter adapter = new SeoListAdapter(getActivity(), seoList);
				lstPrefer.setAdapter(adapter);
			}
		}

	}

	/**
	 * Rows come from seoList in order, so a row position is also an index into seoList.
	 */
	public class SeoListAdapter extends BaseAdapter {
		private Activity activity;
		private ArrayList<HashMap<String, String>> data;
		private LayoutInflater myInflater = null;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();


		
		public SeoListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
			activity = a;
			data = d;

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
			View view = myInflater.inflate(R.layout.list, null);
			
			ImageView imgLogo = (ImageView) view.findViewById(R.id.qrcode);
			TextView name = (TextView)view.findViewById(R.id.textView1);

			HashMap<String, String> localhash = data.get(position);

			//下載圖片
			String imageUrl = URLSetting.kGETNewsImg + localhash.get("img");
			// Loads in the background into this row's ImageView with the shared loader and the
			// options set in onCreateView.
			imageLoader.displayImage(imageUrl, imgLogo, options, animateFirstListener);
			
			name.setText(localhash.get("title"));

			return view;
		}		
	}
	
	
	private OnItemClickListener lstPreferListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String urls = seoList.get(position).get("content");													
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Uri.parse accepts any string, so the scheme in the content field decides which app
			// handles it; an http address opens a browser.
			i.setData(Uri.parse(urls));
			getActivity().startActivity(i);
			
		}
	};
}
