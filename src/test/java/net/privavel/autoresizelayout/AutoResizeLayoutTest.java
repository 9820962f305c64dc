/*
 * Robolectric tests for AutoResizeLayout, built in code from an attribute set with a design width,
 * a design height and a scale type. The first test places a fixed-size text view with margins and
 * an edit field in a layout with a 160x100 design and shows it in a test activity. It then checks
 * that the size, the margins and the text width all double along with the layout. The second test
 * measures directly, once with scale type 0 following an exact width and once with 1 following an
 * exact height, and checks that the other side keeps the design aspect.
 */
package net.privavel.autoresizelayout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.privavel.autoresizelayout.widget.AutoResizeLayout;
import net.privavel.kfccoupon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 11: AutoResizeLayout scales its children from its design size to its measured size. */
@RunWith(RobolectricTestRunner.class)
public class AutoResizeLayoutTest {
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The attributes are passed as strings; "0" and "1" select the two scale types used by the
     * tests below.
     */
    private AutoResizeLayout layout(String width, String height, String scaleType) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.designWidth, width)
            .addAttribute(R.attr.designHeight, height)
            .addAttribute(R.attr.scaleType, scaleType)
            .build();
        return new AutoResizeLayout(mActivity, attrs);
    }

    @Test
    public void scalesChildSizesMarginsAndTextByTheMeasuredToDesignRatio() {
        AutoResizeLayout layout = layout("160", "100", "0");
        TextView text = new TextView(mActivity);
        text.setText("Coupon");
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(80, 20);
        params.leftMargin = 5;
        params.topMargin = 10;
        layout.addView(text, params);
        // Text width before scaling, used as the baseline for the doubled-width checks below.
        float textWidth = text.getPaint().measureText("Coupon");
        // An editable field holds its text as an Editable, not a String.
        EditText field = new EditText(mActivity);
        field.setText("Coupon");
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
        layout.addView(field);

        // The 320 px wide window is twice the design width.
        mActivity.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // Running the main looper lets the pending layout pass finish before the sizes are read.
        shadowOf(Looper.getMainLooper()).idle();

        // 320 over the design width of 160 gives a factor of 2. So the height is 100 x 2 = 200,
        // the 80x20 child becomes 160x40, and the margins 5 and 10 become 10 and 20.
        assertEquals(320, layout.getWidth());
        assertEquals(200, layout.getHeight());
        assertEquals(160, params.width);
        assertEquals(40, params.height);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        // The width is compared with a tolerance of a sixth of the original, to allow for rounding
        // in measured text; the edit field must scale the same way.
        assertEquals(2 * textWidth, text.getPaint().measureText("Coupon"), textWidth / 6);
        assertEquals(2 * textWidth, field.getPaint().measureText("Coupon"), textWidth / 6);
    }

    @Test
    public void measuresToTheDesignAspectByWidthOrByHeight() {
        AutoResizeLayout byWidth = layout("160", "100", "0");
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        // 480 / 160 = 3, so the height is 100 x 3 = 300 even though the AT_MOST limit is 100.
        assertEquals(480, byWidth.getMeasuredWidth());
        assertEquals(300, byWidth.getMeasuredHeight());

        AutoResizeLayout byHeight = layout("160", "100", "1");
        byHeight.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        // 250 / 100 = 2.5, so the width is 160 x 2.5 = 400, which fits under the AT_MOST limit of
        // 1000.
        assertEquals(400, byHeight.getMeasuredWidth());
        assertEquals(250, byHeight.getMeasuredHeight());
    }
}
