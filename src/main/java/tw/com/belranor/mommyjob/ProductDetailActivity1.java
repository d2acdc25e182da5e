package tw.com.belranor.mommyjob;

import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Product detail screen. All shown values come from the hosting activity's Intent extras, not from
 * fragment arguments.
 */
public class ProductDetailActivity1 extends Fragment {

	ImageView img;
	TextView txtname;
	TextView txtprice;
	TextView txtDesc;
	Button btnBack;
	Button btnBuy;			//立即購買按鈕
	Button btnList;			//再看看按鈕
	Button btnView;			//查看購物車按鈕
	Button btnCart;			//加入購物車按鈕
	View view;
	private ProgressDialog pDialog;
	public static final String PREFS_NAME="MyPrefsFile";
	JSONParser jsonParser = new JSONParser();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must contain every button, image and text view that initView looks up, or the
		// casts and listeners below fail.
		view = inflater.inflate(R.layout.edit_product, container, false);   

		initView();
		
		return view;

	}
	
	private void initView() {
		btnBack = (Button) view.findViewById(R.id.btnBack);
		btnView = (Button) view.findViewById(R.id.btnView);
		btnList = (Button) view.findViewById(R.id.btnList);
        btnBuy = (Button) view.findViewById(R.id.btnBuy);
        btnCart = (Button) view.findViewById(R.id.btnCart);
        
		btnBack.setOnClickListener(btnBackListener);
		btnView.setOnClickListener(btnViewListener);
		btnList.setOnClickListener(btnListListener);
		btnBuy.setOnClickListener(btnBuyListener);
		btnCart.setOnClickListener(btnCartListener);

		
        img = (ImageView)view.findViewById(R.id.imageDetail);
        txtname = (TextView)view.findViewById(R.id.name);
        txtprice = (TextView)view.findViewById(R.id.price);
        txtDesc = (TextView)view.findViewById(R.id.viewDetail);
        // This is the host activity's Intent, so the detail shown is whatever that activity was
        // started with.
        Intent i = getActivity().getIntent();

        // The bitmap travels as a Parcelable extra. Without that extra the image view receives
        // null and shows nothing.
        img.setImageBitmap((Bitmap)i.getParcelableExtra(URLSetting.kGoodsBmp));
        txtname.setText(i.getStringExtra(URLSetting.kGoodsName));
        txtprice.setText(i.getStringExtra(URLSetting.kGoodsPrice));
        txtDesc.setText(i.getStringExtra(URLSetting.kGoodsSumy));
        img.setOnClickListener(imgListener);
	}

	// The image opens the gallery of this product's images.
	private View.OnClickListener imgListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Fragment fragment = new ImageSlideActivity();
			Bundle bundle = new Bundle();
			bundle.putString(URLSetting.kGoodsId, getActivity().getIntent().getStringExtra(URLSetting.kGoodsId));
			fragment.setArguments(bundle);
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.realtabcontent, fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	};
	//返回上一頁
	private View.OnClickListener btnBackListener = new Button.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Leaves the detail page the same way the system Back key would.
			getActivity().onBackPressed(); 
		}
	};
	
	private View.OnClickListener btnViewListener = new Button.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			//到購物車
			Fragment fragment = new CartProductsActivity();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			// Adds the cart on top of this fragment instead of replacing it. addToBackStack lets
			// Back return here.
			fragmentTransaction.add(R.id.realtabcontent, fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	};
	
	//返回
	private View.OnClickListener btnListListener = new Button.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Same action as the back button.
			getActivity().onBackPressed(); 
		}
	};

    //立即購買按鈕
	private View.OnClickListener btnBuyListener = new Button.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Every tap starts a new task, so repeated taps post the item again.
			new BuyProductDetails().execute();	
		}
	};	
	
	//加入購物車
	private View.OnClickListener btnCartListener = new Button.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			new SaveProductDetails().execute();	
		}
	};

	private String getUser()
	{
		SharedPreferences settings=getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The member id that LoginActivity stores; falls back to "0" when none has been stored.
		return settings.getString(URLSetting.kMemId, "0");
	}

	


	/*************************寫入購物車*********************************/
	class SaveProductDetails extends AsyncTask<String, String, String> {
		// Each task shows and closes its own dialog, and reads the member and the intent on the
		// main thread when it is made, as the screen may be left before the worker runs.
		private ProgressDialog pDialog;
		String user = getUser();
		Intent i = getActivity().getIntent();

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ProductDetailActivity1.this.getActivity());
			pDialog.setMessage("處理資料中,請稍後");
			pDialog.setIndeterminate(false);
			// The user may dismiss the dialog, but the POST keeps running.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * Posting the product to the cart
		 * */
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The stored user id is sent under the order-id key.
			// Building Parameters
			
            params.add(new BasicNameValuePair(URLSetting.kOrderId,user));
			// A missing extra is sent as a null value.
			params.add(new BasicNameValuePair(URLSetting.kGoodsId, i.getStringExtra(URLSetting.kGoodsId)));
			params.add(new BasicNameValuePair(URLSetting.kGoodsName, i.getStringExtra(URLSetting.kGoodsName)));
			params.add(new BasicNameValuePair(URLSetting.kGoodsPrice, i.getStringExtra(URLSetting.kGoodsPrice)));
			params.add(new BasicNameValuePair(URLSetting.kGoodsImg, i.getStringExtra(URLSetting.kGoodsImg)));
			

			// sending data through http POST request
			jsonParser.makeHttpRequest(URLSetting.kPostItemToCartURL,
					"POST", params);
			
	        // The server reply is not read, so onPostExecute always receives null.
	        return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String result) {
			// dismiss the dialog
			pDialog.dismiss();
		}
	}
	/*************************寫入購物車END*****************************/



	
	/*************************立即購買*********************************/
	class BuyProductDetails extends AsyncTask<String, String, String> {
		// Its own dialog, member and intent, as SaveProductDetails keeps them.
		private ProgressDialog pDialog;
		String user = getUser();
		Intent i = getActivity().getIntent();

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This task builds and posts exactly the same request as SaveProductDetails. Only
			// onPostExecute differs.
			pDialog = new ProgressDialog(ProductDetailActivity1.this.getActivity());
			pDialog.setMessage("處理資料中,請稍後");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * Posting the product to the cart
		 * */
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Building Parameters
			
            params.add(new BasicNameValuePair(URLSetting.kOrderId,user));
			params.add(new BasicNameValuePair(URLSetting.kGoodsId, i.getStringExtra(URLSetting.kGoodsId)));
			params.add(new BasicNameValuePair(URLSetting.kGoodsName, i.getStringExtra(URLSetting.kGoodsName)));
			params.add(new BasicNameValuePair(URLSetting.kGoodsPrice, i.getStringExtra(URLSetting.kGoodsPrice)));
			params.add(new BasicNameValuePair(URLSetting.kGoodsImg, i.getStringExtra(URLSetting.kGoodsImg)));
			

			// sending data through http POST request
			jsonParser.makeHttpRequest(URLSetting.kPostItemToCartURL,
					"POST", params);
			
	        return null;
		}
		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String result) {
			// A screen left meanwhile opens nothing.
			if (!isAdded()) return;
			// dismiss the dialog and open the cart
			pDialog.dismiss();
			// Opens the cart once the POST has returned, whatever its result, also when the app
			// has gone to the background meanwhile: the cart is there when it comes back.
			Fragment fragment = new CartProductsActivity();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.add(R.id.realtabcontent, fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commitAllowingStateLoss();
			
		}
	}
	/*************************立即購買END*****************************/
}
