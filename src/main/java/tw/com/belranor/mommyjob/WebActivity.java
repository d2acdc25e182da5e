/*
 * A fragment that shows a fixed title above a WebView, turns on JavaScript in it and loads the
 * page at URLSetting.webactivity each time its view is created. The WebView is torn down when the
 * fragment is destroyed.
 */
package tw.com.belranor.mommyjob;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends Fragment {
    /**
     * Assigned only in onCreateView and released in onDestroy.
     */
    WebView wb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fbactivity, container, false);
        TextView textView = (TextView) view.findViewById(R.id.textView1);
        textView.setText("晴空居家清潔");
        wb = (WebView) view.findViewById(R.id.web);
        wb.getSettings().setJavaScriptEnabled(true); // 設定支援java script

        wb.loadUrl(URLSetting.webactivity);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView's child views are cleared first, then destroy() frees the page it holds.
        wb.removeAllViews();
        wb.destroy();
    }

}
