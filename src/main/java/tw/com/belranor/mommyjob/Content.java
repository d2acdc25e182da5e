package tw.com.belranor.mommyjob;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * One product of a service item: its name and spec, and its page from the backend. The arguments
 * hold "id" (the goods id), "name" and "spec".
 */
public class Content extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.content, container, false);
		Bundle bundle = getArguments();
		((TextView) view.findViewById(R.id.name)).setText(bundle.getString("name"));
		((TextView) view.findViewById(R.id.text)).setText(bundle.getString("spec"));
		WebView web = (WebView) view.findViewById(R.id.web);
		web.loadUrl(URLSetting.productURL + bundle.getString("id"));
		return view;
	}
}
