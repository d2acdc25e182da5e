/*
 * Shows a message thread: the message passed in the fragment's arguments is the first row, and its
 * replies from the server follow. Rows are kept in five parallel lists (message, name, time,
 * location, pic). Each row adds one entry to every list, so one index picks one row across all of
 * them. A background thread downloads the reply JSON when online, saves it to a per-message file,
 * and then always parses that file, so an offline open falls back to the last saved copy. The
 * thread reports to MyHandler with a code, and only code 1 attaches MyAdapter to the list.
 */
package tw.com.belranor.mommyjob;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubMessage extends Fragment {
	View view;
	ListView listview;
	public static final String PREFS_NAME = "MyPrefsFile";
	Bundle bundle;
	/**
	 * Server number of the parent message, taken from the "id" argument. NewMessage receives it
	 * under "no".
	 */
	String msg_no;

	/**
	 * Index 0 of each list holds the parent message from the arguments, and replies are appended
	 * after it in server order.
	 */
	ArrayList<String> message = new ArrayList<String>();
	ArrayList<String> name = new ArrayList<String>();
	ArrayList<String> time = new ArrayList<String>();
	ArrayList<String> location = new ArrayList<String>();
	ArrayList<String> pic = new ArrayList<String>();
	MyAdapter adapter;
	ProgressDialog progressDialog;
	MyHandler handler;
	ImageLoader imageLoader;
	DisplayImageOptions options;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_reply_msg_ctl_fragment,
				container, false);

		// Sets up the ImageLoader singleton with these options as its defaults. Every row image
		// shows class_icon while it loads, when its URI is empty and when loading fails.
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.class_icon)
				.showImageForEmptyUri(R.drawable.class_icon)
				.showImageOnFail(R.drawable.class_icon).cacheInMemory()
				.cacheOnDisc().build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity()).defaultDisplayImageOptions(options).build();

		imageLoader.init(config);

		listview = (ListView) view.findViewById(R.id.mainlistview);
		// Assumes arguments were set on the fragment. A key that is absent reads as null and is
		// stored as that row's value.
		bundle = getArguments();
		message.add(bundle.getString("message"));
		name.add(bundle.getString("name"));
		time.add(bundle.getString("time"));
		location.add(bundle.getString("location"));
		pic.add(bundle.getString("pic"));
		msg_no = bundle.getString("id");
		Button back = (Button) view.findViewById(R.id.btnSubSend);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				// Closes the thread view by removing this fragment in a transaction of its own.
				fragmentTransaction.remove(SubMessage.this);
				fragmentTransaction.commit();
			}
		});

		Button btnNewMsg = (Button) view.findViewById(R.id.btnNewMsg);
		btnNewMsg.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SharedPreferences settings = getActivity()
						.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				// This is the same login test as ShopRecordList. A missing key and an empty value both
				// lead to login.
				if (settings.contains(URLSetting.kMemId)) {
					if (!settings.getString(URLSetting.kMemId, "").equals("")) {
						NewMessage fragment = new NewMessage();

						FragmentManager fragmentManager = getFragmentManager();

						Bundle args = new Bundle();
						// NewMessage gets the parent message number under the key "no".
						args.putString("no", msg_no);

						fragment.setArguments(args);
						FragmentTransaction fragmentTransaction = fragmentManager
								.beginTransaction();
						fragmentTransaction.add(R.id.realtabcontent, fragment);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					} else {
						LoginActivity fragment = new LoginActivity();

						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager
								.beginTransaction();
						fragmentTransaction.add(R.id.realtabcontent, fragment);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();

					}
				} else {

					LoginActivity fragment = new LoginActivity();

					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					fragmentTransaction.add(R.id.realtabcontent, fragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();

				}

			}
		});
		
		// The dialog is indeterminate, can't be cancelled and has no title or text. Each handled
		// code dismisses it.
		progressDialog = ProgressDialog.show(getActivity(), null, null, true,
				false);
		// The handler is created here on the UI thread, so its messages run there and may touch
		// views.
		handler = new MyHandler();
		new Thread() {
			public void run() {
				super.run();
				boolean connected = false;
				ConnectivityManager CM = (ConnectivityManager) getActivity()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = CM.getActiveNetworkInfo();// 抓目前的連線方式間
				if (info != null && info.isConnected())
					connected = true;
				// The cache path is per message: an id of 42 gives the files directory plus
				// "/get_message_42.txt".
				String messageDataPath = getActivity().getFilesDir()
						.getAbsolutePath()
						+ "/get_message_"
						+ bundle.getString("id") + ".txt";
				if (connected) {// 當網路正常 讀取server json檔
					// With an id of 42 this requests submessage + "?msg_no=42". The id is appended
					// as it stands.
					String filepath = URLSetting.submessage + "?msg_no="
							+ bundle.getString("id");
					String jsonData = getJSON.getData(filepath, null);
					FileIO.writeFile(messageDataPath, jsonData);
				}

				try {
					// The read runs whether or not a download happened. An IOException from it
					// sends code 2, the same popup as having no network.
					String jsonData = FileIO.readFile(messageDataPath);
					JSONObject obj = new JSONObject(jsonData);
					// success is compared as a string. "1" appends the replies, "0" shows only the
					// parent row, and any other value is reported as a connection problem.
					if (obj.getString("success").equals("1")) {
						String arr = obj.getString("message");
						JSONArray replies = new JSONArray(arr);
						for (int i = 0; i < replies.length(); i++) {
							JSONObject reply = replies.getJSONObject(i);
							message.add(reply.getString("msg_send"));
							name.add(reply.getString("mem_nickname"));
							time.add(reply.getString("sub_msg_date"));
							// Replies carry no location, so an empty string keeps the five lists
							// the same length.
							location.add("");
							pic.add(reply.getString("msg_img"));
						}
						// The lists are filled before the message is sent, so the adapter built in
						// the handler sees every reply.
						Message m = new Message();
						m.what = 1;
						handler.sendMessage(m);

					}else if (obj.getString("success").equals("0")) {
						Message m = new Message();
						m.what = 1;
						handler.sendMessage(m);
					} else {
						Message m = new Message();
						m.what = 2;
						handler.sendMessage(m);
					}
				} catch (JSONException e) {
					// JSON格式錯誤
					Message m=new Message();
					// Code 3 covers both unparsable text and a reply that lacks one of the fields
					// read above, since getString throws JSONException for a missing key.
					m.what=3;
					handler.sendMessage(m);
				} catch (IOException e1) {
					Message m = new Message();
					m.what = 2;
					handler.sendMessage(m);
				}
			}
		}.start();

		return view;
	}

	/**
	 * Builds rows from the parallel lists. Because the count comes from name, all five lists must
	 * stay the same size.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater myInflater = null;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		public MyAdapter(Context c) {
			myInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return name.size();
		}

		public Object getItem(int position) {
			return name.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call and ignores convertView.
			View view = myInflater.inflate(R.layout.sub_list_item, null);
			ImageView imgLogo=(ImageView) view.findViewById(R.id.imgLogo);
			// A null or empty picture name hides the image view instead of showing the stub.
			// Otherwise the name is appended to discussImg.
			if (pic.get(position) != null && !pic.get(position).equals("")) {
				String imageUrl = URLSetting.discussImg + pic.get(position);
				System.out.println(imageUrl);
				imageLoader.displayImage(imageUrl, imgLogo,
						options, animateFirstListener);
			} else {
				imgLogo.setVisibility(View.GONE);
			}

			TextView nametext = (TextView) view.findViewById(R.id.name);
			TextView msgtext = (TextView) view.findViewById(R.id.text);
			TextView date = (TextView) view.findViewById(R.id.date);
			TextView loc = (TextView) view.findViewById(R.id.location);

			nametext.setText(name.get(position));
			msgtext.setText(message.get(position));
			date.setText(time.get(position));
			loc.setText(location.get(position));

			return view;
		}

	}
	
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			// Code 1 shows the list, 2 shows a network popup and 3 a JSON error popup; other codes
			// are ignored.
			switch (msg.what) {
			case 1:
				
				progressDialog.dismiss();
				adapter = new MyAdapter(getActivity());
				listview.setAdapter(adapter);
				break;
			case 2:
				progressDialog.dismiss();
				PopUpButton.PopUp(getActivity(), "請確認網路連線");
				break;
			case 3:
				progressDialog.dismiss();
				PopUpButton.PopUp(getActivity(), "json 格式錯誤");
				break;
			default:
				break;
			}

		}

	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by all adapters, and holds each image that loaded with a
		 * non-null bitmap once.
		 */
		static final List displayedImages = Collections.synchronizedList(new LinkedList());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null && !displayedImages.contains(imageUri)) {
				displayedImages.add(imageUri);
			}
		}
	}
}
