package net.privavel.kfccoupon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {
	/**
	 * Returns null when the file is missing or can not be decoded.
	 */
	public static Bitmap readImagePackagePath(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
