/*
 * Checks, under Robolectric, the span count that ColumnGridLayoutManager ends with after laying
 * out a 2560 px wide RecyclerView that was given three columns. On a tablet configuration the
 * count is expected to grow to six; on a phone configuration it is expected to stay at three.
 */
package com.bravorio.lagufirmanoffline;

import static com.bravorio.lagufirmanoffline.Host.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** Lays out a grid of three columns, 2560 px wide, and gives the span count it ends with. */
    private static int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        // The fixed 2560 px width is what the tablet test's arithmetic rests on.
        root.addView(recyclerView, new FrameLayout.LayoutParams(2560, 400));
        activity.setContentView(root);
        // Drains the main looper so the pending layout pass runs before the span count is read.
        idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void onATabletTheColumnsComeClosestToTheScreenWidthSplitIntoTheCount() {
        // 1280 px / 3 = 426 px a column; 2560 px / 6 = 426 px.
        assertEquals(6, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void onAPhoneTheCountStaysAsGiven() {
        // The narrow phone qualifier is expected to leave the count at three.
        assertEquals(3, spanCountAfterLayout());
    }
}
