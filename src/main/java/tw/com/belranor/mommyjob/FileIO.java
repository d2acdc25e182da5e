/*
 * Static helpers that write a string to a file, replacing its contents, and read a UTF-8 text file
 * back into one string.
 */
package tw.com.belranor.mommyjob;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class FileIO {
	public static void writeFile(String fileName, String str) {
		File file = new File(fileName);
		FileOutputStream osw = null;
		try {
			osw = new FileOutputStream(file);
			// The bytes come from the platform default charset, while readFile always decodes
			// UTF-8.
			byte buf[] = str.getBytes();
			osw.write(buf);
			osw.flush();
		} catch (Exception e) {
		} finally {
			try {
				// If opening the file failed, osw is still null; the empty catch also swallows the
				// failure from this close.
				osw.close();
			} catch (Exception e) {
			}
		}
	}

	public static String readFile(String fileName) throws IOException {
		File file = new File(fileName);
		BufferedReader reader = null;
		StringBuilder data = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), "utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String tempString = null;
		// readLine drops line terminators, so the lines "a" and "b" come back joined as "ab".
		while ((tempString = reader.readLine()) != null) {
			data.append(tempString);
		}
		reader.close();
		return data.toString();
	}
}
