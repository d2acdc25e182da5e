package tw.com.belranor.mommyjob;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Fetches a URL with GET and returns its body as text, for the callers to cache and parse.
 */
public class getJSON {

	/**
	 * Returns "" when the request fails. Every caller passes null params.
	 */
	public static String getData(String url, List<NameValuePair> params) {
		try {
			return JSONParser.readBody((HttpURLConnection) new URL(url).openConnection());
		} catch (Exception e) {
			Log.e("getJSON", "Error requesting " + url + " " + e.toString());
			return "";
		}
	}
}
