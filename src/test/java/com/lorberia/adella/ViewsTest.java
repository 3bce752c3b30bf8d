/*
 * Robolectric tests check three things: that SlidingPanel reads its duration attribute or falls
 * back to 300, that ColumnGridLayoutManager sets its span count from the RecyclerView width under
 * tablet and phone screen qualifiers, and that SoundboardIntentReceiver is declared. attach builds
 * a 1500px-wide list and sets the manager either before or after the first layout pass, so both
 * orders are tested.
 */
package com.lorberia.adella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private static final String TABLET = "sw900dp-w1200dp-h900dp-mdpi";
    private static final String PHONE = "w360dp-h640dp-mdpi";

    /**
     * The duration field is private, so it is read by reflection; renaming it makes
     * getDeclaredField throw NoSuchFieldException.
     */
    private static int duration(SlidingPanel panel) throws Exception {
        Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }

    @Test
    public void slidingPanelReadsDurationOr300() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet withDuration = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "750").build();
        assertEquals(750, duration(new SlidingPanel(activity, withDuration)));
        // An empty attribute set gives no duration, so the fallback 300 applies.
        assertEquals(300, duration(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));
    }

    /** A RecyclerView 1500px wide in an activity; the manager is set before or after its first layout. */
    private static ColumnGridLayoutManager attach(boolean beforeLayout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        if (beforeLayout) recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1500, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        // Before the layout pass the span is still the constructor's 4, so any change seen later
        // comes from layout.
        if (beforeLayout) assertEquals(4, manager.getSpanCount());
        // Idling the main looper runs the pending measure and layout, which gives the view its
        // 1500px width.
        shadowOf(Looper.getMainLooper()).idle();
        if (!beforeLayout) {
            // Checks that the width is known before the manager is attached late.
            assertEquals(1500, recyclerView.getWidth());
            recyclerView.setLayoutManager(manager);
        }
        return manager;
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletPicksSpanNearestScreenColumn() {
        // Screen 1200 / 4 = 300 per column; 1500 / 5 = 300 fits best.
        assertEquals(5, attach(false).getSpanCount());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRecomputesAfterFirstLayout() {
        // Gets the same 5 as the attach-after path, so the span is recomputed once the width is
        // known.
        assertEquals(5, attach(true).getSpanCount());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneKeepsDefaultSpan() {
        assertEquals(4, attach(false).getSpanCount());
        assertEquals(4, attach(true).getSpanCount());
    }

    @Test
    public void intentReceiverIsRegistered() throws Exception {
        ComponentName receiver = new ComponentName(RuntimeEnvironment.getApplication(), SoundboardIntentReceiver.class);
        // getReceiverInfo throws NameNotFoundException for an undeclared receiver, so the test
        // then fails by exception.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().getReceiverInfo(receiver, 0));
    }
}
