package tw.com.belranor.mommyjob;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the product's spec, passed as the "goods_spec" argument.
 */
public class ProductOtherDetailActivity extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_product_other_detail, container, false);
		TextView showDetail = (TextView) view.findViewById(R.id.showDetail);
		showDetail.setText(getArguments().getString("goods_spec"));
		return view;
	}
}
