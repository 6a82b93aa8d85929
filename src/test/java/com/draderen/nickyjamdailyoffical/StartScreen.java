package com.draderen.nickyjamdailyoffical;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts one audio screen in its host, as the launcher does, runs the playlist
 * manager it starts, and prints the screen's title and the tracks it lists. The normal test run
 * leaves it out; the README shows how to run it (-Dscreen=Audio471013 picks another screen).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String screen = getClass().getPackage().getName() + "." + System.getProperty("screen", "Audio472457");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen);
        Audio472457 activity = Robolectric.buildActivity((Class<Audio472457>) Class.forName(screen), launch).setup().get();
        // The screen loads its playlist, or expands and saves it the first time, through its manager.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<IntentService> manager = (Class<IntentService>) Class.forName(started.getComponent().getClassName());
            Robolectric.buildIntentService(manager, started).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(activity.getTitle());
        ListAdapter tracks = activity.getListAdapter();
        for (int i = 0; tracks != null && i < tracks.getCount(); i++) {
            System.out.println("  " + tracks.getItem(i));
        }
    }
}
