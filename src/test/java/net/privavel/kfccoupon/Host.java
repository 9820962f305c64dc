package net.privavel.kfccoupon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import couponsite.CouponSite;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** What the tests share: the app's folder, the coupon site and waiting on the main looper. */
class Host {
    static final String FILES = "/data/data/net.privavel.kfccoupon/files/";

    /** Creates the app's folder, as Android does at install, and serves the site folder. */
    static void serve(Path folder) throws Exception {
        new File("/data/data/net.privavel.kfccoupon/").mkdirs();
        CouponSite.serve(folder);
    }

    /** A site folder of the given "host/path", text pairs. */
    static Path site(String... pathsAndTexts) throws Exception {
        Path folder = Files.createTempDirectory("site");
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            Path file = folder.resolve(pathsAndTexts[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, pathsAndTexts[i + 1].getBytes("UTF-8"));
        }
        return folder;
    }

    /** Idles the main looper until the condition holds, for 30 s at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Picks the options menu item with that title, as the user does. */
    static void clickMenu(Activity activity, int titleId) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(activity.getString(titleId)))
                activity.onOptionsItemSelected(menu.getItem(i));
        }
    }

    /** Starts the launcher on the sample site and waits until the coupon sheet shows. */
    static KFCCouponActivity showSheet() throws Exception {
        serve(CouponSite.SAMPLE);
        KFCCouponActivity activity = Robolectric.buildActivity(KFCCouponActivity.class).setup().get();
        ImageView image = activity.findViewById(R.id.image);
        idleUntil(() -> image.getDrawable() != null);
        return activity;
    }
}
