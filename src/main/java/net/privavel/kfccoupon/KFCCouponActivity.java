/*
 * Starts the coupon screen: it records the window metrics in the shared Application, then either
 * asks KFCCoupon to fetch the coupon data or, with no network, shows the stored sheet at once.
 * KFCCoupon reports back through IOnCallBackListener. setDownloadImageCount shows a progress
 * dialog with the image count, and OnCallBack at a pending count of "0" closes that dialog and
 * builds the zoomable image view through ImageViewHelper. The options menu opens the selector
 * screen or the tips and about dialogs, which are built on first use. onDestroy releases those
 * dialogs, the progress dialog and the image helper.
 */
package net.privavel.kfccoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * The launcher: downloads the coupons through KFCCoupon and shows the composed sheet.
 */
public class KFCCouponActivity extends Activity implements IOnCallBackListener {
	private static final String TAG = "===KFCCouponActivity===";
	private static final int MENU_ORDER = 1;
	private static final int MENU_TIPS = 2;
	private static final int MENU_ABOUT = 3;

	private Application mApp;
	private KFCCoupon mCoupon;
	/**
	 * Set only once a sheet has been shown; OnCallBack treats a non-null value as "already shown"
	 * and does not rebuild the view.
	 */
	private ImageViewHelper mImageViewHelper;
	/**
	 * Null whenever no dialog is open, so setDownloadImageCount builds a new one after
	 * hideProgressLoading has run.
	 */
	private ProgressDialog mProgressLoading;
	private Tips mTips;
	private AboutUs mAboutUs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (Application) getApplication();
		// KFCCoupon sizes the sheet from the window, so the metrics are read first.
		mApp.getWinMetrics(this);
		setContentView(R.layout.main);

		mCoupon = new KFCCoupon(this);
		mCoupon.setOnCallBackListener(this);
		if (mApp.isNetworkConnected(this)) {
			mCoupon.getCouponDataSetup();
		} else {
			// Without a network the sheet of the last download is shown, where there is one.
			Toast.makeText(this, R.string.can_not_connect_coupon_page, Toast.LENGTH_LONG).show();
			showCouponImage();
		}
	}

	public void setDownloadImageCount(int count) {
		// An open dialog is reused and only gets a new message, so repeated counts show a single
		// dialog.
		if (mProgressLoading == null) {
			mProgressLoading = new ProgressDialog(this);
		}
		mProgressLoading.setMessage("Downloading " + count + " coupons...");
		mProgressLoading.show();
	}

	public void hideProgressLoading() {
		if (mProgressLoading != null) {
			mProgressLoading.cancel();
			// Cleared after cancel, so a second call, such as the one in onDestroy after the
			// download ended, does nothing.
			mProgressLoading = null;
		}
	}

	private void showCouponImage() {
		Bitmap bmp = mCoupon.getCouponImage();
		// A null sheet, as on a first offline run, leaves the image empty and creates no zoom
		// helper, so a later "0" callback can still show the sheet.
		if (bmp == null)
			return;

		ImageView image = (ImageView) findViewById(R.id.image);
		image.setImageBitmap(bmp);
		mImageViewHelper = new ImageViewHelper(getResources().getDisplayMetrics(), image, bmp,
				(ImageButton) findViewById(R.id.zoom_in), (ImageButton) findViewById(R.id.zoom_out));
	}

	/**
	 * KFCCoupon reports how many downloads are still pending; at "0" the last image is in. Later
	 * reports of "0" keep the sheet as it is shown.
	 */
	@Override
	public void OnCallBack(String url) {
		if ("0".equals(url) && mImageViewHelper == null) {
			hideProgressLoading();
			showCouponImage();
		}
	}

	@Override
	public void OnError(String msg, String url) {
		// Each error is shown as a short toast with its message; the url argument is not used
		// here.
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ORDER, 0, R.string.order);
		menu.add(0, MENU_TIPS, 0, R.string.menu_tips);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ORDER:
			Intent intent = new Intent();
			intent.setClassName(this, SelectorActivity.class.getName());
			startActivity(intent);
			return true;
		case MENU_TIPS:
			// Tips and AboutUs are built on first use and then kept, so every later menu click
			// shows the same dialog.
			if (mTips == null)
				mTips = new Tips(this);
			mTips.show();
			return true;
		case MENU_ABOUT:
			if (mAboutUs == null)
				mAboutUs = new AboutUs(this);
			mAboutUs.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// An open progress dialog is cancelled here; each helper is released only if it was
		// created.
		hideProgressLoading();
		if (mTips != null)
			mTips.release();
		if (mAboutUs != null)
			mAboutUs.release();
		if (mImageViewHelper != null)
			mImageViewHelper.onPause();
	}
}
