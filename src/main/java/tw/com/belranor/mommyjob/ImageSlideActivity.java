/*
 * Fetches the images of one goods item and shows them as a large picture above a Gallery strip.
 * onCreateView starts LoadImages, which sends the goods id from the fragment arguments to the
 * server. It then downloads every listed image into pics on the background thread. onPostExecute
 * shows the first bitmap and sets the gallery adapter. After that, tapping a gallery item shows
 * its bitmap. pics is the one list shared by the download loop, the adapter and the click
 * listener, so its order defines gallery positions.
 */
package tw.com.belranor.mommyjob;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageSlideActivity extends Fragment {
	ImageView image;
	Gallery gallery;
	/**
	 * The background task fills this list; the UI reads it only after loading ends.
	 */
	ArrayList<Bitmap> pics;
	ArrayList<HashMap<String, String>> imageList;

	private ProgressDialog pDialog;

	ImageAdapter imageAdapter;

	// image entries returned by the server
	JSONArray images = null;
	JSONParser jParser = new JSONParser();
	View view;
	private DownloadWebPicture loadPic;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_image_slide, container, false);
		loadPic = new DownloadWebPicture();
		imageList = new ArrayList<HashMap<String, String>>();
		pics = new ArrayList<Bitmap>();
		// execute runs onPreExecute at once, but onPostExecute is queued on the main thread.
		// initView, which runs next, has therefore always assigned image and gallery before they
		// are used.
		new LoadImages().execute();
		initView();
		return view;
	}

	private void initView() {
		image = (ImageView) view.findViewById(R.id.image);
		gallery = (Gallery) view.findViewById(R.id.gallery);
		imageAdapter = new ImageAdapter(getActivity());
		imageAdapter.setHeight(100);
		imageAdapter.setWidth(200);
		gallery.setOnItemClickListener(galleryListener);
	}

	private AdapterView.OnItemClickListener galleryListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes pics directly, because the adapter was given this same list.
			image.setImageBitmap(pics.get(position));
			imageAdapter.setImages(pics);
			gallery.setAdapter(imageAdapter);
		}

	};

	/**
	 * Background Async Task to load the goods images by making HTTP Request
	 * */
	class LoadImages extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("取得圖片資料中");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting all images from url
		 * */
		protected String doInBackground(String... args) {
			Bundle bundle = getArguments();

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// This needs arguments that carry URLSetting.kGoodsId; without arguments, bundle is
			// null.
			params.add(new BasicNameValuePair(URLSetting.kGoodsId, bundle
					.getString(URLSetting.kGoodsId)));

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(
					URLSetting.kGetGoodImgURL, "GET", params);
			Log.d("All Products: ", json.toString());
			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(URLSetting.kSuccess);

				// Any success value other than 1 leaves pics empty, so nothing is shown.
				if (success == 1) {
					// Getting Array of images
					images = json.getJSONArray(URLSetting.kImages);

					// looping through all images
					for (int i = 0; i < images.length(); i++) {
						JSONObject c = images.getJSONObject(i);
						String img = c.getString(URLSetting.kImg_Name);
						// For an entry named x.jpg, the path is URLSetting.kGETGoodImg followed by
						// "/x.jpg".
						String imgPath = String.format("%s/%s",
								URLSetting.kGETGoodImg, img);
						Log.e("path", imgPath);
						// Each image is downloaded one after another in server order, so this
						// order sets the gallery positions.
						pics.add(loadPic.getUrlPic(imgPath));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String result) {
			// dismiss the dialog after getting all images
			pDialog.dismiss();
			image.post(new Runnable() {
				@Override
				public void run() {
					// When no image loaded, the picture and gallery stay blank and no adapter is
					// set.
					if (pics.isEmpty()) {
						return;
					}
					image.setImageBitmap(pics.get(0));
					imageAdapter.setImages(pics);
					gallery.setAdapter(imageAdapter);

				}
			});

		}
	}
}
