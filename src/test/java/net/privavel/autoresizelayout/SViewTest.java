/*
 * Robolectric tests for the grid elements SView and STextView and for how AutoResizeView draws
 * text. The tests call the touch handlers directly with coordinates and advance the main looper's
 * clock to cross the long-press delay. They read back the move offsets and the coordinates passed
 * to the listener, and check how STextView strips tags. They also draw a grid on a background
 * thread, so a hang fails the test within ten seconds instead of blocking the run.
 */
package net.privavel.autoresizelayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The touch rules of the grid's elements, the text tags of STextView and where the grid draws text. */
@RunWith(RobolectricTestRunner.class)
public class SViewTest {
    /**
     * Listener callbacks append here so each test can check their order.
     */
    private final List<String> mEvents = new ArrayList<String>();

    @Test
    public void clickFiresOnUpAndALongPressFiresInsteadOfIt() {
        SView view = new SView(10, 10);
        view.setOnClickListener(v -> mEvents.add("click"));
        view.setOnLongClickListener(v -> mEvents.add("long click"));

        view.onActionDown(1, 1);
        // Releasing after 700 ms counts as a click; holding for 800 ms lets the long press fire,
        // and the release that follows adds nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        view.onActionUp(1, 1);
        view.onActionDown(1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        view.onActionUp(1, 1);

        assertEquals(List.of("click", "long click"), mEvents);
    }

    @Test
    public void moveOffsetsAddUpOverDrags() {
        SView view = new SView(10, 10);
        view.setOnMoveListener((v, x1, y1, x2, y2) -> mEvents.add(x1 + "," + y1 + " to " + x2 + "," + y2));

        view.onActionDown(100, 100);
        view.onActionMove(130, 90);
        // A new down starts a fresh drag, but the offset keeps the earlier one: 30 + 10 = 40 in x
        // and -10 + 10 = 0 in y.
        view.onActionDown(0, 0);
        view.onActionMove(10, 10);

        assertEquals(40f, view.getMoveOffsetX(), 0);
        assertEquals(0f, view.getMoveOffsetY(), 0);
        assertEquals(List.of("100.0,100.0 to 130.0,90.0", "0.0,0.0 to 10.0,10.0"), mEvents);
    }

    @Test
    public void textTagsAreStrippedCaseInsensitivelyAndKeptInTheText() {
        STextView text = new STextView(100, 20);

        // Tags in either case, including one that starts with #, are removed from the plain text,
        // while getText keeps the raw string.
        text.setText("<B>Hi</b> <#FF000080>there<u>!</u>");

        assertEquals("Hi there!", text.getTextRemovedTags());
        assertEquals("<B>Hi</b> <#FF000080>there<u>!</u>", text.getText());
    }

    @Test
    public void textWithoutAnchorsIsCentredAndEmptyTextIsDrawnToo() throws Exception {
        AutoResizeView grid = new AutoResizeView(RuntimeEnvironment.getApplication(), 200, 100);
        STextView text = new STextView(100, 20);
        text.setText("Coupon");
        grid.addView(text);
        // The second view has no text, to check that drawing an empty text also finishes.
        grid.addView(new STextView(100, 20));
        grid.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));

        Thread draw = new Thread(() -> grid.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))));
        draw.setDaemon(true);
        draw.start();
        // The join waits up to ten seconds; if the draw is still running after that, the
        // assertFalse below fails.
        draw.join(10000);

        assertFalse(draw.isAlive());
        int[] region = text.getRegion();
        // Only the sum of region entries 1 and 3 is checked, to within 1 px of the grid's 100 px
        // height.
        assertEquals(100, region[1] + region[3], 1);
    }
}
