/*
 * Static helpers for two stores. The first is HTTP GET through HttpURLConnection with five-second
 * connect and read timeouts. The second is the private "kfccoupon" SharedPreferences file. The
 * downloaded file names and their limit times are written together as two index-aligned lists,
 * each stored as a size entry plus one entry per index, and the order is kept as a single string.
 * A scaling helper wraps Bitmap.createScaledBitmap.
 */
package net.privavel.kfccoupon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads text, and keeps the downloaded coupon list and the order in the app's
 * SharedPreferences.
 */
public class Util {
	private static final String TAG = "===Util===";
	private static final String PREFERENCES = "kfccoupon";
	private static final String FILES = "files";
	private static final String LIMIT_TIMES = "limit_times";
	private static final String ORDER = "order";
	/**
	 * In milliseconds; used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 5000;

	/**
	 * Returns the body as UTF-8 text, or null for any answer but 200 and for any error.
	 */
	public static String requestGet(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != 200)
				return null;

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The body is collected in 2 KB chunks and decoded only once it is complete, so a
			// multibyte UTF-8 character split across two reads is not broken.
			byte[] buffer = new byte[1024 * 2];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "requestGet " + url + " : " + e);
			return null;
		} finally {
			// Because the disconnect is in finally, it also runs on the early return for a non-200
			// code.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Entry i of each list is stored under its own index, so both lists load back index-aligned. A
	 * null entry loads as "".
	 */
	public static void saveFileList(Context context, List<String> files, List<String> limitTimes) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		saveList(editor, FILES, files);
		saveList(editor, LIMIT_TIMES, limitTimes);
		// Both lists go into one commit, so a reader never sees a new file list paired with old
		// limit times.
		editor.commit();
	}

	private static void saveList(SharedPreferences.Editor editor, String key, List<String> list) {
		// Entries past the new size, left from a longer earlier list, stay stored but are never
		// read, because loading stops at the saved size.
		editor.putInt(key, list.size());
		for (int i = 0; i < list.size(); i++) {
			editor.putString(key + i, list.get(i));
		}
	}

	private static List<String> loadList(Context context, String key) {
		SharedPreferences preferences = getPreferences(context);
		List<String> list = new ArrayList<String>();
		// A key that was never saved gives size 0, so the method returns an empty list.
		int size = preferences.getInt(key, 0);
		for (int i = 0; i < size; i++) {
			list.add(preferences.getString(key + i, ""));
		}
		return list;
	}

	public static List<String> loadDownloadFiles(Context context) {
		return loadList(context, FILES);
	}

	public static List<String> loadLimitTimes(Context context) {
		return loadList(context, LIMIT_TIMES);
	}

	public static void saveOrder(Context context, String order) {
		getPreferences(context).edit().putString(ORDER, order).commit();
	}

	public static String getOrder(Context context) {
		return getPreferences(context).getString(ORDER, "");
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
