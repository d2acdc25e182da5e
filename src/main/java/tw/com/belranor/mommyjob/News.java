package tw.com.belranor.mommyjob;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Latest news from the backend, cached in get_all_news.txt so the last copy shows when offline.
 */
public class News extends Fragment {

	private ProgressDialog pDialog;
	ArrayList<HashMap<String, String>> newsList;
	ListView listview;
	ImageLoader imageLoader;
	DisplayImageOptions options;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news, container, false);

		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.class_icon)
				.showImageForEmptyUri(R.drawable.class_icon)
				.showImageOnFail(R.drawable.class_icon)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
				.defaultDisplayImageOptions(options)
				.build();
		imageLoader.init(config);

		newsList = new ArrayList<HashMap<String, String>>();
		listview = (ListView) view.findViewById(R.id.listview);

		new LoadAllNews().execute();

		return view;
	}

	class LoadAllNews extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("讀取最新消息中,請稍後");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * "ok" shows the list, "network" means no cache could be read, and "" means no news.
		 */
		protected String doInBackground(String... args) {
			ConnectivityManager CM = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo NI = CM.getActiveNetworkInfo();

			String newsDataPath = getActivity().getFilesDir().getAbsolutePath() + "/get_all_news.txt";
			if (NI != null && NI.isConnected()) {
				FileIO.writeFile(newsDataPath, getJSON.getData(URLSetting.kGetAllNewsUrl, null));
			}

			try {
				JSONObject json = new JSONObject(FileIO.readFile(newsDataPath));
				if (json.getInt(URLSetting.kSuccess) == 1) {
					JSONArray news = json.getJSONArray("news");
					for (int i = 0; i < news.length(); i++) {
						JSONObject c = news.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("title", c.getString("title"));
						map.put("content", c.getString("content"));
						map.put("date", c.getString("date"));
						map.put("img", c.getString("pic"));
						newsList.add(map);
					}
					return "ok";
				}
			} catch (JSONException e) {
			} catch (IOException e1) {
				return "network";
			}
			return "";
		}

		protected void onPostExecute(String data) {
			pDialog.dismiss();

			if (data.equals("")) {
				PopUpButton.PopUp(getActivity(), "目前沒有最新消息");
			} else if (data.equals("network")) {
				PopUpButton.PopUp(getActivity(), "請確認網路連線");
			} else {
				listview.setAdapter(new NewsListAdapter());
			}
		}
	}

	public class NewsListAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public int getCount() {
			return newsList.size();
		}

		public Object getItem(int position) {
			return newsList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_news, null);
			HashMap<String, String> item = newsList.get(position);

			ImageView imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
			imageLoader.displayImage(URLSetting.kGETNewsImg + item.get("img"), imgLogo, options, animateFirstListener);
			((TextView) view.findViewById(R.id.title)).setText(item.get("title"));
			((TextView) view.findViewById(R.id.date)).setText(item.get("date"));
			((TextView) view.findViewById(R.id.content)).setText(item.get("content"));
			return view;
		}
	}
}
