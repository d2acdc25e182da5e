package tw.com.belranor.mommyjob;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The backend's web site, opened from the services list's "more" button.
 */
public class MoreProducts extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.moreproduct, container, false);
		WebView web = (WebView) view.findViewById(R.id.web);
		web.loadUrl(URLSetting.moreproduct);
		return view;
	}
}
