/*
 * Finds the device's position from the last GPS fix and lets the user open NewMessage with it.
 * onCreateView shows a progress dialog that cannot be cancelled and starts a thread that calls
 * getCity and stores its result in city. The thread then sends message 1 to MyHandler, which
 * dismisses the dialog on the main thread. The open button reads city and forwards it in a Bundle
 * under "city", or shows a wait popup while city is still empty or null. When geocoding returns no
 * results, getCity also loads a map page into the WebView with the coordinates.
 */
package tw.com.belranor.mommyjob;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAddControlActivity extends Fragment {
	/**
	 * A local asset page loaded into the WebView. Its initialize function is called with the
	 * coordinates once the page has loaded.
	 */
	private static final String MAP_URL = "file:///android_asset/googleMap2.html";
	private WebView webView;
	String city = "";
	double latitude;
	/**
	 * Both coordinates are written by getCity on the worker thread and read later by the
	 * page-finished callback on the main thread.
	 */
	double longitude = 0;
	
	ProgressDialog progressDialog;
	MyHandler handler;
	View view;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_msg_add_ctl, container, false);
       
	    Button btnSubSend = (Button) view.findViewById(R.id.btnSubSend);
	    btnSubSend.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
			}});
	    
 		Button btnOpenMsg = (Button) view.findViewById(R.id.btnOpenMsg);
 		btnOpenMsg.setOnClickListener(new View.OnClickListener(){

 			@Override
 			public void onClick(View arg0) {
 				// city stays "" until the worker thread has stored getCity's result, and it is
 				// null when the geocode JSON did not parse. In both cases the button shows a popup
 				// instead of opening NewMessage.
 				if(city != null && !city.equals("")){
 					NewMessage fragment = new NewMessage();
 					
 					Bundle bundle = new Bundle();
 					bundle.putString("city", city);
 					fragment.setArguments(bundle);
 					FragmentManager fragmentManager = getFragmentManager();
 					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
 					fragmentTransaction.add(R.id.realtabcontent, fragment);
 					fragmentTransaction.addToBackStack(null); 
 					fragmentTransaction.commit();
 				}else{
 					PopUpButton.PopUp(getActivity(), "正在抓取目前位置，請稍等一下");
 				}
 				
 			}
 			
 		});
 		
 		// The dialog is indeterminate and cannot be cancelled, so only the handler's dismiss
 		// closes it.
 		progressDialog = ProgressDialog.show(getActivity(), null, null, true, false);
	
    	// The Handler is created here on the main thread, so handleMessage runs on that thread,
    	// where the dialog may be touched.
    	handler = new MyHandler();
    	new Thread() {
			public void run() {
				super.run();
				// city is written on this worker thread and read by the click listener on the main
				// thread.
				city = getCity();
				
				Message m = new Message();
				m.what = 1;
				MessageAddControlActivity.this.handler.sendMessage(m);
		}}.start();
 		
	    return view;
	}

	/**
	 * Returns "" when GPS is disabled, there is no last fix, or there are no results. Returns null
	 * when the JSON does not parse. Otherwise returns the first result's address_components as raw
	 * JSON text. The map setup below is reached only when the results array is empty, and is
	 * handed to the main thread.
	 */
	protected String getCity() {

		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				// The latitude and longitude will be used for futher processing.
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				
				// The coordinates go straight into the query, e.g. 25.03 and 121.56 give
				// latlng=25.03,121.56. Results are requested in zh-CN.
				String url = "http://maps.google.com/maps/api/geocode/json?latlng="+latitude+","+longitude+"&language=zh-CN&sensor=true";
				// get data
				String datas = getJSON.getData(url, null);				
				
				try {
					JSONObject jsonObj = new JSONObject(datas);
					JSONArray results = jsonObj.getJSONArray("results");
					if (results.length() > 0) {
						JSONObject data = results.getJSONObject(0);
						// address_components is a JSON array, so city receives its raw JSON text
						// rather than a single place name.
						return data.getString("address_components");
					}
					
				} catch (JSONException e) {
					Log.e("log_tag", "Error parsing data " + e.toString());
					return null;
				}
				
				// A WebView is only used on the main thread, where it was made.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						webView = (WebView)view.findViewById(R.id.web);
						WebSettings webSettings = webView.getSettings();
				        webSettings.setJavaScriptEnabled(true);
				        webView.setWebViewClient(new WebViewClient(){
				            @Override
				            public void onPageFinished(WebView view, String url){
				            	// Runs only after the asset page has finished loading. It passes
				            	// the coordinates to the page's initialize function as quoted
				            	// strings.
				            	webView.loadUrl("javascript:initialize('"+latitude+"','"+longitude+"')");
				            }
				        });		        
				        webView.loadUrl(MAP_URL);
					}
				});
			}	
		}
		return "";	
	}
	
	class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // process incoming messages here
            switch (msg.what) {
                // The worker thread sends 1 after getCity returns, whatever the result, so the
                // dialog closes even when city is "" or null.
                case 1:
                    progressDialog.dismiss();
                    break;
                case 2:
	            	progressDialog.dismiss();
	            	PopUpButton.PopUp(getActivity(), "請確認網路連線");
                    break;
            }
        }
    }
}
