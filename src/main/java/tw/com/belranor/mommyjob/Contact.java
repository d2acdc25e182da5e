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
 * The company's contact details, with buttons to dial its number and to write to its support
 * address.
 */
public class Contact extends Fragment {

	static final String COMPANY = "範例公司";
	static final String PHONE = "07-1234567";
	static final String MAIL = "support@mail.example";
	static final String ADDRESS = "高雄市苓雅區範例路1號";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact, container, false);
		TextView details = (TextView) view.findViewById(R.id.textView1);
		details.setText(COMPANY + "\n電話: " + PHONE + "\n信箱: " + MAIL + "\n地址: " + ADDRESS);

		Button btnTel = (Button) view.findViewById(R.id.btnTel);
		btnTel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PHONE)));
			}
		});

		Button mail = (Button) view.findViewById(R.id.mail);
		mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.mailSupport(Contact.this, "範例工作室App-聯絡我們");
			}
		});
		return view;
	}
}
