// The app's start in its host stand-in, Robolectric (Android itself is not run here): it creates
// the app's folder as Android does at install, serves the sample coupon site, starts the launcher
// activity of the manifest with the real Application, waits until the coupon sheet shows and
// prints what the screen shows. Run it with: mvn test-compile exec:exec@start
package couponsite;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.privavel.kfccoupon.R;
import net.privavel.kfccoupon.Util;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        new File("/data/data/net.privavel.kfccoupon/").mkdirs();
        CouponSite.serve(CouponSite.SAMPLE);

        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();

        ImageView sheet = activity.findViewById(R.id.image);
        long end = System.currentTimeMillis() + 60000;
        while (sheet.getDrawable() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("Screen of " + launcherClass.getName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        if (sheet.getDrawable() != null) {
            try (FileOutputStream out = new FileOutputStream("target/coupon-sheet.png")) {
                ((BitmapDrawable) sheet.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("The sheet as a picture: target/coupon-sheet.png");
        }
        List<String> files = Util.loadDownloadFiles(activity);
        List<String> limitTimes = Util.loadLimitTimes(activity);
        System.out.println("Coupons on the sheet, each with its limit time:");
        for (int i = 0; i < files.size(); i++)
            System.out.println("  " + files.get(i) + "  " + (i < limitTimes.size() ? limitTimes.get(i) : ""));
        assertNotNull("The coupon sheet did not show", sheet.getDrawable());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String line = indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight();
        if (view.getId() > 0 && view.getResources().getResourceEntryName(view.getId()) != null)
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView)
            line += " \"" + ((TextView) view).getText() + "\"";
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view).getDrawable();
            line += " showing an image of " + drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight();
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
