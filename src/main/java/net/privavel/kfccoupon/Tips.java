/*
 * Builds a non-cancelable tips dialog once per instance, sized to the window, and shows, cancels
 * or releases it on demand. The constructor has the application refresh its window metrics and
 * then prepares the builder. Show therefore creates the dialog on the first call and shows that
 * same dialog again afterwards.
 */
package net.privavel.kfccoupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/*----------
 * Tips class
 */
public class Tips
{
/////////////////////////////////////////
// Parameter declare
/////////////////////////////////////////
    private static final String TAG = "===Tips===";
    private Activity mActivity;
    private Application mApp;

    private AlertDialog.Builder mBuilder;
    private LinearLayout mLayout;
    private AlertDialog mDialog;

/////////////////////////////////////////
// Class constructor
/////////////////////////////////////////
    public Tips(Activity act) {
        mActivity = act;
        mApp = (Application)mActivity.getApplication();
        // Called before createDialog, whose layout reads the window width and height from this
        // same application object.
        mApp.getWinMetrics(mActivity);

        createDialog();
    }

    public void setViewDimension(View view ,final int WIDTH, final int HEIGHT) {
        LinearLayout.LayoutParams param =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        // Fresh params are built, so this works on a view that has none yet, as a newly created
        // layout does.
        param.width = WIDTH;
        param.height = HEIGHT;
        view.setLayoutParams(param);
    }

    public LinearLayout getLayout(Activity act) {
        LinearLayout layout = new LinearLayout(mActivity);

        TextView tips = new TextView(mActivity);
        tips.setText(R.string.tips);
        tips.setPadding(10, 10, 10, 10);

        layout.addView(tips);

        int winHeightLt = mApp.getWinHeight();

        // For a window taller than 450, the tips height comes out as exactly 450. For example,
        // 1920-(1920-450)=450. A lower window gives the tips its full height.
        if (winHeightLt > 450) {
            winHeightLt -= 450;
        } else {
            winHeightLt = 0;
        }
        setViewDimension(layout
                ,mApp.getWinWidth()
                ,mApp.getWinHeight() - winHeightLt);

        return layout;
    }

    public void createDialog() {
        // Repeated calls keep the first builder and layout.
        if (mBuilder != null)
            return;

        mLayout = getLayout(mActivity);

        mBuilder = new AlertDialog.Builder(mActivity);
        mBuilder.setView(mLayout);
        mBuilder.setNegativeButton("OK", null);
        // Back presses and outside touches do not close it; the OK button, which has no listener,
        // only dismisses it.
        mBuilder.setCancelable(false);
    }
    public void show() {
        if (mDialog == null)
            mDialog = mBuilder.show();
        else
            mDialog.show();
    }
    public void cancel() {
        if (mDialog != null)
            mDialog.cancel();
    }

    /**
     * After release the builder is null, so show must not be called again on this instance.
     */
    public void release() {
        mActivity = null;
        mApp = null;
        mBuilder = null;
        if (mLayout != null)
            mLayout.removeAllViews();
        mLayout = null;
        if (mDialog != null)
            mDialog.cancel();
        mDialog = null;
    }
}
