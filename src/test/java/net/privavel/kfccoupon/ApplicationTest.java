/*
 * Robolectric tests for the app's Application subclass, taken from the runtime environment. They
 * check that it registers itself as the instance, and that it makes a created activity's window
 * full-screen with no title and records the window size. They also check that isNetworkConnected
 * follows the active network and returns false for a null context. Finally, they check that a held
 * bitmap comes back as a rewindable PNG stream until releaseImage recycles it.
 */
package net.privavel.kfccoupon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.view.Window;
import android.view.WindowManager;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: what the Application holds and does for the activities. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    private final Application mApp = (Application) RuntimeEnvironment.getApplication();

    @Test
    public void measuresTheWindowAndMakesItFullBeforeTheContentIsSet() {
        // The activity is only created, so its content is not yet set when the window is changed.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        mApp.setFullWindow(activity);
        mApp.getWinMetrics(activity);

        assertSame(mApp, Application.getInstance());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(320, mApp.getWinWidth());
        assertEquals(470, mApp.getWinHeight());
    }

    @Test
    public void networkIsConnectedOnlyWithAnActiveNetwork() {
        assertTrue(mApp.isNetworkConnected(mApp));
        assertFalse(mApp.isNetworkConnected(null));
        // Clearing the shadow's active network makes the same context report no connection.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(mApp.isNetworkConnected(mApp));
    }

    @Test
    public void heldImageStreamsAsPngUntilReleased() throws Exception {
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        mApp.setImage(image);

        InputStream png = mApp.getImageOutputStream();
        byte[] signature = new byte[4];
        // The first four bytes read are the PNG signature.
        png.read(signature);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, signature);
        // reset must rewind the stream to its start so the decode sees the whole 4x3 image.
        png.reset();
        assertEquals(4, BitmapFactory.decodeStream(png).getWidth());

        mApp.releaseImage();
        // Releasing recycles the bitmap and drops it; after that, no stream is produced.
        assertTrue(image.isRecycled());
        assertNull(mApp.getImage());
        assertNull(mApp.getImageOutputStream());
    }
}
