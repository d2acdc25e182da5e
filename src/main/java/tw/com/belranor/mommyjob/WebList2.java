/*
 * Shows the products of one item, chosen by the "id" argument, read from a per-id JSON cache file
 * that a worker thread refreshes from URLSetting.productlist2 when a network is active. The thread
 * starts in onCreate, before onCreateView builds the list and adapter, and reports to MyHandler: 1
 * attaches the adapter, 2 shows a connection popup, and 3 hides this screen and adds a Content
 * fragment when a live download returns exactly one product. The parallel lists id, name, pic and
 * spec hold one product per index, and tapping a row opens Content with that product's id, name
 * and spec.
 */
package tw.com.belranor.mommyjob;

import android.app.ProgressDialog;
import android.content.Context;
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

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebList2 extends Fragment {
    MyAdapter adapter;
    /**
     * Filled by the worker thread, then read by MyAdapter and by message 3; each index is one
     * product.
     */
    ArrayList<String> id = new ArrayList<String>();
    ArrayList<String> name = new ArrayList<String>();
    ArrayList<String> pic = new ArrayList<String>();
    ArrayList<String> spec = new ArrayList<String>();
    ListView listview;
    DisplayImageOptions options;
    ImageLoader imageLoader;
    /**
     * Arguments from the caller, read in onCreate; the "id" value names both the request and the
     * cache file.
     */
    Bundle bundle;
    ProgressDialog progressDialog;
    MyHandler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.productlist2, container, false);
        listview = (ListView) view.findViewById(R.id.listview);
        imageLoader = ImageLoader.getInstance(); // 在adpater前
        options = new DisplayImageOptions.Builder() // 在adpater前
                .showStubImage(R.drawable.class_icon)
                .showImageForEmptyUri(R.drawable.class_icon)
                .showImageOnFail(R.drawable.class_icon).cacheInMemory()
                .cacheOnDisc().build();
        // Prints the internal files directory, where the cache files are written, to standard
        // output.
        System.out.println(getActivity().getFilesDir().getAbsolutePath());
        // 真正設置的地方（配置文件在這裡處理）
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getActivity()).defaultDisplayImageOptions(options).build();
        imageLoader.init(config);
        Button back = (Button)view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                      FragmentManager     fragmentManager     = getFragmentManager();
                      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                      // The fragment is removed in its own transaction, which is not added to the
                      // back stack.
                      fragmentTransaction.remove(WebList2.this);            
                      fragmentTransaction.commit();
            }
        });
        // The adapter reaches the list only with message 1, once the thread has filled the lists.
        adapter = new MyAdapter(getActivity());
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because the worker thread started below needs the id before any view exists.
        bundle = getArguments();
        // Shown from onCreate so it covers the screen while the view is built; only MyHandler
        // dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), null, null, true,false);
        // Created on the thread running onCreate, so messages from the worker are handled on that
        // thread.
        handler = new MyHandler();
        new Thread() {
            @Override
            public void run() {
                super.run();
                boolean connected = false;
                // Check network
                ConnectivityManager CM = (ConnectivityManager) getActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = CM.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    connected = true;
                }

                // Each id has its own cache file; for example, id 12 uses
                // get_products_by_class_12.txt in the files directory.
                String productDataPath = getActivity().getFilesDir().getAbsolutePath()
                        + "/get_products_by_class_" + bundle.getString("id") +".txt";
                // For id 12 the request goes to URLSetting.productlist2 followed by "?item_id=12".
                if (connected) {
                    // Crawler JSON file.
                    String response = getJSON.getData(
                            URLSetting.productlist2 +"?item_id="+ bundle.getString("id"),
                            null);
                    // Storage JSON file to internalstorage.
                FileIO.writeFile(productDataPath, response);
                }

                // Read Json file and analyze JSON.
                try {
                    String jsonData = FileIO.readFile(productDataPath);
                    JSONObject data = new JSONObject(jsonData);
                    if (data.getString("success").equals("1")) {
                        String arr = data.getString("products");
                        JSONArray array = new JSONArray(arr);
                        // A product missing any of the four keys throws JSONException and leads to
                        // message 2, even though earlier products were already added.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            id.add(obj.getString("goods_id"));
                            name.add(obj.getString("goods_name"));
                            pic.add(obj.getString("goods_img"));
                            spec.add(obj.getString("goods_spec"));
                        }
                        // A single product skips the list and opens Content directly, but only
                        // after a live download; the same result read from the cache alone sends
                        // message 2 instead.
                        if (array.length()==1){
                            if (connected){
                                Message m = new Message();
                                m.what = 3;
                                handler.sendMessage(m);   
                            } else {
                                Message m = new Message();
                                m.what = 2;
                                handler.sendMessage(m);
                            }
                        } else {
                            // Zero or several products attach the list; with zero it stays empty.
                            Message m = new Message();
                            m.what = 1;
                            handler.sendMessage(m);   
                        }
                    } else {
                        Message m = new Message();
                        m.what = 2;
                        handler.sendMessage(m);
                    }
                } catch (JSONException e) {
                    Message m = new Message();
                    m.what = 2;
                    handler.sendMessage(m);
                } catch (IOException e) {
                    Message m = new Message();
                    m.what = 2;
                    handler.sendMessage(m);
                }
            }
        }.start();
        

    }

    /**
     * adapter already exists here, because onCreateView runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }
    
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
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
                // Content receives the only product's id, name and spec.
                Fragment fragment = new Content();
                Bundle args = new Bundle();
                args.putString("id", id.get(0));
                args.putString("name", name.get(0));
                args.putString("spec", spec.get(0));
                fragment.setArguments(args);
                FragmentManager     fragmentManager     = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // This list is hidden rather than removed, so it keeps its state; the transaction
                // is not added to the back stack.
                fragmentTransaction.hide(WebList2.this);            
                fragmentTransaction.add(R.id.realtabcontent, fragment);
                fragmentTransaction.commit();
                break;
            }
        }
    }

    /**
     * Reads the four parallel lists directly, sized by id.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater myInflater;

        public MyAdapter(Context c) {
            myInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return id.size();
        }

        @Override
        public Object getItem(int position) {
            return id.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = myInflater.inflate(R.layout.list, null);
            TextView text = (TextView) view.findViewById(R.id.textView1);
            text.setText(name.get(position));
            ImageView imageview = (ImageView) view.findViewById(R.id.qrcode);
            // pic holds a path relative to URLSetting.webImgURL; class_icon shows while loading or
            // after a failed load.
            String imageUrl = URLSetting.webImgURL + pic.get(position);
                imageLoader.displayImage(imageUrl, imageview,
                                      options, animateFirstListener);
                
            LinearLayout list = (LinearLayout) view.findViewById(R.id.list); 
            // Unlike message 3, a tap adds Content on top of this list without hiding it and puts
            // the change on the back stack, so the back key returns here.
            list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Fragment fragment = new Content();     	
                    Bundle args = new Bundle();
                    args.putString("id", id.get(position));
                    args.putString("name", name.get(position));
                    args.putString("spec", spec.get(position));
                    fragment.setArguments(args);
                    FragmentManager     fragmentManager     = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.realtabcontent, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
            return view;
        }

        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    }

 
}
