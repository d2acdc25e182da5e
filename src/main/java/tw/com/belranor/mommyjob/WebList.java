/*
 * Builds a list of product classes and their items from a JSON file kept in internal storage.
 * onCreateView resets the five parallel lists (id, name, image, url, status), shows a progress
 * dialog and starts a worker thread. When a network is active, the thread downloads the class data
 * to get_all_class.txt; it then parses that file whether or not it downloaded, so a copy saved
 * earlier serves when offline. The thread posts message 1 on success, or 2 on any failure, to
 * MyHandler, which attaches MyAdapter to the list. Tapping an item opens its url in a browser, or
 * pushes WebList2 with the item id when there is no url.
 */
package tw.com.belranor.mommyjob;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebList extends Fragment {
    MyAdapter adapter;
    MyHandler handler;
    ProgressDialog progressDialog;
    /**
     * Parallel lists: index i in id, name, image, url and status together describe one row, and an
     * empty id marks a class header row.
     */
    ArrayList<String> id = new ArrayList<String>();
    ArrayList<String> name = new ArrayList<String>();
    ArrayList<String> image = new ArrayList<String>();
    ArrayList<String> url = new ArrayList<String>();
    /**
     * True for every row that opens a class, whether a header row or a pink class row that carries
     * item data; false for plain item rows.
     */
    ArrayList<Boolean> status = new ArrayList<Boolean>();
    ListView listview;
    View view;
    /**
     * Set up in onCreateView before the adapter can draw any row.
     */
    DisplayImageOptions options;
    ImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The rows start empty each time the view is made, as the tab may be attached again.
        id = new ArrayList<String>();
        name = new ArrayList<String>();
        image = new ArrayList<String>();
        url = new ArrayList<String>();
        status = new ArrayList<Boolean>();
        view = inflater.inflate(R.layout.productlist, container, false);
        listview = (ListView)view.findViewById(R.id.listview);
        Button more = (Button)view.findViewById(R.id.more);
        more.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The more button adds a MoreProducts fragment over the tab content;
                // addToBackStack lets the back key return to this list.
                Fragment fragment = new MoreProducts();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.realtabcontent, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        imageLoader = ImageLoader.getInstance();
        // Loading, an empty uri and a failed load all show class_icon; images are cached both in
        // memory and on disc.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.class_icon)
                .showImageForEmptyUri(R.drawable.class_icon)
                .showImageOnFail(R.drawable.class_icon).cacheInMemory()
                .cacheOnDisc().build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getActivity()).defaultDisplayImageOptions(options).build();
        // The singleton loader is configured again on each creation of this view, with these
        // options as its defaults.
        imageLoader.init(config);
        // Indeterminate and not cancelable, with no title or message; only MyHandler dismisses it,
        // on message 1 or 2.
        progressDialog = ProgressDialog.show(getActivity(), null, null, true,false);
        // Created on the thread running onCreateView, so messages the worker sends are handled on
        // that thread, where views may be touched.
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
                // The path is fixed, so each download overwrites the previous copy and a run
                // without a network reuses the last one.
                String classDataPath = getActivity().getFilesDir().getAbsolutePath()
                        + "/get_all_class.txt";
                if (connected) {
                    // Crawler JSON file.
                    String response = getJSON.getData(URLSetting.productlist,
                            null);
                    // Storage JSON file to internalstorage.
                FileIO.writeFile(classDataPath, response);
                }

                // Read Json file and analyze JSON.
                try {
                    String jsonData = FileIO.readFile(classDataPath);
                    JSONObject data = new JSONObject(jsonData);
                    // Any success value other than "1" sends message 2, which leads to the no-data
                    // popup.
                    if (data.getString("success").equals("1")) {
                        String arr = data.getString("class");
                        JSONArray array = new JSONArray(arr);
                        // Holds the class of the last header row, so later records of that class
                        // are added as plain item rows under it.
                        String lastClassName = "";
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // Example: records A (pnum 1, item x), A (item y) and B (pnum 2, item
                            // z) give four rows: header A, item x, item y, then pink row B
                            // carrying z's id, image and url. The first record yields two rows,
                            // because the header branch falls through to the item row below.
                            if (!lastClassName.equals(obj.getString("class_name"))){
                                // With pnum other than "1", the record becomes a single pink class
                                // row carrying its own item data. lastClassName is not updated, so
                                // the next record of that class starts another class row.
                                status.add(true);
                                if (!obj.getString("pnum").equals("1")) {
                                    id.add(obj.getString("item_id"));
                                    name.add(obj.getString("class_name"));
                                    image.add(obj.getString("item_img"));
                                    url.add(obj.getString("url"));
                                    continue;
                                } else {
                                    id.add("");
                                    name.add(obj.getString("class_name"));
                                    image.add("");
                                    url.add("");
                                    lastClassName = obj.getString("class_name");
                                }
                            }
                            // Reached by each record of a class that already has a header, and by
                            // the record that just opened one, so each header is followed by that
                            // record's item.
                            status.add(false);
                            id.add(obj.getString("item_id"));
                            name.add(obj.getString("item_name"));
                            image.add(obj.getString("item_img"));
                            url.add(obj.getString("url"));
                        }
                        // Sent only after the loop ends, so the lists are complete before the
                        // handler attaches the adapter.
                        Message m = new Message();
                        m.what = 1;
                        handler.sendMessage(m);
                    } else {
                        Message m = new Message();
                        m.what = 2;
                        handler.sendMessage(m);
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing cache file or a missing JSON key, is reported
                    // as message 2; rows added before the failure stay in the lists, but the
                    // adapter is not attached.
                    Message m = new Message();
                    m.what = 2;
                    handler.sendMessage(m);
                }
            }
        }.start();
        // The adapter reaches the list only with message 1, once the thread has filled the lists.
        adapter = new MyAdapter(getActivity());
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
 
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Message 1 shows the parsed rows; message 2 closes the dialog and shows a popup about missing
     * data or the connection. Any other code is ignored.
     */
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
                PopUpButton.PopUp(getActivity(), "沒有資料，或是網路連線發生問題");
                break;
            }
        }
    }

    /**
     * Reads the fragment's lists directly; the count and item come from id, so all five lists must
     * stay the same length, which holds because each branch of the parse adds to all five.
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
            // Each call inflates a new row, so no listener or colour from another position can
            // carry over.
            View view = myInflater.inflate(R.layout.list, null);
            TextView text = (TextView) view.findViewById(R.id.textView1);
            text.setText(name.get(position));
            ImageView imageview = (ImageView) view.findViewById(R.id.qrcode);

            LinearLayout list = (LinearLayout) view.findViewById(R.id.list);
            // A class header row gets no image, a pink background and no click listener.
            if (id.get(position).equals("")){
                imageview.setVisibility(View.GONE);
                list.setBackgroundColor(getResources().getColor(
                        R.color.pink));
            } else {
                // A class row built from a record with pnum other than 1 is pink, but it still
                // loads an image and responds to taps like an item.
                if (status.get(position)){
                    list.setBackgroundColor(getResources().getColor(
                            R.color.pink));
                }
                // image holds a path relative to URLSetting.webClassImgURL; a failed load shows
                // class_icon.
                String imageUrl = URLSetting.webClassImgURL + image.get(position);
                imageLoader.displayImage(imageUrl, imageview,options, animateFirstListener);                
                list.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // A url that is null, empty or the text "null" counts as missing and opens
                        // WebList2 for this item instead of a browser.
                        if (url.get(position)!=null && !url.get(position).equals("") && !url.get(position).equals("null")){
                            System.out.println (url.get(position));
                            String urls = "";
                            if (!url.get(position).startsWith("http://") && !url.get(position).startsWith("https://")){
                                urls = "http://" + url.get(position);
                            } else urls = url.get(position);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(urls));
                            getActivity().startActivity(i);
                        } else {
                            // WebList2 reads this id from its arguments under the key "id" and
                            // uses it both to request and to cache that item's products.
                            Fragment fragment = new WebList2();
                            Bundle bundle = new Bundle();
                            bundle.putString("id", id.get(position));
                            fragment.setArguments(bundle);
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            
                            fragmentTransaction.add(R.id.realtabcontent, fragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    }
                });
            }
            return view;
        }

        /**
         * One listener instance serves every row of this adapter.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    }
}
