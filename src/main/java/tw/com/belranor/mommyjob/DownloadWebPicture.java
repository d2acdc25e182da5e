package tw.com.belranor.mommyjob;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image and decodes it to a Bitmap, on the caller's (background) thread.
 */
public class DownloadWebPicture {

	/**
	 * Returns null when the image can't be fetched or decoded.
	 */
	public Bitmap getUrlPic(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			Log.e("DownloadWebPicture", "Error loading " + url + " " + e.toString());
			return null;
		}
	}
}
