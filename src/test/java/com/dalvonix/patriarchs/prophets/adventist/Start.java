/*
 * Opens the launcher activity and waits until its list adapter has at least one row. It then lays
 * the list out at 1080 by 1920 so the rows exist as child views. Finally it prints the toolbar
 * title followed by the title and status of each laid-out row. It asserts nothing, so only the
 * printed output shows the result.
 */
package com.dalvonix.patriarchs.prophets.adventist;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: opens the launcher screen as on a first start and prints what it shows.
 * Run it with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host host = new Host();
        ActivityController<Podcast23073> controller = Robolectric.buildActivity(Podcast23073.class).setup();
        Podcast23073 screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The return value is ignored, so if the wait gives up, whatever rows exist are still laid
        // out and printed.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Without measure and layout, the RecyclerView has no child views to read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        System.out.println(screen.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_text);
            TextView status = list.getChildAt(i).findViewById(R.id.status_text);
            System.out.println("  " + title.getText() + "  " + status.getText());
        }
    }
}
