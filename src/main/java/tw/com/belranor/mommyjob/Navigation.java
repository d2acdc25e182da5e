package tw.com.belranor.mommyjob;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * The company's address, and a button that opens it in the maps app.
 */
public class Navigation extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.navigation, container, false);
		TextView address = (TextView) view.findViewById(R.id.textView1);
		address.setText(Contact.COMPANY + "\n" + Contact.ADDRESS);

		Button map = (Button) view.findViewById(R.id.map);
		map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(Contact.ADDRESS));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
		return view;
	}
}
