/*
 * Shows a fixed list of ten rows, each with a label, a logo image and a link taken from three
 * parallel arrays by position. Tapping a row opens its link with a VIEW intent. Nothing is loaded
 * at run time, so the adapter is attached as soon as the view is made.
 */
package tw.com.belranor.mommyjob;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class keywordlistview extends Fragment {
    MyAdapter adapter;
    ListView listview;
    /**
     * keyword_name, resIds and keyword_url are indexed together by row position and must keep the
     * same length, ten each; getCount uses keyword_name, so a shorter resIds or keyword_url would
     * throw when that row is drawn or tapped.
     */
    String keyword_name[] = { "晨光高雄網頁設計", "晨光網頁設計", "88網頁設計", "高雄網頁設計","星河APP設計",
                              "晨光高雄網頁設計", "晨光網頁設計", "88網頁設計", "高雄網頁設計","星河APP設計"};
    // 把圖array化
    int[] resIds = { R.drawable.google, R.drawable.google, R.drawable.google, R.drawable.google, R.drawable.google,
                     R.drawable.yahoo, R.drawable.yahoo, R.drawable.yahoo, R.drawable.yahoo, R.drawable.yahoo,};
    /**
     * The second five links repeat the first five in the same order, as the labels do, so row 6
     * opens the same link as row 1; only the logo differs between the two halves.
     */
    String keyword_url[] = { "http://goo.gl/QCauOZ",   "http://goo.gl/Hjbjsz",  "http://goo.gl/889zPN", "http://goo.gl/x1X1Kk","http://goo.gl/cYk11Z",
                             "http://goo.gl/QCauOZ",   "http://goo.gl/Hjbjsz",  "http://goo.gl/889zPN", "http://goo.gl/x1X1Kk","http://goo.gl/cYk11Z",};

    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
 
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keyword, container, false);
        listview = (ListView)view.findViewById(R.id.listview);
        adapter = new MyAdapter(getActivity());
        listview.setAdapter(adapter);
        return view;
    }

    public class MyAdapter extends BaseAdapter {
        private LayoutInflater myInflater;

        public MyAdapter(Context c) {
            myInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return keyword_name.length;
        }

        @Override
        public Object getItem(int position) {
            return keyword_name[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a new imglist row and fills it from the arrays at this position.
            View view = myInflater.inflate(R.layout.imglist, null);
            TextView text = (TextView) view.findViewById(R.id.textView1);
            text.setText(keyword_name[position]);
            ImageView imgLogo = (ImageView) view.findViewById(R.id.imgLogo);

            // 將圖的array設到imageview中
            imgLogo.setImageResource(resIds[position]);

            LinearLayout list = (LinearLayout) view.findViewById(R.id.list);
            // position is final, so each row's listener keeps the index it was built for; the
            // intent is started through the fragment.
            list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // 新增一個Uri物件
                    Uri uri = Uri.parse(keyword_url[position]);
                    // 新增一個Intent物件，Action為ACTION_VIEW
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // 透過Intent物件呼叫startActivity方法
                    startActivity(intent);
                }
            });
            return view;
        }
    }


}
