/*
 * Checks the matrix that places the coupon sheet in its ImageView. In the running activity, the
 * zoom buttons, a one-finger drag and a two-finger pinch each change that matrix. On bare
 * ImageViewHelper objects, the starting matrix fits a wide bitmap or enlarges a small one, and
 * centres it. Each expectation is worked from the one before it.
 */
package net.privavel.kfccoupon;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: zoom and move the sheet; the fit and centring it starts from. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewHelperTest {
    private static void assertScaleAndTranslate(ImageView image, float scale, float x, float y) {
        assertScaleAndTranslate(image.getImageMatrix(), scale, x, y);
    }

    /**
     * Only the two scales and the two translations are compared, with 0.001 and 0.01 of slack for
     * float rounding; skew entries are not looked at.
     */
    private static void assertScaleAndTranslate(Matrix matrix, float scale, float x, float y) {
        float[] v = new float[9];
        matrix.getValues(v);
        assertEquals(scale, v[Matrix.MSCALE_X], 0.001f);
        assertEquals(scale, v[Matrix.MSCALE_Y], 0.001f);
        assertEquals(x, v[Matrix.MTRANS_X], 0.01f);
        assertEquals(y, v[Matrix.MTRANS_Y], 0.01f);
    }

    private static MotionEvent touch(int action, float... xy) {
        // Each (x, y) pair becomes one pointer whose id is its index; an odd trailing value is
        // dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; the trailing arguments give no meta or
        // button state and a precision of 1.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomButtonsDragAndPinchMoveTheSheet() throws Exception {
        KFCCouponActivity activity = Host.showSheet();
        ImageView image = activity.findViewById(R.id.image);
        // The 640x154 sheet fits the 320x470 window at 0.5, centred vertically.
        assertScaleAndTranslate(image, 0.5f, 0, 196.5f);

        activity.findViewById(R.id.zoom_in).performClick();
        // Zoom in multiplies by 1.2 about the view's origin, so the translation scales too: 0.5 ×
        // 1.2 = 0.6 and 196.5 × 1.2 = 235.8.
        assertScaleAndTranslate(image, 0.6f, 0, 235.8f);
        activity.findViewById(R.id.zoom_out).performClick();
        // Zoom out multiplies by 0.8, not 1/1.2, so in then out does not cancel: 0.6 × 0.8 = 0.48,
        // 235.8 × 0.8 = 188.64.
        assertScaleAndTranslate(image, 0.48f, 0, 188.64f);

        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 90));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 80));
        // The sheet moves by the whole way from the down point, (140 − 100, 80 − 100) = (40, −20),
        // and the scale stays.
        assertScaleAndTranslate(image, 0.48f, 40, 168.64f);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 140, 80));

        // Two fingers 100 px apart, then 150: scaled by 1.5 about their first midpoint (150, 100).
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // Pointer index 1 goes into the action's index bits, so this reports the second finger
        // landing.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 75, 100, 225, 100));
        // 0.48 × 1.5 = 0.72, and t' = 1.5·t − 0.5·(150, 100) gives (−15, 202.96); the fingers
        // spread evenly, so their midpoint stays (150, 100).
        assertScaleAndTranslate(image, 0.72f, 40 * 1.5f - 75, 168.64f * 1.5f - 50);
    }

    @Test
    public void fitsTheBitmapIntoTheScreenOrEnlargesASmallOneAndCentresIt() {
        Context context = RuntimeEnvironment.getApplication();
        DisplayMetrics dm = new DisplayMetrics();
        dm.widthPixels = 400;
        dm.heightPixels = 600;

        ImageViewHelper large = new ImageViewHelper(dm, new ImageView(context),
                Bitmap.createBitmap(1600, 400, Bitmap.Config.RGB_565), new ImageButton(context), new ImageButton(context));
        // Width limits it: 400 / 1600 = 0.25 gives 400x100, centred at (600 − 100) / 2 = 250.
        assertScaleAndTranslate(large.getMatrix(), 0.25f, 0, 250);

        ImageViewHelper small = new ImageViewHelper(dm, new ImageView(context),
                Bitmap.createBitmap(100, 60, Bitmap.Config.RGB_565), new ImageButton(context), new ImageButton(context));
        // It would fit at 4, yet 1.5 is expected: 150x90 centred at ((400 − 150) / 2, (600 − 90) /
        // 2).
        assertScaleAndTranslate(small.getMatrix(), 1.5f, 125, 255);
    }
}
