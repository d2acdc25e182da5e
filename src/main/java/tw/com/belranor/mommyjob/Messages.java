/*
 * Shows a list of messages from the server and opens a message's details or the new-message
 * screen. onCreateView resets six parallel lists, sets up the image loader, and wires the
 * new-message button, which sends users without a stored member id to LoginActivity. A worker
 * thread refreshes a cached file from URLSetting.totalmessage when the network is up, then always
 * parses that file into the lists. It reports one of three outcomes to MyHandler on the main
 * thread: 1 for data ready, 2 for a failure flag or an unreadable file, and 3 for malformed JSON.
 * Only outcome 1 attaches MyAdapter, which reads every list by row position and opens SubMessage
 * on a row tap.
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
import android.widget.LinearLayout;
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

public class Messages extends Fragment{

	
	/**
	 * This is the same file name Member uses, so both fragments read the same stored member id.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	
	View view;
	ListView listview;
	ProgressDialog progressDialog;
	MyHandler handler;
	ImageLoader imageLoader ;
	DisplayImageOptions options;
	MyAdapter adapter;
	
	/**
	 * These are parallel lists: index i in each of the six lists belongs to the same message. The
	 * worker thread fills them and the adapter reads them by that index.
	 */
	ArrayList<String> message = new ArrayList<String>();
	ArrayList<String> name = new ArrayList<String>();
	ArrayList<String> time = new ArrayList<String>();
	ArrayList<String> location = new ArrayList<String>();
	ArrayList<String> id = new ArrayList<String>();
	ArrayList<String> pic = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The lists start empty each time the view is made, as the tab may be attached again.
		message = new ArrayList<String>();
		name = new ArrayList<String>();
		time = new ArrayList<String>();
		location = new ArrayList<String>();
		id = new ArrayList<String>();
		pic = new ArrayList<String>();
		view = inflater.inflate(R.layout.activity_message_fragment, container, false);
		
		// 載入預設的ImageLoader設定檔
		imageLoader = ImageLoader.getInstance();
		// The class icon is shown while an image loads, for an empty URI and on failure. Loaded
		// images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		            .showStubImage(R.drawable.class_icon)
		            .showImageForEmptyUri(R.drawable.class_icon)
		            .showImageOnFail(R.drawable.class_icon)
		            .cacheInMemory()
		            .cacheOnDisc()
		            .build();
		
		// The options become the loader's defaults, and init runs on every onCreateView.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getActivity())
											.defaultDisplayImageOptions(options).build();
		imageLoader.init(config);
		
		listview = (ListView) view.findViewById(R.id.mainlistview);
		Button newMsg = (Button)view.findViewById(R.id.btnNewMsg);
		newMsg.setOnClickListener( new Button.OnClickListener(){

			@Override
			public void onClick(View vv) {
				// only logged-in members may post a new message
				SharedPreferences settings =  getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				// There are three outcomes: no key opens login; a non-empty stored id opens
				// NewMessage; an id stored as "" opens login as well.
				if(!settings.contains(URLSetting.kMemId)){
					 LoginActivity fragment = new LoginActivity();
		    		 FragmentManager fragmentManager = getFragmentManager();
		    		 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    		 fragmentTransaction.add(R.id.realtabcontent, fragment);
		    		 fragmentTransaction.addToBackStack(null); 
		             fragmentTransaction.commit();
				}else{
					if(!settings.getString(URLSetting.kMemId, "").equals("")){
						 NewMessage fragment = new NewMessage();
			    		 FragmentManager fragmentManager = getFragmentManager();
			    		 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			    		 fragmentTransaction.add(R.id.realtabcontent, fragment);
			    		 fragmentTransaction.addToBackStack(null); 
			             fragmentTransaction.commit();
					}else{
						LoginActivity fragment = new LoginActivity();
			    		 FragmentManager fragmentManager = getFragmentManager();
			    		 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			    		 fragmentTransaction.add(R.id.realtabcontent, fragment);
			    		 fragmentTransaction.addToBackStack(null); 
			             fragmentTransaction.commit();
					}
					
				}
				
			
			}
    		
    	});
		
		// 產生Progress Dialog
    	progressDialog = ProgressDialog.show(getActivity(), null, null, true, false);
    	
    	handler = new MyHandler();
    	
    	new Thread() {
				public void run() {
					super.run();

					/* JSON data*/
					boolean  connected = false;
		
					// info is null when there is no active network, which leaves connected false.
					ConnectivityManager CM = (ConnectivityManager)Messages.this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = CM.getActiveNetworkInfo();
					if((info != null)&&(info.isConnected()))
						connected = true;
					
					// the cached file is read even when offline
					String messageDataPath =Messages.this.getActivity().getFilesDir().getAbsolutePath()+"/get_message.txt";
					// When online, the fresh response replaces the cached file before it is read.
					// When offline, the last saved copy is parsed. An IOException from reading the
					// file sends message 2.
					if(connected){	
						String response = getJSON.getData(URLSetting.totalmessage,null);			
						FileIO.writeFile(messageDataPath,response);
					}
					
					try {
							String jsonData = FileIO.readFile(messageDataPath);
							JSONObject jsonObj = new JSONObject(jsonData);
							// A missing success key throws a JSONException, which ends in message
							// 3. Any value other than "1" sends message 2.
							String suc = jsonObj.getString("success");
							if(suc.equals("1")){
								// The message field is read as text and then parsed again as a
								// JSONArray. Each element becomes one row across the six lists.
								String arr = jsonObj.getString("message");
								JSONArray jsonAll = new JSONArray(arr);
								
								// Rows are appended to the lists made empty by onCreateView.
								for(int i=0;i<jsonAll.length();i++){
									JSONObject json = jsonAll.getJSONObject(i);
									message.add(json.getString("msg_send"));
									name.add(json.getString("mem_nickname"));
									time.add(json.getString("msg_send_date"));
									location.add(json.getString("msg_location"));
									// msg_no becomes the row id. Its list gives the adapter's row
									// count and is passed to SubMessage.
									id.add(json.getString("msg_no"));
									pic.add(json.getString("msg_img"));
								}
		
								//UI thread section
		        				Message m = new Message();
		        				m.what = 1;
		        				Messages.this.handler.sendMessage(m);
							}else{
								//UI thread section
								Message m = new Message();
		        				m.what = 2;
		        				Messages.this.handler.sendMessage(m);
							}
						}catch (JSONException e) {
							//UI thread section
							Message m = new Message();
		    				// A parse error anywhere in the data lands here. This includes a row
		    				// missing one of the six keys.
		    				m.what = 3;
		    				Messages.this.handler.sendMessage(m);
						} catch (IOException e) {
							//UI thread section
							Message m = new Message();
		    				m.what = 2;
		    				Messages.this.handler.sendMessage(m);
						}
			}}.start();
			

    	// The adapter reaches the list only with message 1, once the thread has filled the lists.
    	adapter = new MyAdapter(getActivity());

		return view;
	}

	class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // process incoming messages here
            switch (msg.what) {
                // The adapter is attached only at this point, after the worker thread has finished
                // filling the lists. Until then the ListView has no adapter.
                case 1:
                    //UI Component here
                    progressDialog.dismiss();
                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                	progressDialog.dismiss();
                	PopUpButton.PopUp(getActivity(), "請確認網路連線");
                    break;
                case 3:
                	progressDialog.dismiss();
                	PopUpButton.PopUp(getActivity(), "json 格式錯誤");
            }
        }
    }
	
	public class MyAdapter extends BaseAdapter{
		private LayoutInflater myInflater = null;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		public MyAdapter(Context c) 
		{
			myInflater = LayoutInflater.from(c);
		}
		
		@Override
		public int getCount()
		{
			// The row count comes from id alone. getView reads the other five lists at the same
			// positions, so each must hold at least as many entries.
			return id.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return id.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			//data's number
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Every call inflates a new row and does not reuse convertView.
			View v = myInflater.inflate(R.layout.list_item2, null);
			//image
			ImageView imgLogo = (ImageView)v.findViewById(R.id.imgLogo);
			// The image URL is the msg_img value appended to URLSetting.discussImg. An empty value
			// still loads the prefix alone, and a failed load shows the class icon.
			String imageUrl = URLSetting.discussImg+pic.get(position);
			imageLoader.displayImage(imageUrl, imgLogo, options, animateFirstListener);

			//name
			TextView nametext = (TextView) v.findViewById(R.id.name);
			//text
			TextView msgtext = (TextView) v.findViewById(R.id.text);
			//date
			TextView date = (TextView) v.findViewById(R.id.date);
			//loca
			TextView loc = (TextView) v.findViewById(R.id.location);
			nametext.setText(name.get(position));
			msgtext.setText(message.get(position));
			date.setText(time.get(position));
			loc.setText(location.get(position));
			
			
			LinearLayout list = (LinearLayout)v.findViewById(R.id.LinearLayout2);
			list.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//open the message detail
					SubMessage fragment = new SubMessage();

					// The final position captured by the listener picks this row's six values.
					// They are passed to SubMessage under matching keys.
					Bundle bundle = new Bundle();
					bundle.putString("id", id.get(position));
					bundle.putString("name", name.get(position));
					bundle.putString("message",  message.get(position));
					bundle.putString("time",  time.get(position));
					bundle.putString("location",  location.get(position));
					bundle.putString("pic",  pic.get(position));
					fragment.setArguments(bundle);
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.realtabcontent, fragment);
					fragmentTransaction.addToBackStack(null); 
					fragmentTransaction.commit();

				}
		    });
			
			return v;
		}
	}
	
	/**
	 * Records the URI of every image that finishes loading, once, in one static list shared by
	 * all instances.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	        static final List displayedImages = Collections.synchronizedList(new LinkedList());

	        @Override
	        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	                // A null bitmap is not recorded, and the contains check stops the same URI
	                // from being added twice.
	                if (loadedImage != null && !displayedImages.contains(imageUri)) {
	                        displayedImages.add(imageUri);
	                }
	        }
	}
}
