/*
 * Shows the same about page as a full-screen-sized activity instead of a dialog. Each onResume
 * refreshes the window metrics through the shared Application, inflates a fresh about layout,
 * fills and linkifies its text, and sizes the inner layout from the window height before setting
 * the result as the content view. It also posts a handler message after 200 ms. The handler then
 * re-posts itself every 1000 ms until onPause removes the pending message.
 */
package net.privavel.kfccoupon;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutUsActivity extends Activity {
	private static final String TAG = "===AboutUsActivity===";
	private static final String WEB = "Web : Http://www.examplelabs.example";
	private static final String COPYRIGHT = "\n\u00a92013 Example Labs. All rights reserved.";
	private static final String EMAIL = "Email : service@examplelabs.example";
	private static final String AUTHOR = "\nAuthor : sample-dev";
	private static final String YEAR = "2013";
	private static final int SHOW_ADVIEW = 1;	
	public static final int ADVIEW_ID = 1000;
	
	private Application mApp;
	private LinearLayout mLayout;
	
	public void debug(String msg) {
		Log.v(TAG, msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}


	/**
	 * The view is rebuilt on every resume rather than once in onCreate, so its size comes from the
	 * metrics measured at that moment.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		mApp = (Application) this.getApplication();
		mApp.getWinMetrics(this);
		
		updateView();
		
		// This starts the self-repeating handler cycle, which then runs once a second while the
		// activity is resumed.
		mHandler.sendEmptyMessageDelayed(SHOW_ADVIEW, 200);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Removing the pending message stops the repeating cycle while paused; otherwise the
		// handler would keep re-posting itself every second.
		mHandler.removeMessages(SHOW_ADVIEW);
	}

	/**
	 * On each message the handler only schedules the next one, one second later.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mHandler.sendEmptyMessageDelayed(SHOW_ADVIEW, 1000);
		}
	};
	
	/**
	 * GONE hides the three text views and also removes the space they would take in the layout.
	 */
	public void updateAdView(LinearLayout layout) {
		TextView txt6 = (TextView) layout.findViewById(R.id.txt6);
		TextView txt7 = (TextView) layout.findViewById(R.id.txt7);
		TextView txt8 = (TextView) layout.findViewById(R.id.txt8);
		
		txt6.setVisibility(TextView.GONE);
		txt7.setVisibility(TextView.GONE);
		txt8.setVisibility(TextView.GONE);
	}
	
	public void setViewDimension(View view, int width, int height) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.width = width;
		params.height = height;
		
		view.setLayoutParams(params);
	}
	
	public void updateView() {
		// Inflating anew on each call discards the previous layout, along with any changes made to
		// it.
		mLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.about, null);
		LinearLayout layout = (LinearLayout) mLayout.findViewById(R.id.layout);
		TextView txt1 = (TextView) mLayout.findViewById(R.id.txt1);
		TextView txt2 = (TextView) mLayout.findViewById(R.id.txt2);
		TextView txt3 = (TextView) mLayout.findViewById(R.id.txt3);
		TextView txt4 = (TextView) mLayout.findViewById(R.id.txt4);
		TextView txt5 = (TextView) mLayout.findViewById(R.id.txt5);
		
		txt1.setText(R.string.app_name);
		txt2.setText(AUTHOR);
		txt3.setText(WEB);
		txt4.setText(EMAIL);
		txt5.setText(COPYRIGHT);
		
		// Only web-address patterns are linked here, unlike the dialog version, which also passes
		// email addresses.
		Linkify.addLinks(txt3, Linkify.WEB_URLS);
		Linkify.addLinks(txt4, Linkify.WEB_URLS);
		
		// On windows taller than 450 px the layout height is held at 450. An 800 px window gives
		// height 350 and a layout 800 - 350 = 450 px tall; a lower window gives the layout its
		// full height.
		int height = mApp.getWinHeight();
		
		if(height > 450) {
			height -= 450;
		} else {
			height = 0;
		}
		
		// The width is always the full window width, and the height is the window height less the
		// excess worked out above.
		this.setViewDimension(layout, mApp.getWinWidth(), mApp.getWinHeight() - height);
		
		this.setContentView(mLayout);
	}
}
