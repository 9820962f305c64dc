package net.privavel.autoresizelayout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The touch rules of the grid's elements, and the text tags of STextView. */
@RunWith(RobolectricTestRunner.class)
public class SViewTest {
    private final List<String> mEvents = new ArrayList<String>();

    @Test
    public void clickFiresOnUpAndALongPressFiresInsteadOfIt() {
        SView view = new SView(10, 10);
        view.setOnClickListener(v -> mEvents.add("click"));
        view.setOnLongClickListener(v -> mEvents.add("long click"));

        view.onActionDown(1, 1);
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
        view.onActionDown(0, 0);
        view.onActionMove(10, 10);

        assertEquals(40f, view.getMoveOffsetX(), 0);
        assertEquals(0f, view.getMoveOffsetY(), 0);
        assertEquals(List.of("100.0,100.0 to 130.0,90.0", "0.0,0.0 to 10.0,10.0"), mEvents);
    }

    @Test
    public void textTagsAreStrippedCaseInsensitivelyAndKeptInTheText() {
        STextView text = new STextView(100, 20);

        text.setText("<B>Hi</b> <#FF000080>there<u>!</u>");

        assertEquals("Hi there!", text.getTextRemovedTags());
        assertEquals("<B>Hi</b> <#FF000080>there<u>!</u>", text.getText());
    }
}
