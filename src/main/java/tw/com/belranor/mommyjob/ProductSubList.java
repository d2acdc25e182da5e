/*
 * Shows the products of one second-level category, read from a cached JSON file, as rows with a
 * thumbnail, name and price. onCreateView sets the file path, fresh lists and the arguments,
 * starts LoadAllProducts, then wires the views. The task parses the file and downloads each image
 * on its worker thread, filling productsList and pics in the same order, then binds both to
 * CustomListAdapter on the main thread. Tapping a row hands that product's fields and bitmap to
 * ProductDetailActivity; the cart button opens the cart tab, or LoginActivity when no member id is
 * stored.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class ProductSubList extends Fragment{
	public static final String PREFS_NAME="MyPrefsFile";
	private ProgressDialog pDialog;
	JSONParser jParser = new JSONParser();
	/**
	 * Absolute path of get_all_products.txt in the app's private files directory; LoadAllProducts
	 * reads the product list from this file, not from a request.
	 */
	String productDataPath;
	JSONArray products = null;
	/**
	 * One map per product of the chosen category; index i here matches index i in pics and the row
	 * position in the list.
	 */
	ArrayList<HashMap<String, String>> productsList;
	ListView lstPrefer;
	Button btnCart;
	Bundle bundles;
	/**
	 * Thumbnails parallel to productsList, holding a null entry where a download gave nothing.
	 */
	ArrayList<Bitmap> pics;
	private DownloadWebPicture loadPic;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.all_products, container, false);
		
		productDataPath = getActivity().getFilesDir().getAbsolutePath()
				+ "/get_all_products.txt";
		loadPic = new DownloadWebPicture();
		
		
		// The arguments carry the int indices "level1" and "level2" that pick the category inside
		// the cached JSON; the worker reads them later.
		bundles = this.getArguments();
		
		// Both lists are made new on each view creation, so a recreated view reloads from the file
		// instead of appending to the old rows.
		productsList = new ArrayList<HashMap<String, String>>();

		pics = new ArrayList<Bitmap>();
		
		// The task starts before initView, yet lstPrefer is set in time, because onPostExecute
		// runs on the main thread only after this method has returned.
		new LoadAllProducts().execute();
		
		initView(view);
		
		return view;
	}
	private void initView(View view) {
		btnCart = (Button) view.findViewById(R.id.btnCart);
		btnCart.setOnClickListener(btnViewCartListener);

		lstPrefer = (ListView) view.findViewById(R.id.list);
		lstPrefer.setOnItemClickListener(lstPreferListener);

	}
	
    //查看購物車按鈕
	private View.OnClickListener btnViewCartListener = new Button.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			SharedPreferences settings=getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// A missing key and a stored empty string both lead to the login screen below.
			if(settings.contains(URLSetting.kMemId)){
				String idText=settings.getString(URLSetting.kMemId, "");
				if(!idText.equals(""))
				{
					TabHost tabHost = (TabHost) getActivity().findViewById(android.R.id.tabhost);
					// With a non-empty member id, switches the host TabHost to the cart, tab index 10.
					tabHost.setCurrentTab(10);
				}
				else
				{
					// LoginActivity is added over this screen in realtabcontent and put on the
					// back stack, so Back returns to the product list.
					Fragment fragment = new LoginActivity();
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					fragmentTransaction.add(R.id.realtabcontent, fragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
			}
			else
			{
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

	/**
	 * Reads productsList and pics by the same position, so the two lists must stay the same
	 * length.
	 */
	public class CustomListAdapter extends BaseAdapter {

		private Activity activity;
		private ArrayList<HashMap<String, String>> data;
		private LayoutInflater myInflater = null;
		private ArrayList<Bitmap> picData;

		public CustomListAdapter(Activity act,
				ArrayList<HashMap<String, String>> list,
				ArrayList<Bitmap> pictures) {
			activity = act;
			data = list;
			picData = pictures;
			myInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Hands back the position itself, not the product map; callers look the row up in
			// productsList.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = myInflater.inflate(R.layout.list_item, null);

			ImageView imgLogo = (ImageView) vi.findViewById(R.id.imgLogo); // 縮圖
			TextView name = (TextView) vi.findViewById(R.id.name); // 名稱
			TextView price = (TextView) vi.findViewById(R.id.price); // 售價

			HashMap<String, String> localhash = data.get(position);
			// When the download returned null, the ImageView keeps whatever the list_item layout
			// defines.
			if (picData.get(position) != null){
			imgLogo.setImageBitmap(picData.get(position));
			}
			
			name.setText(localhash.get(URLSetting.kGoodsName));
			price.setText(localhash.get(URLSetting.kGoodsPrice));
			return vi;

		}
	}
	private AdapterView.OnItemClickListener lstPreferListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {


			Fragment fragment = new ProductDetailActivity();
    		Bundle bundle=new Bundle();
    		// The tapped position indexes productsList and pics together; rows exist only once the
    		// adapter is set, after both lists are filled.
    		bundle.putString(URLSetting.kGoodsId, productsList.get(position).get(URLSetting.kGoodsId));
    		System.out.println(productsList.get(position).get(URLSetting.kGoodsId));
    		bundle.putString(URLSetting.kGoodsName,productsList.get(position).get(URLSetting.kGoodsName));
    		System.out.println(productsList.get(position).get(URLSetting.kGoodsName));
    		bundle.putString(URLSetting.kGoodsPrice,productsList.get(position).get(URLSetting.kGoodsPrice));
    		bundle.putString(URLSetting.kGoodsDesc,productsList.get(position).get(URLSetting.kGoodsDesc));
    		bundle.putString(URLSetting.kGoodsImg,productsList.get(position).get(URLSetting.kGoodsImg));
    		bundle.putString("goods_spec",productsList.get(position).get("goods_spec"));
    		// The bitmap may be null when its download failed; it is passed on as is.
    		bundle.putParcelable(URLSetting.kGoodsBmp, pics.get(position));
    		fragment.setArguments(bundle);
    		FragmentManager fragmentManager=getFragmentManager();
    		FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
    		fragmentTransaction.add(R.id.realtabcontent, fragment);
    		fragmentTransaction.addToBackStack(null);
    		fragmentTransaction.commit();

		}
	};

	class LoadAllProducts extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ProductSubList.this.getActivity());
			pDialog.setMessage("讀取商品資料中,請稍後");
			pDialog.setIndeterminate(false);
			// Not cancelable, so the dialog stays until onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * reading the products from the cached file and loading their pictures
		 * */
		protected String doInBackground(String... args) {
			try {
				String jsonData = FileIO.readFile(productDataPath);
				JSONObject json = new JSONObject(jsonData);
				// checking for SUCCESS TAG
				int success=json.getInt(URLSetting.kSuccess);
				// Any other success value skips parsing but still returns "", so an empty list is
				// shown with no error.
				if (success == 1) {
					// products found
					// Getting Array of Products
					products = json.getJSONArray("Level1");
					
					// Walks Level1[level1], then Level2[level2], then product; an index out of
					// range throws JSONException and ends in the popup.
					JSONObject l1 = products.getJSONObject(bundles.getInt("level1"));
					System.out.println("1:"+bundles.getInt("lv1position"));
					JSONArray l2 = l1.getJSONArray("Level2");
					
					JSONObject p = l2.getJSONObject(bundles.getInt("level2"));
					System.out.println("2:"+bundles.getInt("lv2position"));
					JSONArray prodarray = p.getJSONArray("product");
					
					// looping through All Products
					for (int i = 0; i < prodarray.length(); i++) {
						JSONObject c = prodarray.getJSONObject(i);

						// Storing each json item in variable
						String id = c.getString(URLSetting.kGoodsId);
						String name = c.getString(URLSetting.kGoodsName);
						System.out.println(name);
						String price = c.getString(URLSetting.kGoodsPrice);
						String desc = c.getString(URLSetting.kGoodsDesc);
						String spec = c.getString("goods_spec");
						String img = c.getString(URLSetting.kGoodsImg);

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
                        map.put(URLSetting.kGoodsId, id);
						map.put(URLSetting.kGoodsName, name);
						map.put(URLSetting.kGoodsPrice, price);
						map.put(URLSetting.kGoodsDesc,desc);
						map.put(URLSetting.kGoodsImg,img);
						map.put("goods_spec",spec);
						// 加入到product list
						productsList.add(map);

						// For an img of "a.jpg" this gives kGETGoodImg followed by "/a.jpg".
						String imgPath = String.format("%s/%s",
								URLSetting.kGETGoodImg, img);

						// Each image is downloaded in turn on the background thread, so load time
						// grows with the number of products.
						// The bitmap is added even when null, which keeps pics aligned with
						// productsList.
						pics.add(loadPic.getUrlPic(imgPath));

					}
				}
				// An empty string tells onPostExecute the read succeeded; null tells it the read
				// failed.
				return "";
			} catch (JSONException e) {
				System.out.println("json");
				// A parse failure and a missing or unreadable file both return null, so both give
				// the same popup.
				return null;
			}  catch (IOException e) {
				System.out.println("io");
				return null;
			}
		}
		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String data) {
			// dismiss the dialog after getting all products
			pDialog.dismiss();

			if (data != null) {
				// updating UI from Background Thread
				ProductSubList.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						CustomListAdapter adapter = new CustomListAdapter(
								ProductSubList.this.getActivity(), productsList, pics);

						lstPrefer.setAdapter(adapter);
					}
				});
			} else {
				// Shown for every null result, even though the list data comes from the local
				// file.
				PopUpButton.PopUp(ProductSubList.this.getActivity(),
						"請確認網路連線");
			}
		}
	}

}
