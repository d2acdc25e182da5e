/*
 * Shows a fixed header caption and loads the page at URLSetting.fbactivity into a WebView with
 * JavaScript enabled, then destroys that WebView when the fragment is destroyed.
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
public class FBActivity extends Fragment {
	WebView wb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fbactivity, container, false);
		TextView hint = (TextView) view.findViewById(R.id.textView1);
		hint.setText("範例公司");
		wb = (WebView) view.findViewById(R.id.web);
		wb.getSettings().setJavaScriptEnabled(true);
		wb.loadUrl(URLSetting.fbactivity);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The WebView is emptied and destroyed here because it was created in onCreateView. It is
		// released with the fragment, not with its view.
		wb.removeAllViews();
		wb.destroy();
	}

}
