package tw.com.belranor.mommyjob;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The Gallery's adapter: one image view a bitmap, each of the set width and height.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Bitmap> images = new ArrayList<Bitmap>();
	private int width;
	private int height;

	public ImageAdapter(Context c) {
		context = c;
	}

	public void setImages(ArrayList<Bitmap> images) {
		this.images = images;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getCount() {
		return images.size();
	}

	public Object getItem(int position) {
		return images.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = new ImageView(context);
		imageView.setImageBitmap(images.get(position));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new Gallery.LayoutParams(width, height));
		return imageView;
	}
}
