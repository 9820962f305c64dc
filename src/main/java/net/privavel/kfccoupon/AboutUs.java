package net.privavel.kfccoupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutUs {
	private static final String TAG = "===AboutUS===";
	private static final String COPYRIGHT = "\n\u00a92013 Example Labs. All rights reserved.";
	private static final String EMAIL = "Email : service@examplelabs.example";
	private static final String WEB = "Web : Http://www.examplelabs.example";
	private static final String AUTHOR = "\nAuthor : sample-dev";
	private static final String YEAR = "2013";
	
	private Activity mActivity;
	private Application mApp;
	private AlertDialog.Builder mBuilder;
	private AlertDialog mDialog;
	private LinearLayout mLayout;
	
	private void debug(final String msg) {
		Log.v(TAG, msg); 
	}
	
	/**
	 * The activity's application must be this package's Application subclass, or the cast throws
	 * ClassCastException.
	 */
	public AboutUs(Activity activity) {
		mActivity = activity;
		mApp = (Application) mActivity.getApplication();
		mApp.getWinMetrics(mActivity);
		
		this.createDialog();
	}
	
	/**
	 * The WRAP_CONTENT values are overwritten at once, so the view gets exactly the given pixel
	 * width and height and loses any layout params it had before.
	 */
	public void setViewDimension(View view, int width, int height) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.width = width;
		params.height = height;
		
		view.setLayoutParams(params);
	}
	
	/**
	 * The text views are looked up under base_layout, so that view must contain them all, but the
	 * returned view is the inflated root that holds it.
	 */
	public LinearLayout getLayout(Activity activity) {
		LayoutInflater layoutInflater = LayoutInflater.from(activity.getBaseContext());
		
		LinearLayout tmp = (LinearLayout) layoutInflater.inflate(R.layout.about, null);
		LinearLayout base_layout = (LinearLayout) tmp.findViewById(R.id.base_layout); 
		LinearLayout layout = (LinearLayout) base_layout.findViewById(R.id.layout);
		TextView txt1 = (TextView) base_layout.findViewById(R.id.txt1);
		TextView txt2 = (TextView) base_layout.findViewById(R.id.txt2);
		TextView txt3 = (TextView) base_layout.findViewById(R.id.txt3);
		TextView txt4 = (TextView) base_layout.findViewById(R.id.txt4);
		TextView txt5 = (TextView) base_layout.findViewById(R.id.txt5);
		
		txt1.setText(R.string.app_name);
		txt2.setText(AUTHOR);
		txt3.setText(WEB);
		txt4.setText(EMAIL);
		txt5.setText(COPYRIGHT);
		
		// Each call scans the line's text and turns web addresses and email addresses into
		// clickable spans.
		Linkify.addLinks(txt3, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		Linkify.addLinks(txt4, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		
		return tmp;
	}
	
	public void createDialog() {
		
		// Repeated calls return here, so the layout is inflated and attached to one builder only.
		if(mBuilder != null) return ;
		
		mLayout = this.getLayout(mActivity);
		
		mBuilder = new AlertDialog.Builder(mActivity);
		mBuilder.setView(mLayout);
	}
	
	public void show() {
		// Only the first call builds a dialog from the builder; later calls reshow that instance,
		// so the layout is never attached to a second dialog.
		if(mDialog == null) {
			mDialog = mBuilder.show();
		}
		else {
			mDialog.show();
		}
	}
	
	public void cancel() {
		if(mDialog != null) {
			mDialog.cancel();
		}
	}
	
	public void release() {
		mActivity = null;
		mApp = null;
		mBuilder = null;		
		// The layout's children are detached before the dialog is cancelled and the references are
		// cleared.
		if(mLayout != null) {
			mLayout.removeAllViews();
		}
		mLayout = null;
		if(mDialog != null) {
			mDialog.cancel();
		}
		mDialog = null;
	}
}
