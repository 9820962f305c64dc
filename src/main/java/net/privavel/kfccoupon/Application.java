/*
 * Holds state shared by the whole process. onCreate stores the single instance in a static field
 * for getInstance. It also keeps the last measured window size and one Bitmap that callers can
 * set, read, export as a PNG stream and recycle. Width and height stay 0 until some caller runs
 * getWinMetrics with an activity. The remaining methods are small helpers for full-screen windows,
 * network state, resource text and fixed storage paths.
 */
package net.privavel.kfccoupon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Application extends android.app.Application {
	private static final String TAG = "===Application===";
	
	private static final String PACKAGE_PATH = "/data/data/net.privavel.kfccoupon/";
	
	/**
	 * This is null until onCreate runs, and onDestroy sets it back to null.
	 */
	private static Application mApplication;
	
	private Bitmap mImage;
	
	private int mWinWidth;
	private int mWinHeight;
	
	public void debug(final String msg) {
		Log.v(TAG, msg);
	}
	
	@Override
	public void onCreate() {
		debug("Application onCreate");
		mApplication = this;
	}
	
	public static Application getInstance() {
		return mApplication;
	}
	
	/**
	 * android.app.Application has no onDestroy callback, so this runs only when code calls it
	 * directly.
	 */
	public void onDestroy() {
		this.releaseImage();
		mApplication = null;
	}
	
	public int getWinWidth() {
		return mWinWidth;
	}
	
	public int getWinHeight() {
		return mWinHeight;
	}
	
	/**
	 * Both fields are overwritten with the display's pixel size as seen by this activity's window
	 * manager, and every later getter call returns those values until the next measurement.
	 */
	public void getWinMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		mWinWidth = dm.widthPixels;
		mWinHeight = dm.heightPixels;
		
		debug("w = " + mWinWidth + " h = " + mWinHeight);
	}
	
	/**
	 * Android requires requestWindowFeature before the activity sets its content view, so this
	 * must run before setContentView.
	 */
	public void setFullWindow(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	}
	
	public String getImageDir() {
		return getPackagePath() + "files/";
	}
	
	/**
	 * Returns false for a null context or when there is no active network; otherwise it reports
	 * whether the active network is available.
	 */
	public boolean isNetworkConnected(Context context) {
		if(context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.
					getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if(info != null) {
				return info.isAvailable();
			}
		}
		return false;
	}
	
	public CharSequence getTexts(int id) {
		return getResources().getText(id);
	}
	
	public void setImage(Bitmap bitmap) {
		this.mImage = bitmap;
	}
	
	public Bitmap getImage() {
		return this.mImage;
	}
	
	/**
	 * The field is cleared and a collection requested only when the bitmap was still live; a
	 * bitmap that was already recycled stays referenced.
	 */
	public void releaseImage() {
		if(this.mImage != null) {
			if(!mImage.isRecycled()) {
				mImage.recycle();
				mImage = null;
				System.gc();
			}
		}
	}
	
	/**
	 * Encodes the whole bitmap to PNG in memory and wraps the bytes in a stream; PNG is lossless,
	 * so the quality value 100 does not matter. Returns null when there is no bitmap or it is
	 * recycled.
	 */
	public InputStream getImageOutputStream() {
		if(this.mImage != null) {
			if(! mImage.isRecycled()) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				mImage.compress(Bitmap.CompressFormat.PNG, 100, os);
				InputStream in = new ByteArrayInputStream(os.toByteArray());
				
				return in;
			}
		}
		
		return null;
	}
	
	public String getPackagePath() {
		return PACKAGE_PATH;
	}
}
