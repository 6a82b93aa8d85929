/*
 * Drives onResultComplete on Audio472457 and the DataCallback reader with fixed inputs. A null
 * result or an unreadable tag must show the unable-to-get-track-info toast with no dialog, while
 * data without a tag opens a dialog built from the item. DataCallback runs on asset files, and its
 * listener records each status and result in arrival order.
 */
package com.draderen.nickyjamdailyoffical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;

import com.mpatric.mp3agic.ID3v2TagFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The branches of onResultComplete and DataCallback. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The artist is null, so the dialog draws only on title and path.
     */
    private final AudioItem item = new AudioItem("A track", "a.mp3", "About it", "audio/mpeg", null);

    @After
    public void reset() {
        // Clears static state an activity leaves behind, the manager's playlist and the broadcast
        // manager singleton, so the next test gets fresh ones.
        Audio472457_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void onResultCompleteShowsTheToastOrDialog2() {
        Audio472457 activity = Robolectric.buildActivity(Audio472457.class).setup().get();
        String unable = activity.getString(R.string.unable_to_get_track_info);

        activity.onResultComplete(item, null);
        assertEquals(unable, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Nor can a tag of a version mp3agic does not read.
        ShadowToast.reset();
        // The toast is reset first so the assertion sees a toast from this call and not the one
        // before.
        activity.onResultComplete(item, new DataResult(new byte[] {'I', 'D', '3', 5, 0, 0, 0, 0, 0, 0}));
        assertEquals(unable, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Data without a tag shows the item alone.
        activity.onResultComplete(item, new DataResult(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x10, (byte) 0xC4, 0, 0, 0, 0, 0, 0}));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's title is the item title and its message names the file path.
        assertEquals("A track", shadowOf(dialog).getTitle().toString());
        assertEquals("File: a.mp3", shadowOf(dialog).getMessage().toString());
        assertTrue(activity.trackDialogRequested);
    }

    @Test
    public void dataCallbackReadsTheHeaderAndAnyWholeTag() throws Exception {
        // Statuses and results share one list in arrival order: the missing file gives status -1
        // and a null result, then each readable file gives one result, four calls in all.
        List<Object> calls = new ArrayList<>();
        DataCallback.Listener listener = new DataCallback.Listener() {
            @Override
            public void onStatus(String detail, int state) {
                calls.add(state);
            }

            @Override
            public void onResult(DataResult result) {
                calls.add(result);
            }
        };
        android.content.res.AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

        new DataCallback(assets, "missing.mp3", listener).run();
        assertEquals(-1, calls.get(0));
        assertNull(calls.get(1));

        new DataCallback(assets, "track_plain.mp3", listener).run();
        // For a file without a tag the result is just the first ten bytes of the file.
        byte[] plain = ((DataResult) calls.get(2)).data;
        try (InputStream in = assets.open("track_plain.mp3")) {
            byte[] start = new byte[10];
            assertEquals(10, in.read(start));
            assertArrayEquals(start, plain);
        }

        new DataCallback(assets, "track_tagged.mp3", listener).run();
        byte[] tagged = ((DataResult) calls.get(3)).data;
        // For a tagged file the result parses as an ID3v2 tag, and being shorter than the file
        // shows the reader stops after the tag.
        assertEquals("Tag Label", ID3v2TagFactory.createTag(tagged).getPublisher());
        try (InputStream in = assets.open("track_tagged.mp3")) {
            assertTrue(tagged.length < in.available());
        }
        assertEquals(4, calls.size());
    }
}
