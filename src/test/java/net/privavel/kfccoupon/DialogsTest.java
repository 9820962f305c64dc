/*
 * Robolectric tests for the tips and about dialogs opened from the launcher's menu, and for the
 * separate about screen. Each test starts the launcher with no active network, so only its offline
 * path runs. It then opens menu items through Host.clickMenu and reads the dialog views from the
 * shadows. The checks cover which button closes the tips dialog, reuse of each dialog on a second
 * open, closing when the activity is destroyed, the texts and links in both about views, and the
 * about screen's size in portrait and landscape.
 */
package net.privavel.kfccoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3, 4 and 5: the tips dialog, the about dialog and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    private ActivityController<KFCCouponActivity> mController;

    @Before
    public void startWithoutNetwork() {
        // The dialogs need no coupons, so the launcher starts without downloading any.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mController = Robolectric.buildActivity(KFCCouponActivity.class).setup();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the URL of the first link span, or null when the text has no links.
     */
    private static String link(View root, int id) {
        TextView text = root.findViewById(id);
        return text.getUrls().length == 0 ? null : text.getUrls()[0].getURL();
    }

    @Test
    public void tipsDialogShowsTheTipsOnceBuiltAndOnlyOkClosesIt() {
        KFCCouponActivity activity = mController.get();
        Host.clickMenu(activity, R.string.menu_tips);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The tips text is the first child of the dialog's custom view.
        TextView tips = (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.tips), tips.getText().toString());

        // Back leaves the dialog open; after the negative button is clicked, idling the looper
        // lets the queued dismiss run before the check.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        Host.clickMenu(activity, R.string.menu_tips);
        // The second menu click shows the same dialog object again rather than building another.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialog.isShowing());
        // Destroying the activity must close a dialog that is still showing.
        mController.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aboutDialogShowsTheTextsWithWebAndEmailLinked() {
        KFCCouponActivity activity = mController.get();
        Host.clickMenu(activity, R.string.menu_about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View about = shadowOf(dialog).getView();

        assertTrue(dialog.isShowing());
        assertEquals("KFC Coupon", text(about, R.id.txt1));
        assertEquals("\nAuthor : sample-dev", text(about, R.id.txt2));
        assertEquals("\n\u00a92013 Example Labs. All rights reserved.", text(about, R.id.txt5));
        // The web and mail lines carry URL spans; only the span targets are compared, not the
        // shown text.
        assertEquals("http://www.examplelabs.example", link(about, R.id.txt3));
        assertEquals("mailto:service@examplelabs.example", link(about, R.id.txt4));

        // Cancelling does not drop the dialog: the next click shows the same one.
        dialog.cancel();
        Host.clickMenu(activity, R.string.menu_about);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        mController.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aboutScreenShowsTheTextsWithOnlyTheWebLineLinked() {
        AboutUsActivity screen = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        View content = screen.findViewById(android.R.id.content);

        assertEquals("KFC Coupon", text(content, R.id.txt1));
        assertEquals("Web : Http://www.examplelabs.example", text(content, R.id.txt3));
        assertEquals("http://www.examplelabs.example", link(content, R.id.txt3));
        // On the screen the mail line has no link, unlike in the dialog.
        assertEquals(null, link(content, R.id.txt4));
        // Sized from the 320x470 window: full width, 450 high.
        View layout = content.findViewById(R.id.layout);
        assertEquals(320, layout.getLayoutParams().width);
        assertEquals(450, layout.getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "land")
    public void windowLowerThan450GivesTheAboutScreenItsFullHeight() {
        View about = Robolectric.buildActivity(AboutUsActivity.class).setup().get().findViewById(R.id.layout);

        // The landscape window is 470 wide and 320 high; the width is the full 470 and, because
        // 320 is under 450, the height is the full 320.
        assertEquals(470, about.getLayoutParams().width);
        assertEquals(320, about.getLayoutParams().height);
    }
}
