/*
 * Opens a screen through AppHost, waits for its list to get items, then writes the screen title,
 * the visible rows and the now-playing title to standard output before saving the picture. Only
 * rows the list has laid out as child views are printed, not every item in its adapter.
 */
package com.minoto.TravisScott;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the screen named by -Dscreen (Audio599100 by default) under Robolectric, prints what it
 * shows and saves a picture of it as target/SCREEN.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio599100");
        AppHost host = new AppHost();
        // The property names a class in this package; an unknown name fails in Class.forName, and
        // a class that isn't an Activity fails later, since the cast is unchecked.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.minoto.TravisScott." + screen);
        Activity activity = host.launch(type, null).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Rows can only be read once the adapter is set and has at least one item.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        System.out.println("Screen: " + activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.row_title);
            TextView description = (TextView) list.getChildAt(i).findViewById(R.id.row_description);
            System.out.println("  " + (i + 1) + ". " + title.getText() + " - " + description.getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        String picture = "target/" + screen + ".png";
        AppHost.savePicture(activity, picture);
        System.out.println("Picture: " + picture);
    }
}
