package tw.com.belranor.mommyjob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a flat list of product groups and their sub-groups, built from the product JSON and cached
 * in a file so the last download can be shown again when offline.
 */
public class ProductsFragment extends Fragment {

	Button btnCart;
	ListView lstPrefer;
	ArrayList<HashMap<String, String>> productsList;
	JSONArray products = null;
	JSONParser jParser = new JSONParser();
	private ProgressDialog pDialog;
	private DownloadWebPicture loadPic;
	/**
	 * Parallel to productsList: entry n is the image for row n, or null. Both lists must always be
	 * appended together and in the same order, because the adapter reads them by the same
	 * position.
	 */
	ArrayList<Bitmap> pics;
	public static final String PREFS_NAME = "MyPrefsFile";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.all_products, container, false);
		
		loadPic = new DownloadWebPicture();
		productsList = new ArrayList<HashMap<String, String>>();
		pics = new ArrayList<Bitmap>();
		// Loading products in background thread
		new LoadAllProducts().execute();
		
		// The task's onPostExecute runs only after onCreateView has returned, so lstPrefer is
		// already set when the adapter is attached.
		initView(v);
		
		return v;
	}
	private void initView(View v){
		btnCart = (Button)v.findViewById(R.id.btnCart);
		btnCart.setOnClickListener(btnViewCartListener);
		lstPrefer = (ListView) v.findViewById(R.id.list);
		
		lstPrefer.setOnItemClickListener(lstPreferListener);
		
	}
	
	private View.OnClickListener btnViewCartListener = new View.OnClickListener() {
		public void onClick(View v) {
			
            SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing member id and an empty one are both treated as not logged in and open the
            // login page.
            if(settings.contains(URLSetting.kMemId)){
				
				if(!settings.getString(URLSetting.kMemId, "").equals("")){
					//member exists
					TabHost tabHostProduct = (TabHost)getActivity().findViewById(android.R.id.tabhost);
					// A non-empty stored member id switches the host's tabs to the cart, index 10.
					tabHostProduct.setCurrentTab(10);
					
				}
				else
				{
					//go to login page
					Fragment fragment = new LoginActivity();
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager
	                        .beginTransaction();
					fragmentTransaction.add(R.id.realtabcontent, fragment);
					// Added to the back stack so that Back removes the login page and returns to
					// this list.
					fragmentTransaction.addToBackStack(null);
	                fragmentTransaction.commit();
				}
            }else{
				//go to login page
				Fragment fragment = new LoginActivity();
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
				fragmentTransaction.add(R.id.realtabcontent, fragment);
				fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
			}
			
		}
	};
	
	private AdapterView.OnItemClickListener lstPreferListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			
			
			// Level 1 header rows store an empty "length" and empty positions, so clicks on them
			// do nothing. parseInt throws if the server's ProductLength is not a number.
			if(!productsList.get(position).get("length").equals("")){
				// A group with more than one product opens the sub list. A length of 0 or 1 opens
				// the product detail directly.
				if(Integer.parseInt(productsList.get(position).get("length"))>1){
					//go to sub list
					Fragment fragment = new ProductSubList();
					
					// Creating a bundle object to store the selected item's index
					Bundle args = new Bundle();
					// Storing the selected item's index in the bundle object
					args.putInt("level1", Integer.parseInt(productsList.get(position).get("lv1position")));
					args.putInt("level2", Integer.parseInt(productsList.get(position).get("lv2position")));
					// Setting the index of the currently selected item to fragment object
					fragment.setArguments(args);
					// Creating a fragment manager
					FragmentManager fragmentManager = getFragmentManager();
					// Creating a fragment transaction
					FragmentTransaction fragmentTransaction = fragmentManager
					        .beginTransaction();
			
					// Adding a fragment to the fragment transaction
					fragmentTransaction.add(R.id.realtabcontent, fragment);
					fragmentTransaction.addToBackStack(null);
					// Committing the transaction
					fragmentTransaction.commit();
				}
				else{
					//go to product detail
					Fragment fragment = new ProductDetailActivity();
					
					// Creating a bundle object to store the selected item's index
					Bundle args = new Bundle();
					// Storing the selected item's index in the bundle object
					args.putInt("level1", Integer.parseInt(productsList.get(position).get("lv1position")));
					args.putInt("level2", Integer.parseInt(productsList.get(position).get("lv2position")));
					// Setting the index of the currently selected item to fragment object
					fragment.setArguments(args);
					// Creating a fragment manager
					FragmentManager fragmentManager = getFragmentManager();
					// Creating a fragment transaction
					FragmentTransaction fragmentTransaction = fragmentManager
					        .beginTransaction();
			
					// Adding a fragment to the fragment transaction
					fragmentTransaction.add(R.id.realtabcontent, fragment);
					fragmentTransaction.addToBackStack(null);
					// Committing the transaction
					fragmentTransaction.commit();
				}
			}
			
		}

	};
	public class CustomListAdapter extends BaseAdapter {

	    private Activity activity;
	    private ArrayList<HashMap<String, String>> data;
	    private ArrayList<Bitmap> picData;

	    private LayoutInflater myInflater = null;

	    public CustomListAdapter(Activity a, ArrayList<HashMap<String, String>> d,ArrayList<Bitmap> p) {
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
	        // A new row is inflated every time instead of reusing convertView. A recycled header
	        // row would otherwise keep its pink background and hidden image when shown as a
	        // product row.
	        View vi = myInflater.inflate(R.layout.list, null);

	        ImageView imgLogo = (ImageView)vi.findViewById(R.id.qrcode);
	        TextView title =(TextView)vi.findViewById(R.id.textView1);
	        LinearLayout layout = (LinearLayout)vi.findViewById(R.id.list);
	        HashMap<String, String> row = data.get(position);
	        
	        // level 1 rows are headers: highlighted and without image
	        if(row.get("length").equals("")){
        		layout.setBackgroundColor(getResources().getColor(R.color.pink));
        		imgLogo.setVisibility(View.GONE);
        	}
	        

	        // Header rows always have a null image. Product rows have null when the image field
	        // was empty or "null".
	        if(picData.get(position)!=null){
	        	 imgLogo.setImageBitmap(picData.get(position));
	        }
	        // Setting all values in listview
	       title.setText(row.get("name"));
	       System.out.println("lv1position = "+row.get("lv1position")+"lv2position = "+row.get("lv2position"));
	        return vi;
	    }
	}
	/**
	 * Background Async Task to Load all products
	 * */
	class LoadAllProducts extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("讀取商品資料中,請稍後");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting all products, refreshing the cached file when online
		 * */
		protected String doInBackground(String... args) {
			String result="";
			boolean haveNetwork = false;

			ConnectivityManager CM = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = CM.getActiveNetworkInfo();
			if(info != null && info.isConnected()){
				haveNetwork = true;
			}
			
			// The file is overwritten only when a network is available. When offline, the copy
			// written by an earlier run is parsed.
			String fileName = getActivity().getFilesDir().getAbsolutePath() + "/get_all_products.txt";
			if(haveNetwork){
				String jsonStr = getJSON.getData(URLSetting.kGetAllGoodsUrl, null);
				System.out.println(jsonStr);
		
				FileIO.writeFile(fileName, jsonStr);
			}
			
			// 取得JSON資料   
			JSONObject json;
			try {
				String jsonData = FileIO.readFile(fileName);
				System.out.println(jsonData);
				json = new JSONObject(jsonData);
				// Checking for SUCCESS TAG
				int success = json.getInt(URLSetting.kSuccess);
	
				// A result of "" means success. null (success flag not 1) and "error" (JSON or IO
				// failure) are told apart in onPostExecute.
				if (success == 1) {
					// products found
					// Getting Array of Products
					products = json.getJSONArray("Level1");	
					// looping through All Products
					System.out.println("1");
					// The JSON tree is flattened into rows. For example, groups with 2 and 1
					// children give 5 rows: header 0, (0,0), (0,1), header 1, (1,0). pics gets the
					// same 5 entries.
					for (int i = 0; i < products.length(); i++) {
						System.out.println("2");
						JSONObject c = products.getJSONObject(i);
						System.out.println("3");
						// Storing each json item in variable
						HashMap<String, String> map = new HashMap<String, String>();
						System.out.println("4");
						
						// adding each child node to HashMap key => value
						map.put("name", c.getString("Level1Name"));
						System.out.println("5");
						map.put("lv1position", "");
						System.out.println("6");
						map.put("lv2position", "");
						System.out.println("7");
						map.put("length", "");
						System.out.println("8");
						// adding HashList to ArrayList
						productsList.add(map);
						System.out.println("9");
						// A placeholder is needed so pics stays aligned with productsList.
						pics.add(null);
						System.out.println("10");
						
						JSONArray subproducts = c.getJSONArray("Level2");
						System.out.println("11");
						// looping through All Products
						for (int j = 0; j < subproducts.length(); j++) {
							System.out.println("12");
							JSONObject subc = subproducts.getJSONObject(j);
							System.out.println("13");
							// Storing each json item in variable
							HashMap<String, String> submap = new HashMap<String, String>();
							System.out.println("14");
							// adding each child node to HashMap key => value
							submap.put("name", subc.getString("Level2Name"));
							System.out.println("15");
							// i and j are indices into the Level1 array and its Level2 array. For
							// the second child of the first group this gives level1 0 and level2 1
							// when the row is clicked.
							submap.put("lv1position", ""+i);
							System.out.println("16");
							submap.put("lv2position", ""+j);
							System.out.println("17");
							submap.put("length", subc.getString("ProductLength"));
							System.out.println("18");
							// adding HashList to ArrayList
							productsList.add(submap);
							System.out.println("19");
							
							// A JSON null read with getString comes back as the text "null", so
							// that case is checked along with an empty name.
							if(subc.getString("Level2Image")==null || subc.getString("Level2Image").equals("null") || subc.getString("Level2Image").equals("")){
								pics.add(null);
							}else{
								String picUrl = String.format("%s/%s", URLSetting.kGETGoodImg, subc.getString("Level2Image"));
								System.out.println(picUrl);
								// Each image is downloaded one after another on this background
								// thread, so a row's image is added right after that row.
								pics.add(loadPic.getUrlPic(picUrl));
							}
							System.out.println("20");
						}//end of sub looping   
					}//end of looping
					
	
				} else {
					// no products found
					result = null;
				}
			} catch (JSONException e) {
				System.out.println("json");
				// Rows added before the failure stay in the lists, but no adapter is attached on
				// this path.
				result = "error";
			} catch (IOException e) {
				System.out.println("io");
				result = "error";
			}
			

			return result;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String result) {
			// A fragment gone meanwhile (the activity made anew on rotation) has no activity,
			// and its dialog's window went with the old one.
			if (!isAdded()) return;
			// dismiss the dialog after getting all products
			pDialog.dismiss();
			if(result==null){
				PopUpButton.PopUp(getActivity(), "請確認網路連線");
			}else if(result.equals("error")){
				PopUpButton.PopUp(getActivity(), "操作失敗");
			}else{
				// updating UI from Background Thread
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						/**
						 * Updating parsed JSON data into ListView
						 * */
						CustomListAdapter listAdapter = new CustomListAdapter(getActivity(), productsList,pics);
						lstPrefer.setAdapter(listAdapter);
					}
				});
	
				
			}
		}

	}
	
}
