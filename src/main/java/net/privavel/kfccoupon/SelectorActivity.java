/*
 * Hosts the coupon selection screen: it inflates the selector layout, loads a banner ad into it,
 * and wires three buttons that either reset the stored order or leave for another screen. Each
 * resume inflates the layout again, so the SelectorLayout inside is rebuilt and reloads the saved
 * order. Each pause saves that order first and dismisses any loading dialog. The ad view is
 * recreated with every layout and follows the activity's resume, pause and destroy calls.
 */
package net.privavel.kfccoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/*----------
 * SelectorActivity class
 */
public class SelectorActivity extends Activity
{
    private static final String TAG = "===SelectorActivity===";
    /**
     * Ads are requested only while this is true; when it is false, the ad view is still looked up
     * and a request is still built.
     */
    private boolean RELEASE_MODE = true;

/////////////////////////////////////////
// Class constructor
/////////////////////////////////////////
    public SelectorActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selector);
        initAds();
    }

/////////////////////////////////////////
// Initialize
/////////////////////////////////////////
    private AdView mAdView;
    private void initAds() {
        // The completion callback is empty, so loading the ad below does not wait for
        // initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Looked up in whichever layout is current, so after updateView this refers to the new
        // layout's ad view.
        mAdView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice("A043B4A3C2F33704EA0D15D27150E4C7")
            .build();
        if (RELEASE_MODE)
            mAdView.loadAd(adRequest);
    }

/////////////////////////////////////////
// Handle screen
/////////////////////////////////////////
    @Override
    public void onResume() {
        super.onResume();
        updateView();

        enableAdView();
        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means the next resume, which inflates a fresh layout that reloads
        // from storage, finds the counts entered here.
        saveOrder();
        if (mAdView != null)
            mAdView.pause();

        // Dismisses the dialog shown by the review or order buttons once this activity leaves the
        // foreground.
        hideProgressLoading();
    }

    private void saveOrder() {
        SelectorLayout layout =
            (SelectorLayout)findViewById(R.id.baseLayout);
        layout.saveOrder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null)
            mAdView.destroy();
    }

    public void enableAdView() {
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout);
    }

    public void updateView() {
        setContentView(R.layout.selector);
        // The new layout holds a new ad view, which is loaded in place of the replaced one.
        if (mAdView != null)
            mAdView.destroy();
        initAds();
        Button review = (Button)findViewById(R.id.review);
        review.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showProgressLoading();

                Intent intent = new Intent();
                intent.setClassName(SelectorActivity.this, KFCCouponActivity.class.getName());
                startActivity(intent);
                // Both navigation buttons finish this activity after starting the next one, so it
                // is not kept to return to, and the pause that follows saves the order.
                finish();
            }
        });

        Button reset = (Button)findViewById(R.id.reset);
        reset.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                SelectorLayout layout =
                    (SelectorLayout)findViewById(R.id.baseLayout);
                // Clears every item's count and the stored order string, then redraws the grid.
                layout.resetOrder();
                layout.invalidate();
            }
        });

        Button next = (Button)findViewById(R.id.order);
        next.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showProgressLoading();

                Intent intent = new Intent();
                intent.setClassName(SelectorActivity.this, OrderActivity.class.getName());
                startActivity(intent);
                finish();
            }
        });
    }

    private ProgressDialog mProgressLoading;
    public void showProgressLoading() {
        // The dialog is created lazily and reused until hideProgressLoading drops it, so after a
        // hide the next show builds a new one.
        if (mProgressLoading == null) {
            mProgressLoading = new ProgressDialog(this);
        }
        mProgressLoading.setMessage("Waiting...");
        mProgressLoading.show();
    }
    public void hideProgressLoading() {
        if (mProgressLoading != null) {
            mProgressLoading.cancel();
            mProgressLoading = null;
        }
    }
}
