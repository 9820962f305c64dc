/*
 * End-to-end Robolectric tests of the coupon sheet. Host serves a local coupon site and starts
 * KFCCouponActivity, and the tests read the stored file and limit-time lists, the saved image
 * files and the bitmap shown in the activity's ImageView. They cover a full download, an offline
 * start that reuses the last sheet, and a page that cannot be reached. They also cover a site
 * whose tag file overrides the page, the markers and the image base, while the extras list pairs
 * images with limit times by position.
 */
package net.privavel.kfccoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import couponsite.CouponSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the coupon sheet, downloaded from the coupon site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CouponSheetTest {
    /**
     * Returns the bitmap shown in the activity's image view, or null when none was set, as happens
     * when no sheet could be built.
     */
    private static Bitmap sheetOf(KFCCouponActivity activity) {
        ImageView image = activity.findViewById(R.id.image);
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void sheetShowsEveryCouponWithItsOwnLimitTime() throws Exception {
        KFCCouponActivity activity = Host.showSheet();

        List<String> files = Util.loadDownloadFiles(activity);
        assertEquals(Arrays.asList("2026-winter-bucket-A101.jpg", "2026-winter-burger-A102.jpg",
                "2026-winter-chicken-A103.jpg", "extra-E201.jpg", "extra-E202.jpg"), files);
        assertEquals(Arrays.asList("2026/12/31", "2027/01/10", "2027/02/01", "2027/01/15", "2027/02/28"),
                Util.loadLimitTimes(activity));
        // Each stored name must have a non-empty file in the image directory, named as the stored
        // name plus ".jpg".
        for (String file : files)
            assertTrue(file, new File(Host.FILES + file + ".jpg").length() > 0);
        // Twice the 320 px window wide, one row of five cells under the 50 px title band.
        assertEquals(640, sheetOf(activity).getWidth());
        assertEquals(104 + 50, sheetOf(activity).getHeight());

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog reported five coupons and was closed once the last one arrived.
        assertEquals("Downloading 5 coupons...", shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
    }

    @Test
    public void withoutNetworkShowsToastAndTheLastSheet() throws Exception {
        Host.showSheet();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed only after a first download, so a stored sheet exists for the
        // offline start to show.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        KFCCouponActivity offline = Robolectric.buildActivity(KFCCouponActivity.class).setup().get();

        assertEquals(offline.getString(R.string.can_not_connect_coupon_page), ShadowToast.getTextOfLatestToast());
        assertEquals(640, sheetOf(offline).getWidth());
    }

    @Test
    public void unreachablePageShowsToastAndNoSheet() throws Exception {
        // Host.site gets no path and content pairs here, so the activity's requests find none of
        // the site's files.
        Host.serve(Host.site());
        KFCCouponActivity activity = Robolectric.buildActivity(KFCCouponActivity.class).setup().get();

        // Waits for a toast to appear before checking its text and confirming that no image was
        // shown.
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.can_not_connect_coupon_page), ShadowToast.getTextOfLatestToast());
        assertNull(sheetOf(activity));
    }

    @Test
    public void setupOverridesPageAndMarkersAndExtrasPairByIndex() throws Exception {
        byte[] jpeg = Files.readAllBytes(CouponSite.SAMPLE.resolve("coupon-raw.example/kfc/main/imgs/extra-E201.jpg"));
        String filler = "<p>" + "-".repeat(100) + "</p>";
        // The markers are written with full-width brackets and &quot;, and the expected lists
        // below show they match the page's <li>, src=" and <em> text.
        Path site = Host.site(
            "coupon-data.example/kfc/blob/main/kfccoupontag.txt", "＜COUPON_DATA＞"
                + "＜COUPON_PAGE＞http://www.kfcclub.com.tw/list.html＜/COUPON_PAGE＞"
                + "＜COUPON_IMAGE_URL＞https://storage.googleapis.com/other/＜/COUPON_IMAGE_URL＞"
                + "＜COUPON_SPLIT＞＜li＞＜/COUPON_SPLIT＞＜IMAGE_START＞src=&quot;＜/IMAGE_START＞"
                + "＜COUPON_LIMIT_TIME_START＞＜em＞＜/COUPON_LIMIT_TIME_START＞"
                + "＜COUPON_LIMIT_TIME_END＞＜/em＞＜/COUPON_LIMIT_TIME_END＞"
                + "＜IMAGE_LENGTH＞30＜/IMAGE_LENGTH＞＜LIMIT_TIME_LENGTH＞40＜/LIMIT_TIME_LENGTH＞"
                + "＜/COUPON_DATA＞\n",
            "www.kfcclub.com.tw/list.html", "<ul><li><img src=\"c1.jpg\"><em>2027/03/01</em></li>"
                + "<li><img src=\"c2.jpg\"><em>2027/04/01-2027/04/30</em></li></ul>" + filler,
            // The second e1 is skipped together with its limit time, and L4 has no image.
            "coupon-data.example/kfc/blob/main/README.md", "＜COUPON_EXTRA＞\n"
                + "＜IMG＞e1.jpg＜/IMG＞＜LIMIT＞L1＜/LIMIT＞\n＜IMG＞e1.jpg＜/IMG＞＜LIMIT＞L2＜/LIMIT＞\n"
                + "＜IMG＞e2.jpg＜/IMG＞＜LIMIT＞L3＜/LIMIT＞\n＜LIMIT＞L4＜/LIMIT＞\n＜/COUPON_EXTRA＞\n");
        // The same sample JPEG is written for every image the sheet will fetch: under the new
        // image base for the page coupons, and under the raw path for the extras.
        for (String image : new String[] {"storage.googleapis.com/other/c1.jpg", "storage.googleapis.com/other/c2.jpg",
                "coupon-raw.example/kfc/main/imgs/e1.jpg", "coupon-raw.example/kfc/main/imgs/e2.jpg"}) {
            Files.createDirectories(site.resolve(image).getParent());
            Files.write(site.resolve(image), jpeg);
        }
        Host.serve(site);

        KFCCouponActivity activity = Robolectric.buildActivity(KFCCouponActivity.class).setup().get();
        Host.idleUntil(() -> sheetOf(activity) != null);

        // Page coupons come first, then the extras.
        assertEquals(Arrays.asList("c1.jpg", "c2.jpg", "e1.jpg", "e2.jpg"), Util.loadDownloadFiles(activity));
        // For a date range, the later date is kept as the limit time.
        assertEquals(Arrays.asList("2027/03/01", "2027/04/30", "L1", "L3"), Util.loadLimitTimes(activity));
        // Each image is stored under its own name plus ".jpg".
        assertTrue(new File(Host.FILES + "e2.jpg.jpg").exists());
    }
}
