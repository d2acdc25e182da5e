package tw.com.belranor.mommyjob;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Sends a request to the backend and parses its reply as one JSON object. GET puts the params in
 * the query, POST sends them as a UTF-8 form. A failed request or an unparsable reply gives an
 * empty JSONObject, so the callers' JSONException paths handle it.
 */
public class JSONParser {

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			String form = encode(params);
			HttpURLConnection conn;
			if (method.equals("POST")) {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			} else {
				conn = (HttpURLConnection) new URL(form.equals("") ? url : url + "?" + form).openConnection();
			}
			return new JSONObject(readBody(conn));
		} catch (Exception e) {
			Log.e("JSON Parser", "Error requesting " + url + " " + e.toString());
		}
		return new JSONObject();
	}

	/**
	 * A null value goes as an empty field.
	 */
	private static String encode(List<NameValuePair> params) throws Exception {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (NameValuePair p : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				String value = p.getValue() == null ? "" : p.getValue();
				form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		}
		return form.toString();
	}

	/**
	 * Reads the whole reply body as UTF-8; an error status throws.
	 */
	static String readBody(HttpURLConnection conn) throws Exception {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			body.write(buf, 0, n);
		}
		in.close();
		conn.disconnect();
		return body.toString("UTF-8");
	}
}
