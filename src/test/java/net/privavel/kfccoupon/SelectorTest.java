/*
 * Drives the coupon selector that the sheet's order menu opens over the sample site, where the
 * grid holds five coupons. Grid child 2c is the tappable image of coupon c and child 2c+1 is its
 * STextView label. The helpers tap a coupon at the centre of its region, fill the two fields of
 * the dialog that opens, confirm it and read the label. The stored order is read through
 * Util.getOrder as "coupon,amount,price,sum" entries joined by '|'. One test swaps in an AdView
 * shadow that records the views asked for an ad.
 */
package net.privavel.kfccoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import net.privavel.autoresizelayout.AutoResizeView;
import net.privavel.autoresizelayout.STextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

/** Jobs 6 to 10: the coupon selector, reset, review, the order screen and the ads. */
@RunWith(RobolectricTestRunner.class)
public class SelectorTest {
    /** Downloads the sample coupons, then opens the selector from the sheet's menu. */
    private static ActivityController<SelectorActivity> openSelector() throws Exception {
        return openSelector(Host.showSheet());
    }

    private static ActivityController<SelectorActivity> openSelector(KFCCouponActivity sheet) {
        Host.clickMenu(sheet, R.string.order);
        // setup takes the selector through create, start and resume with the very intent the
        // sheet's menu started, so it gets whatever that intent carries.
        return Robolectric.buildActivity(SelectorActivity.class, shadowOf(sheet).getNextStartedActivity()).setup();
    }

    /** The grid once laid out and drawn, which places its coupons. */
    private static AutoResizeView grid(SelectorActivity selector) {
        // Idling first lets posted layout work run, so the grid has its size before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        AutoResizeView grid = selector.findViewById(R.id.gridview);
        // The draw goes to a throwaway bitmap of the grid's own size; only its effect on the
        // coupon views is wanted.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
        return grid;
    }

    private static STextView label(AutoResizeView grid, int coupon) {
        // Labels sit at the odd children, each right after its coupon's image.
        return (STextView) grid.getView(2 * coupon + 1);
    }

    private static void tap(AutoResizeView grid, float x, float y) {
        // Down and up at one point with zero times make a tap with no movement.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static AlertDialog tapCoupon(AutoResizeView grid, int coupon) {
        // The region is read as {left, top, right, bottom}, so the centre is ((r[0] + r[2]) / 2,
        // (r[1] + r[3]) / 2).
        int[] region = grid.getView(2 * coupon).getRegion();
        tap(grid, (region[0] + region[2]) / 2f, (region[1] + region[3]) / 2f);
        // The cast fails with ClassCastException if the tap opened no coupon dialog and the latest
        // dialog is another kind, such as the ProgressDialog the gap test sees.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<View> views(View view, Class<?> type, List<View> found) {
        // Walks depth first, each parent before its children, adding matches to the caller's list
        // and returning that same list.
        if (type.isInstance(view))
            found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /** Taps the coupon, enters amount and price in its dialog and presses OK. */
    private static AlertDialog order(AutoResizeView grid, int coupon, String amount, String price) {
        AlertDialog dialog = tapCoupon(grid, coupon);
        // In tree order, the first EditText found is taken as the amount and the second as the
        // price.
        List<View> fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<View>());
        ((EditText) fields.get(0)).setText(amount);
        ((EditText) fields.get(1)).setText(price);
        // Confirming goes through the dialog's negative button, and the label changes the tests
        // check follow from this press.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs any work the click posted before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void assertLabel(String text, int color, STextView label) {
        // Alpha is checked on its own: 0x88FFFFFF must give 0x88 (136) and Color.RED must give
        // 255.
        assertEquals(text, label.getText());
        assertEquals(color, label.getTextColor());
        assertEquals(Color.alpha(color), label.getAlpha());
    }

    @Test
    public void ordersACouponThroughItsDialogAndKeepsTheOrderOverPauseAndResume() throws Exception {
        ActivityController<SelectorActivity> controller = openSelector();
        AutoResizeView grid = grid(controller.get());
        for (int coupon = 0; coupon < 5; coupon++)
            assertLabel(" x 0", 0x88FFFFFF, label(grid, coupon));

        // Coupon 1 gets amount 3 at price 79. The same dialog also shows the coupon's picture and
        // its limit time.
        AlertDialog dialog = order(grid, 1, "3", "79");
        View content = dialog.getWindow().getDecorView();
        assertTrue(views(content, ImageView.class, new ArrayList<View>()).stream()
            .anyMatch(view -> ((ImageView) view).getDrawable() != null));
        assertTrue(views(content, TextView.class, new ArrayList<View>()).stream()
            .anyMatch(view -> ((TextView) view).getText().toString().equals("Limit time : 2027/01/10")));
        assertLabel(" x 3", Color.RED, label(grid, 1));

        controller.pause();
        // Pausing stores coupon 1, amount 3, price 79 and the sum 3 × 79 = 237.
        assertEquals("1,3,79,237", Util.getOrder(controller.get()));
        controller.resume();
        // After resume the grid is laid out and drawn again, and coupon 1's label is rebuilt from
        // the stored order.
        assertLabel(" x 3", Color.RED, label(grid(controller.get()), 1));
    }

    @Test
    public void dialogClearsTheCouponOnAnEmptyOrZeroField() throws Exception {
        ActivityController<SelectorActivity> controller = openSelector();
        AutoResizeView grid = grid(controller.get());

        order(grid, 0, "2", "50");
        order(grid, 2, "1", "30");
        // An empty amount clears coupon 0 although its price is given.
        order(grid, 0, "", "50");
        assertLabel(" x 0", 0x88FFFFFF, label(grid, 0));
        // A zero price clears coupon 2 as well.
        order(grid, 2, "1", "0");
        assertLabel(" x 0", 0x88FFFFFF, label(grid, 2));
        order(grid, 3, "4", "25");
        // A number beyond int range leaves the coupon as it was.
        order(grid, 3, "99999999999", "25");
        assertLabel(" x 4", Color.RED, label(grid, 3));

        controller.pause();
        // Only coupon 3 is left (4 × 25 = 100), and a single entry carries no '|'.
        assertEquals("3,4,25,100", Util.getOrder(controller.get()));
    }

    @Test
    public void orderStringLoadsBackAndStopsAtAnOutOfRangeCoupon() throws Exception {
        KFCCouponActivity sheet = Host.showSheet();
        // The saved text starts with '|' and lists coupons 1, 4, 9 and 0 in that order.
        Util.saveOrder(sheet, "|1,2,50,100|4,1,30,30|9,1,5,5|0,1,1,1");
        ActivityController<SelectorActivity> controller = openSelector(sheet);
        AutoResizeView grid = grid(controller.get());

        assertLabel(" x 2", Color.RED, label(grid, 1));
        assertLabel(" x 1", Color.RED, label(grid, 4));
        // Coupon 9 is out of range, so loading stops there and the 0,1,1,1 entry after it never
        // applies.
        assertLabel(" x 0", 0x88FFFFFF, label(grid, 0));
        controller.pause();
        // Saving writes the loaded entries back without the leading '|'.
        assertEquals("1,2,50,100|4,1,30,30", Util.getOrder(controller.get()));
    }

    @Test
    public void tapOutsideEveryCouponOpensNoDialog() throws Exception {
        AutoResizeView grid = grid(openSelector().get());
        int[] first = grid.getView(0).getRegion();
        int[] second = grid.getView(2).getRegion();

        // Halfway between the first coupon's right edge and the second's left edge, at the first's
        // mid-height, lies the gap between them.
        tap(grid, (first[2] + second[0]) / 2f, (first[1] + first[3]) / 2f);
        // The latest dialog is still a ProgressDialog, not a coupon's AlertDialog, so the gap tap
        // opened nothing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // One pixel inside the second coupon's bottom-left corner, at the edge of its region.
        tap(grid, second[0] + 1, second[3] - 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void resetClearsEveryCouponAndTheStoredOrder() throws Exception {
        ActivityController<SelectorActivity> controller = openSelector();
        AutoResizeView grid = grid(controller.get());
        order(grid, 0, "2", "50");
        order(grid, 3, "1", "30");

        // No pause follows the reset, so the labels on the same grid and the stored order must
        // both change at once.
        controller.get().findViewById(R.id.reset).performClick();

        for (int coupon = 0; coupon < 5; coupon++)
            assertLabel(" x 0", 0x88FFFFFF, label(grid, coupon));
        assertEquals("", Util.getOrder(controller.get()));
    }

    @Test
    public void reviewReturnsToTheCouponSheet() throws Exception {
        SelectorActivity selector = openSelector().get();

        selector.findViewById(R.id.review).performClick();

        // Review starts the coupon sheet activity and finishes the selector.
        assertEquals(KFCCouponActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
        assertTrue(selector.isFinishing());
    }

    @Test
    public void orderScreenShowsEachOrderedCouponAndTheTotalAndBackReturns() throws Exception {
        ActivityController<SelectorActivity> controller = openSelector();
        AutoResizeView grid = grid(controller.get());
        order(grid, 1, "3", "79");
        order(grid, 4, "2", "50");

        controller.get().findViewById(R.id.order).performClick();
        // The order button finishes the selector; the intent it started is the one the order
        // screen is built from.
        assertTrue(controller.get().isFinishing());
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // The selector is paused before the order screen is built, the same order of calls Android
        // runs when switching screens.
        controller.pause();
        OrderActivity screen = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();

        View content = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        // The walk starts at android.R.id.content, so TextViews outside the activity's own content
        // are not collected.
        for (View view : views(content.findViewById(android.R.id.content), TextView.class, new ArrayList<View>()))
            texts.add(((TextView) view).getText().toString());
        // One line per ordered coupon, in coupon order, then the total 237 + 100 = 337.
        assertEquals(List.of("Amount : 3   Price : 79   Sum : 237", "Amount : 2   Price : 50   Sum : 100",
            "Total : 337"), texts);
        // This walk covers the whole window, and every ImageView in it must show a picture.
        for (View image : views(content, ImageView.class, new ArrayList<View>()))
            assertNotNull(((ImageView) image).getDrawable());

        // Back is sent as a key down and up pair; the screen must then start the selector and
        // finish.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(SelectorActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Keeps the ad views that were asked for an ad. */
    @Implements(AdView.class)
    public static class LoadedAdViews extends ShadowViewGroup {
        /**
         * Static, so it keeps every AdView asked for an ad across activities in this class loader;
         * the test only looks for its own view.
         */
        static final List<AdView> LOADED = new ArrayList<AdView>();
        /**
         * Robolectric fills this with the AdView that this shadow belongs to.
         */
        @RealObject
        private AdView mAdView;

        /**
         * Replaces loadAd: the call only records the view.
         */
        @Implementation
        protected void loadAd(AdRequest request) {
            LOADED.add(mAdView);
        }
    }

    /**
     * The shadow applies to this test alone. Instrumenting the ads package lets Robolectric shadow
     * its AdView.
     */
    @Test
    @Config(shadows = LoadedAdViews.class, instrumentedPackages = "com.google.android.gms.ads")
    public void adViewIsLoadedAndShowsNoAd() throws Exception {
        ActivityController<SelectorActivity> controller = openSelector();
        // A pause and resume run before the checks, so the ad view goes through those lifecycle
        // calls too.
        controller.pause().resume();
        View ad = controller.get().findViewById(R.id.ad_view);

        assertTrue(ad instanceof AdView);
        assertTrue(LoadedAdViews.LOADED.contains(ad));
        // The view is present but takes no height, as no ad is shown.
        assertEquals(0, ad.getHeight());
        // The rest of the lifecycle runs as well, so the destroy path is exercised.
        controller.pause().stop().destroy();
    }
}
