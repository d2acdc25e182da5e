/*
 * Shows the shopping cart by joining the "cart" preferences, which map a product id to an int
 * quantity, with the "product" preferences, which hold each id's name, price and image under the
 * suffixes "_Name", "_Price" and "_Img". With no member id in "MyPrefsFile" the view is returned
 * at once with a login fragment pushed over it. Otherwise LoadAllProducts fills two parallel lists
 * in the background, rows in productsList and bitmaps in pics, and each later change rebuilds the
 * adapter over those lists and recomputes the total. Quantity edits write straight back to the
 * cart preferences; deletions go through DelProducts, and the order button opens either login or
 * the order form.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CartProductsActivity extends Fragment 
{
	View view;
    ListView listview;
    public CustomListAdapter adapter;
    Button btnBackList, btnOrder;
    TextView sum;
    private ProgressDialog pDialog;
    /**
     * settings holds the member id and "mem_kou"; cart maps product id to quantity; productdetail
     * holds the per-id "_Name", "_Price" and "_Img" strings.
     */
    private SharedPreferences cart, productdetail, settings;
    private DownloadWebPicture loadPic;
    /**
     * Row maps for the list; index i here and index i in pics describe the same product, so every
     * add or remove must touch both lists.
     */
    ArrayList<HashMap<String, String>> productsList;
    ArrayList<Bitmap> pics;
    
    public static final String PREFS_NAME = "MyPrefsFile";
    JSONParser jParser = new JSONParser();
	JSONArray products = null;
	
	private OnClickListener btnBackListListener = new OnClickListener() {
    	
		public void onClick(View v) 
		{
			TabHost tabhost = (TabHost) getActivity().findViewById(android.R.id.tabhost);
			// Leaves the cart by switching the host TabHost to the product list, tab index 9.
			tabhost.setCurrentTab(9);
		}
    };
    
    private OnClickListener btnOrderListener = new OnClickListener() {
    	
		public void onClick(View v) 
		{
			// An empty cart makes the button do nothing. Both branches add the next fragment on
			// top of realtabcontent and put it on the back stack, so Back returns to this cart.
			if (productsList.size() > 0){
				if(settings.getString(URLSetting.kMemId, "").equals("")) {
					LoginActivity fragment = new LoginActivity();
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.realtabcontent, fragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
				else {
					EditOrderActivity fragment = new EditOrderActivity();
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.realtabcontent, fragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
			}
		}
    };
    
	/**
	 * Runs with args[0] as the product id to drop from the cart and args[1] as the row position
	 * written as text.
	 */
	class DelProducts extends AsyncTask<String, String, String> 
    {    	
		@Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("連線中");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
        
        @Override
        protected String doInBackground(String... args) //arg0:商品編號 , arg1:position
        {
        	// Removes the cart entry here; the same row leaves both parallel lists on the main
        	// thread, where the list reads them. The position arrives as text in args[1] and is
        	// handed on to be parsed back to an index.
        	cart.edit().remove(args[0]).commit();
            
            return args[1];
        }
        
        @Override
        protected void onPostExecute(String position) 
        {
            pDialog.dismiss();
        	// The parsed value is an int, so the lists are cut by index and not by object; both
        	// shrink by the same row so the adapter's positions stay lined up.
        	productsList.remove(Integer.parseInt(position));
        	pics.remove(Integer.parseInt(position));
            
            /* 將購物車內容在原本的listview顯示出來 */
            adapter = new CustomListAdapter(getActivity(),productsList,pics);
            listview.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            sum.setText(getTotal());
        }
    }
	
	class LoadAllProducts extends AsyncTask<String, String, String> 
    {    	
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("取得商品資料中");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
        
        @Override
        protected String doInBackground(String... args) 
        {
        	// A local that shadows the settings field; both read the same "MyPrefsFile".
        	SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        	for (Map.Entry<String, ?> entry : cart.getAll().entrySet()){  			
				// Quantities are stored as ints and carried as text in the row map.
				String num = cart.getInt(entry.getKey(), 0)+"";
				String name = productdetail.getString(entry.getKey()+"_Name", "");
				// Price is stored as text; the parseInt below throws on an empty or non-numeric
				// price, ending the task.
				String price = productdetail.getString(entry.getKey()+"_Price", "");
				String img = productdetail.getString(entry.getKey()+"_Img", "");
				String id = entry.getKey();
				// Integer arithmetic with the division last: price 150, quantity 3, mem_kou 9
				// gives 150*3*9 = 4050, /10 = 405; the default 10 leaves 450 unchanged; price 99,
				// quantity 1, mem_kou 9 gives 891/10 = 89, the fraction dropped.
				String rowSum = Integer.parseInt(price)*Integer.parseInt(num)*settings.getInt("mem_kou", 10)/10+""; //折扣 = 0.X * 10
				
				HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", id);
                map.put(URLSetting.kGoodsName, name); 
                map.put(URLSetting.kGoodsPrice, price);
                map.put(URLSetting.kOrderNum, num);
                map.put(URLSetting.kOrderSum, rowSum);
                map.put(URLSetting.kGoodsImg, img);

                productsList.add(map);
                // Image URL is kGETGoodImg, a slash, then the stored file name; each bitmap is
                // fetched here on the background thread, one per row, in step with the row just
                // added.
                String imgPath = String.format("%s/%s",URLSetting.kGETGoodImg,img);
                pics.add(loadPic.getUrlPic(imgPath));
        	}
        	return null;
        }
         
        @Override
        protected void onPostExecute(String result) 
        {
            // A fragment gone meanwhile has no activity, and its dialog's window went with it.
            if (!isAdded()) return;
            /* dismiss the dialog after getting all products */
            pDialog.dismiss();
            
            /* 將購物車內容在原本的listview顯示出來 */
            adapter = new CustomListAdapter(getActivity(),productsList,pics);
    		listview.setAdapter(adapter);
    		sum.setText(getTotal());
        }
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.cart_products, container, false);
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		cart = getActivity().getSharedPreferences("cart", Context.MODE_PRIVATE);
		productdetail = getActivity().getSharedPreferences("product", Context.MODE_PRIVATE);
		
		// A missing key and an empty member id both count as not logged in.
		if(!settings.contains(URLSetting.kMemId) || settings.getString(URLSetting.kMemId, "").equals("")) {
		
			LoginActivity fragment = new LoginActivity();
			FragmentManager fragmentManager = getFragmentManager();
	        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        fragmentTransaction.add(R.id.realtabcontent, fragment);
	        fragmentTransaction.addToBackStack(null);
	        fragmentTransaction.commit();
	        
	        return view;
		}
		
		// Lists are created anew for each view, so returning to the cart reloads everything from
		// the preferences.
		loadPic = new DownloadWebPicture();
        productsList = new ArrayList<HashMap<String, String>>();
        pics = new ArrayList<Bitmap>();

        /* 列出全部的物品 */
        new LoadAllProducts().execute();
		
		// The task's onPostExecute runs later on this same main thread, so listview and sum are
		// already bound here when it sets the adapter and total.
		initView();
        return view;
	}
	
	private void initView() 
    {
        listview = (ListView) view.findViewById(R.id.cartList);
        sum = (TextView) view.findViewById(R.id.sum);
        btnBackList = (Button) view.findViewById(R.id.btnBackCart);
        btnBackList.setOnClickListener(btnBackListListener);
        btnOrder = (Button) view.findViewById(R.id.btnOrder);
        btnOrder.setOnClickListener(btnOrderListener);
    }
	
	/**
	 * Binds row i from data to bitmap i from picData; both lists are the fragment's own, shared
	 * rather than copied.
	 */
	public class CustomListAdapter extends BaseAdapter 
	{
		private Activity activity;
	    private ArrayList<HashMap<String, String>> data = null;
	    private ArrayList<Bitmap> picData;
	    private LayoutInflater myInflater = null; 
	    
	    public CustomListAdapter(Activity context, ArrayList<HashMap<String, String>> list, ArrayList<Bitmap> picList)
	    { 
	    	activity = context;
	        data = list;
	        picData = picList;
	        myInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    }
	    
	    public int getCount() 
	    { 
	       return data.size();
	    }
	
	    public Object getItem(int position) 
	    {
	       // Gives back the position itself, not the row map.
	       return position;
	    }
	
	    public long getItemId(int position) 
	    {  
	       return position; 
	    }
	
	    public View getView(final int position, View convertView, ViewGroup parent) 
	    { 	
	        // A fresh row is inflated each time, ignoring convertView, so the listeners below
	        // capture this row's position and id views.
	        View view = myInflater.inflate(R.layout.cart_list_item, null);
	        ImageView imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
	        // The row's product id sits in this view and is read back by the edit and delete
	        // listeners.
	        final TextView pid = (TextView) view.findViewById(R.id.tempNo);
	        TextView name = (TextView) view.findViewById(R.id.name);
	        TextView price = (TextView) view.findViewById(R.id.price);
	        final EditText num = (EditText) view.findViewById(R.id.editName);
	        Button del = (Button) view.findViewById(R.id.btnBackCart);
	
	        HashMap<String, String> localhash = data.get(position);
	
	        imgLogo.setImageBitmap(picData.get(position));
	        pid.setText(localhash.get("id"));
	        name.setText(localhash.get(URLSetting.kGoodsName)); 
	        price.setText(localhash.get(URLSetting.kGoodsPrice));
	        num.setText(localhash.get(URLSetting.kOrderNum));
	        /* 這裡是在處理當調整購買數量的時候所執行的動作 */
	        num.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	                        
	            EditText editText;
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	
	                // The || stops evaluation for the Done action, so event is only read for the
	                // IME_NULL Enter case.
	                if (actionId == EditorInfo.IME_ACTION_DONE || 
	                	(actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	
	                    editText = (EditText) v;
	                    String input = editText.getText().toString();
	
	                    /* 隱藏鍵盤 */
	                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
	                    
	                    // Empty input leaves the cart as it is; any number, 0 included, is written
	                    // as the new quantity.
	                    if (!input.equals("")) updateCart(String.valueOf(pid.getText()), position, Integer.parseInt(input));
	                }
	                // Returning false leaves the editor's default handling of the action in place.
	                return false;
	            }
	        });
	
	        /* 在這裡做些失去游標的處理 */
	        num.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        	
	            EditText editText;
	            String input;
				
	            public void onFocusChange(View v, boolean hasFocus) {
	            	editText = (EditText) v;
	                if (!hasFocus) {
	                     
	                    input = editText.getText().toString();
	                    // Only the field's text changes to "1" here; the cart and row map keep
	                    // whatever updateCart last stored.
	                    if (input.equals("")||input.equals("0")) editText.setText("1");
	                }	
	            }
	        });
	        
	        /* 刪除某項商品 */ 
	        del.setOnClickListener(new OnClickListener() {
	        	
				public void onClick(View v) 
				{
					delFromCart(String.valueOf(pid.getText()), position); //arg0:商品編號 , arg1:position
				}
	        });
	        
	        return view; 
	    }
	}
    
    /* 計算目前商品總共的價錢 */
    private String getTotal()
	{
		// Adds each row's discounted sum, already computed when loaded or edited: rows of 405 and
		// 89 give 494.
		int sum = 0;
		for ( int i = 0; i < productsList.size(); i ++ ) {
			Log.e("size!!!", String.valueOf(productsList.get(i).get(URLSetting.kOrderSum)));
			sum += Integer.valueOf(productsList.get(i).get(URLSetting.kOrderSum));
		}
		
		return String.valueOf(sum);
	}
	
	/* 更新購物車內容 */
	private void updateCart(String productID, int position, int num)
	{
		System.out.println(productID + " = " + position + " = " + num);
		// commit writes the new quantity synchronously before the row map is updated to match.
		cart.edit().putInt(productID, num).commit();
		productsList.get(position).put(URLSetting.kOrderNum, num+"");
		String price = productsList.get(position).get(URLSetting.kGoodsPrice);
		// Same formula as LoadAllProducts, so an edited row's sum agrees with a freshly loaded
		// one.
		productsList.get(position).put(URLSetting.kOrderSum, Integer.parseInt(price)*num*settings.getInt("mem_kou", 10)/10+"");
		
        /* 將購物車內容在原本的listview顯示出來 */
		sum.setText(getTotal());
		// A local adapter over the same lists replaces the one on the list; the adapter field is
		// not touched.
		CustomListAdapter adapter = new CustomListAdapter(getActivity(),productsList,pics);
        listview.setAdapter(adapter);
	}
	
	/* 從cart和顯示的內容中移除 */
	private void delFromCart(String no, int position)
	{
		// The position travels as text and is parsed back in DelProducts.onPostExecute.
		new DelProducts().execute(no, position+"");
	}
	
	private String getUser() // 查詢時需要的資料
	{
		SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String user = settings.getString(URLSetting.kMemId, "");
		System.out.println(user);
				
		return user;
	}
	
	private String getCartNo()
	{
		SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		String orderId = "";
		if(settings.contains(URLSetting.kOrderId)) {
			orderId = settings.getString(URLSetting.kOrderId, "");
		}
		
		return orderId;
	}
}
