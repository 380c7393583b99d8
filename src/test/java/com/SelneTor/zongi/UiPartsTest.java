/*
 * Checks how ColumnGridLayoutManager sets its span count from the RecyclerView's width and the
 * screen size. It also checks that CustomCheckboxPreference's bound title allows more than one
 * line. attach() lays the view out at a given width before giving it a ColumnGridLayoutManager
 * that suggests 2 columns, then adds it to the activity at a width of 1024. span() reads the count
 * back as a GridLayoutManager.
 */
package com.SelneTor.zongi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** C1 ColumnGridLayoutManager and C2 CustomCheckboxPreference. */
@RunWith(RobolectricTestRunner.class)
public class UiPartsTest {
    /** C1: a full-width view in landscape: 1024 px / 3 is nearest 768 px / 2; a view with no width gets it on layout. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-large")
    public void largeScreenPicksSpanCountFromViewWidth() {
        Activity activity = activity();
        // Laid out at 1024 px before the manager is attached, the view gets 3 columns at once.
        assertEquals(3, span(attach(activity, 1024)));
        RecyclerView unsized = attach(activity, 0);
        // At width 0 the suggested 2 stands. Idling the looper runs the layout that sets the width
        // to 1024 from its LayoutParams, and the count becomes 3.
        assertEquals(2, span(unsized));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(3, span(unsized));
    }

    /** C1: attached again at the same width, the span count stays. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-large")
    public void reattachedViewKeepsSpanCount() {
        Activity activity = activity();
        RecyclerView view = attach(activity, 1024);
        ((ViewGroup) view.getParent()).removeView(view);
        // Added again at the same 1024 px, the span count stays at 3.
        activity.addContentView(view, new ViewGroup.LayoutParams(1024, 100));
        assertEquals(3, span(view));
    }

    /** C1: a normal screen keeps the suggested span count. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-normal")
    public void normalScreenKeepsSuggestedSpanCount() {
        // On a normal-size screen the suggested 2 stands even at 1024 px.
        assertEquals(2, span(attach(activity(), 1024)));
    }

    /** C2: a bound CustomCheckboxPreference's title wraps. */
    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = activity();
        CustomCheckboxPreference pref = new CustomCheckboxPreference(activity);
        pref.setTitle("Download each track over Wi-Fi only");
        TextView title = pref.getView(null, new FrameLayout(activity)).findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static RecyclerView attach(Activity activity, int laidOutWidth) {
        RecyclerView view = new RecyclerView(activity);
        // Laying the view out before setLayoutManager gives it a width at the moment the manager
        // is attached.
        view.layout(0, 0, laidOutWidth, 100);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // The 1024 in these LayoutParams takes effect only at the next layout pass.
        activity.addContentView(view, new ViewGroup.LayoutParams(1024, 100));
        return view;
    }

    private static int span(RecyclerView view) {
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }
}
