/*
 * Shows one product as a four-row list and adds it to a cart kept in SharedPreferences. When the
 * fragment's view is created, LoadAllProducts fills the goods fields on a background thread,
 * either from the arguments bundle or from a cached JSON file, and its onPostExecute builds the
 * CustomListAdapter from them. The row and button listeners read those same fields. The buy and
 * cart buttons first check for a stored member id and open LoginActivity if there is none.
 * Otherwise SaveProductDetails or BuyProductDetails bump the product's count, and the buy task
 * then jumps to the cart tab. All three tasks share one pDialog field.
 */
package tw.com.belranor.mommyjob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailActivity extends Fragment {
	
	/**
	 * Preferences file that holds the member id read by getUser and the order id read by
	 * getCartNo.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";

	// products JSONArray
	JSONArray products = null;
	JSONParser jParser = new JSONParser();
	/**
	 * Each task's onPreExecute replaces this, and its onPostExecute dismisses whichever dialog is
	 * current at that moment.
	 */
	private ProgressDialog pDialog;
	ArrayList<Bitmap> pics;



	// Hashmap for ListView
	ArrayList<HashMap<String, String>> productsList;
	private DownloadWebPicture loadPic; // 建立 DownloadWebPicture 物件變將來使用

	View view;
	
	Bundle bundles;
	
	/**
	 * Maps goodsId to an int count of that item in the cart.
	 */
	SharedPreferences cart;
	/**
	 * Holds goodsId+"_Name", goodsId+"_Price" and goodsId+"_Img" for each product added to the
	 * cart.
	 */
	SharedPreferences productdetail;
	
	Button btnCart;
	ListView lstPrefer ;
	
	/**
	 * The goods fields are written in LoadAllProducts.doInBackground and read later by the
	 * adapter, the listeners and both cart tasks.
	 */
	String goodsId;
	String goodsName;
	String goodsPrice;
	String goodsDesc;
	String imgPath;
	String goodsStand;
	
	Bitmap goodsImg;

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.all_products, container, false);  //r.layout  ===> .xml
		// LoadAllProducts calls containsKey on this without a null check, so the caller must set
		// arguments.
		bundles = getArguments(); //取得從上一頁面過來的資料
		cart = getActivity().getSharedPreferences("cart", Activity.MODE_PRIVATE);
		productdetail = getActivity().getSharedPreferences("product", Activity.MODE_PRIVATE);
		
		loadPic = new DownloadWebPicture();
		productsList = new ArrayList<HashMap<String, String>>();
		pics = new ArrayList<Bitmap>();
		
		// The views must be bound before the task starts, because onPostExecute sets the adapter
		// on lstPrefer.
		initView();
		new LoadAllProducts().execute();
		
		return view;
	}
	
	private void initView(){
		btnCart = (Button) view.findViewById(R.id.btnCart);
		btnCart.setOnClickListener(btnViewCartListener);
		
		lstPrefer = (ListView)view.findViewById(R.id.list);
		lstPrefer.setOnItemClickListener(lstPreferListener);
		lstPrefer.setDivider(null);
	}
	
	/**
	 * Returns the stored member id, or "" when none is stored; the buy and cart listeners treat ""
	 * as not logged in.
	 */
	private String getUser(){
		SharedPreferences settings = getActivity().getApplicationContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); // 宣告取值的實體
		String user = settings.getString(URLSetting.kMemId,"");
		System.out.println(user);
		return user;
	}
	
	/**
	 * Returns the saved order id, or "" when the key is absent.
	 */
	private String getCartNo(){
		String orderId = "";
		SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); // 宣告取值的實體
		
		if (settings.contains(URLSetting.kOrderId)) {
			orderId = settings.getString(URLSetting.kOrderId, "");
		}
		return orderId;
	}
	
	
	/**
	 * Returns "" when the load path finishes and null on a JSON or IO failure; onPostExecute
	 * branches on that.
	 */
	class LoadAllProducts extends
			AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("讀取商品資料中,請稍後");
			pDialog.setIndeterminate(false);
			// Not cancelable, so the user cannot get past the dialog until the load ends.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Loads the product from the passed bundle, or else from the cached product file
		 * */
		protected String doInBackground(String... args) {
			
			//儲存前頁面回傳Bundle資料
			if (bundles.containsKey(URLSetting.kGoodsId) && bundles.getString(URLSetting.kGoodsId) != null && !bundles.getString(URLSetting.kGoodsId).equals("")){
				System.out.println(bundles.getString(URLSetting.kGoodsName));
				// Bundle path: the previous page supplied every field, including a ready bitmap,
				// so nothing is read from disk or fetched.
				goodsId = bundles.getString(URLSetting.kGoodsId);
				goodsName = bundles.getString(URLSetting.kGoodsName);
				goodsPrice = bundles.getString(URLSetting.kGoodsPrice);
				System.out.println(goodsPrice+" = price");
				goodsDesc = bundles.getString(URLSetting.kGoodsDesc);
				goodsImg = bundles.getParcelable(URLSetting.kGoodsBmp);
				// imgPath is kept even here because the cart tasks store it under goodsId+"_Img".
				imgPath = bundles.getString(URLSetting.kGoodsImg);

			} else {
				// Cache path: the product tree is read from get_all_products.txt in the app's
				// private files directory.
				String path = getActivity().getFilesDir().getAbsolutePath() + "/get_all_products.txt" ;	

					 try {
						 // A missing or unreadable file raises IOException, which returns null and
						 // leads to the network popup.
						 String text = FileIO.readFile(path);
						 JSONObject json = new JSONObject(text);
						 // Checking for SUCCESS TAG
						 int success = json.getInt(URLSetting.kSuccess);
						 // If success is not 1, every goods field stays null, yet the method still
						 // returns "", so the list is built with empty rows.
						 if (success == 1) {
							 products = json.getJSONArray("Level1");
							 // The "level1" and "level2" int arguments index into the cached tree;
							 // Bundle.getInt gives 0 when a key is absent.
							 JSONArray level2 = products.getJSONObject(bundles.getInt("level1")).getJSONArray("Level2");
							 // Takes the first product of the chosen node. For example, level1=2
							 // and level2=0 select Level1[2].Level2[0].product[0]. An index past
							 // the end throws JSONException, which returns null.
							 JSONObject c = level2.getJSONObject(bundles.getInt("level2")).getJSONArray("product").getJSONObject(0);

							 System.out.println(c.getString(URLSetting.kGoodsName)+" bundle 0");
							 goodsId = c.getString(URLSetting.kGoodsId);
							 goodsName = c.getString(URLSetting.kGoodsName);
							 goodsPrice = c.getString(URLSetting.kGoodsPrice);
							 goodsDesc = c.getString(URLSetting.kGoodsDesc);
							 imgPath =  c.getString(URLSetting.kGoodsImg);
							 // The detail link reads the spec from the arguments.
							 bundles.putString("goods_spec", c.getString("goods_spec"));
							 
							 // Builds the image URL as the base, a slash, then the file name; an
							 // imgPath of "a.jpg" gives "<kGETGoodImg>/a.jpg".
							 String imgPaths = String.format("%s/%s",
									 URLSetting.kGETGoodImg, imgPath);
							 
							 // This network fetch is why the cache path runs in doInBackground.
							 goodsImg = loadPic.getUrlPic(imgPaths);
						 }
					 } catch (JSONException e) {
						 System.out.println("json");
						 return null;
					 } catch (IOException ex){
						 System.out.println("io");
						 return null;
					 }
			}
			return "";
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String result) {
			// A fragment gone meanwhile has no activity, and its dialog's window went with it.
			if (!isAdded()) return;
			// The dialog is dismissed on both outcomes before branching.
			pDialog.dismiss();
			if(result != null){
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// The adapter copies the goods fields as they are at this moment.
						CustomListAdapter adapter = new CustomListAdapter(getActivity(), goodsId, goodsName, goodsPrice, goodsDesc, goodsImg);
						lstPrefer.setAdapter(adapter);
					}
				});
			} else
				PopUpButton.PopUp(getActivity(), "請確認網路連線") ;
		}
	}

	// List view item click listener
	private OnItemClickListener lstPreferListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Only row 0, the image, reacts to a row click; the other rows wire up their own
			// buttons.
			if (position == 0){
				Fragment next = new ShowImage();
				Bundle bundle = new Bundle();
				bundle.putParcelable("img", goodsImg);
				next.setArguments(bundle);
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// The fragment is added on top rather than replacing this one, and addToBackStack
				// lets Back return here.
				fragmentTransaction.add(R.id.realtabcontent, next);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		}
	};
	
	private OnClickListener btnViewCartListener= new OnClickListener() {
		public void onClick(View arg0) {
			TabHost host = (TabHost) getActivity().findViewById(android.R.id.tabhost);
			// Tab index 10, the cart, is the same tab BuyProductDetails switches to after a purchase.
			host.setCurrentTab(10);
		}
	};
	
	/**
	 * Always shows four rows built from fixed layouts, not from productsList; the values are
	 * copied in once at construction.
	 */
	public class CustomListAdapter extends BaseAdapter {

    	private LayoutInflater myInflater = null;
    	private Activity activity;
    	String gId;
    	String gName;
    	String gPrice;
    	String gSumy;
    	Bitmap gBmp;
    	
        public CustomListAdapter(Activity a, String gid, String name, String price, String sumy, Bitmap bmp) {
        	activity = a;
            myInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gId = gid;
            gName = name;
            gPrice = price;
            gSumy = sumy;
            gBmp = bmp;
        }

        public int getCount() {
            // Must match the four position branches in getView; a larger count would reach a
            // position with no branch and return the convertView it was given.
            return 4;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	if (position == 0) {
        	    // Each row is inflated fresh and convertView is ignored, because every position
        	    // uses a different layout.
        	    convertView = myInflater.inflate(R.layout.product_image, null);
        	    ImageView imgLogo = (ImageView)convertView.findViewById(R.id.product_img);
    			imgLogo.setImageBitmap(gBmp);
        	} else if (position == 1){
                convertView = myInflater.inflate(R.layout.product_content, null);

        		TextView name = (TextView)convertView.findViewById(R.id.name);
        		TextView price = (TextView)convertView.findViewById(R.id.price);
        		TextView desc = (TextView)convertView.findViewById(R.id.viewDetail);
        		
    			name.setText(gName);
    			price.setText(gPrice);
    			desc.setText(gSumy);
        	} else if (position == 2){
                convertView = myInflater.inflate(R.layout.product_other, null);
                TextView viewDetail = (TextView)convertView.findViewById(R.id.viewDetail);
                viewDetail.setOnClickListener(viewDetailListener);
        	} else if (position == 3){
                convertView = myInflater.inflate(R.layout.product_button, null);
                Button btnList = (Button)convertView.findViewById(R.id.btnList);
                Button btnBuy = (Button)convertView.findViewById(R.id.btnBuy);
                // This local button shadows the btnCart field. It adds to the cart, while the
                // field's button only switches tabs.
                Button btnCart = (Button)convertView.findViewById(R.id.btnCart);
                
                btnList.setOnClickListener(btnListListener);
                btnBuy.setOnClickListener(btnBuyListener);
                btnCart.setOnClickListener(btnCartListener);
        	}
          
            return convertView;
        }
    }
	
	private OnClickListener viewDetailListener = new OnClickListener() {
        public void onClick(View v) {
            Fragment next = new ProductOtherDetailActivity();
            Bundle bundle = new Bundle();
            // Passes on the spec from this fragment's own arguments, where the cache path puts it
            // too; Bundle.getString gives null if the key was never set.
            bundle.putString("goods_spec", bundles.getString("goods_spec"));
            next.setArguments(bundle);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.realtabcontent, next);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };
    
 	private OnClickListener btnListListener = new OnClickListener() {
 		public void onClick(View arg0) {
 			// Goes back to the previous screen via the activity's back handling.
 			getActivity().onBackPressed();
 		}
 	};

 	private OnClickListener btnBuyListener = new OnClickListener() {
 		public void onClick(View arg0) {
 			System.out.println("btnBuyListener");
 			System.out.println("user == "+getUser());
 			// With no member id, LoginActivity is pushed instead, and the purchase does not run.
 			if (getUser().equals("")) {
 				Fragment next = new LoginActivity();
 				FragmentManager fragmentManager = getFragmentManager();
 				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
 				fragmentTransaction.add(R.id.realtabcontent, next);
 				fragmentTransaction.addToBackStack(null);
 				fragmentTransaction.commit();
 			} else
 	 			new BuyProductDetails().execute();
 		}
 	};

 	private OnClickListener btnCartListener = new OnClickListener() {
 		public void onClick(View arg0) {
 			System.out.println("btnCartListener");
 			System.out.println("user == "+getUser());
 			if (getUser().equals("")) {
 				Fragment next = new LoginActivity();
 				FragmentManager fragmentManager = getFragmentManager();
 				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
 				fragmentTransaction.add(R.id.realtabcontent, next);
 				fragmentTransaction.addToBackStack(null);
 				fragmentTransaction.commit();
 			} else
 				new SaveProductDetails().execute();
 		}
 	};
 	
 	/**
 	 * Adds one unit of the current product to the cart and then only closes its dialog.
 	 */
 	class SaveProductDetails extends AsyncTask<String, String, String> {

 		@Override
 		protected void onPreExecute() {
 			super.onPreExecute();
 			pDialog = new ProgressDialog(getActivity());
 			pDialog.setMessage("處理資料中,請稍後");
 			pDialog.setIndeterminate(false);
 			pDialog.setCancelable(true);
 			pDialog.show();
 		}
 		
 		/**
 		 * Adds the current product to the cart preferences
 		 * */
 		protected String doInBackground(String... args) {
             
 			System.out.println(goodsId);
 			boolean inCart = false;
 			// A key counts as present only with a count of 0 or more. For example, a count of 2
 			// becomes 3, an absent key becomes 1, and a stored -1 is reset to 1.
 			if (cart.contains(goodsId) && cart.getInt(goodsId, -1) > -1)
				inCart = true;
          	if (inCart){ //已存在,個數+1
          		// commit writes synchronously, which is acceptable here because this runs on the
          		// background thread.
          		cart.edit().putInt(goodsId, cart.getInt(goodsId, 0)+1).commit();
          		// The details are rewritten on every add, so the cart shows the latest name, price
          		// and image path.
          		productdetail.edit().putString(goodsId+"_Name", goodsName).putString(goodsId+"_Price", goodsPrice).putString(goodsId+"_Img", imgPath).commit();
          		
          	} else {
          		cart.edit().putInt(goodsId,1).commit();
          		productdetail.edit().putString(goodsId+"_Name", goodsName).putString(goodsId+"_Price", goodsPrice).putString(goodsId+"_Img", imgPath).commit();
          		
          	}
             return "";
         }
 		
 		/**
 		 * After completing background task Dismiss the progress dialog
 		 * **/
 		protected void onPostExecute(String result) {
 			pDialog.dismiss();
 		}
 	}
 	
 	/**
 	 * Updates the cart exactly like SaveProductDetails, then opens the cart tab so the user can
 	 * check out.
 	 */
 	class BuyProductDetails extends AsyncTask<String, String, String> {

 		@Override
 		protected void onPreExecute() {
 			super.onPreExecute();
 			pDialog = new ProgressDialog(getActivity());
 			pDialog.setMessage("處理資料中,請稍後");
 			pDialog.setIndeterminate(false); 
 			pDialog.setCancelable(true);
 			pDialog.show();
 		}
 		
 		/**
 		 * Adds the current product to the cart preferences
 		 * */
 		protected String doInBackground(String... args) {
          	boolean inCart = false;
          	if (cart.contains(goodsId) && cart.getInt(goodsId, -1) > -1)
  				inCart = true;
          	if (inCart){ //已存在,個數+1
          		cart.edit().putInt(goodsId, cart.getInt(goodsId, 0)+1).commit();
          		productdetail.edit().putString(goodsId+"_Name", goodsName).putString(goodsId+"_Price", goodsPrice).putString(goodsId+"_Img", imgPath).commit();
          		
          	} else {
          		cart.edit().putInt(goodsId,1).commit();
          		productdetail.edit().putString(goodsId+"_Name", goodsName).putString(goodsId+"_Price", goodsPrice).putString(goodsId+"_Img", imgPath).commit();
          		
          	}

            return "";
        }
 		
 		/**
 		 * After completing background task Dismiss the progress dialog and switch to the cart tab
 		 * **/
 		protected void onPostExecute(String result) {
 			// Dismissing first keeps the dialog from staying over the cart tab after the switch.
 			pDialog.dismiss();
 			TabHost host = (TabHost) getActivity().findViewById(android.R.id.tabhost);
 			host.setCurrentTab(10);
 		}
 	}
}
