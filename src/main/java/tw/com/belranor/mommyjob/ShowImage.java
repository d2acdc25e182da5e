package tw.com.belranor.mommyjob;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows the product image passed as the "img" bitmap argument at full size.
 */
public class ShowImage extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.showimage, container, false);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		img.setImageBitmap((Bitmap) getArguments().getParcelable("img"));
		return view;
	}
}
