/*
 * Runs each of six audio screens through the same three checks. First, tracks are listed after the
 * screen's own playlist manager loads and expands. Second, tapping a track shows a progress dialog
 * and then dialog 2 with the track's tag fields. Third, a track whose file is missing brings up a
 * toast. Each run gets the screen class, its manager's static playlist setter and the tag fields
 * that screen shows. runNextService takes the next started manager intent, checks it belongs to
 * the screen and runs it, since the platform does not. The static playlist and the broadcast
 * manager are cleared around every test.
 */
package com.draderen.nickyjamdailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each of the six screens, started as the launcher starts it, through its own manager and classes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /** The five fields the tagged asset's tag holds, as dialog 2 shows them. */
    static final String[][] TAG_LINES = {
        {"artist", "Artist: Tag Artist"}, {"album", "Album: Tag Album"}, {"year", "Year: 2001"},
        {"genre", "Genre: Ambient"}, {"label", "Label: Tag Label"}};

    /**
     * Each run is named by its index and its tag field list.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{index}: {2}")
    public static List<Object[]> screens() {
        // Audio472461 is the only screen whose setter is setSharedPlaylist and whose dialog shows
        // the label. Each screen is Audio472457 or a subclass of it.
        return Arrays.asList(new Object[][] {
            {Audio471013.class, (Consumer<Playlist>) Audio471013_PlaylistManager::setCurrentPlaylist, "artist album year"},
            {Audio472452.class, (Consumer<Playlist>) Audio472452_PlaylistManager::setCurrentPlaylist, "artist album year"},
            {Audio472455.class, (Consumer<Playlist>) Audio472455_PlaylistManager::setCurrentPlaylist, "artist album genre"},
            {Audio472457.class, (Consumer<Playlist>) Audio472457_PlaylistManager::setCurrentPlaylist, "artist album year"},
            {Audio472459.class, (Consumer<Playlist>) Audio472459_PlaylistManager::setCurrentPlaylist, "artist album genre"},
            {Audio472461.class, (Consumer<Playlist>) Audio472461_PlaylistManager::setSharedPlaylist, "album genre label"},
        });
    }

    private final Class<? extends Audio472457> screen;
    private final Consumer<Playlist> setCurrentPlaylist;
    private final List<String> tagFields;

    public AudioScreenTest(Class<? extends Audio472457> screen, Consumer<Playlist> setCurrentPlaylist, String tagFields) {
        this.screen = screen;
        this.setCurrentPlaylist = setCurrentPlaylist;
        // Split on spaces, so "album genre label" gives three names, which are checked against the
        // TAG_LINES keys.
        this.tagFields = Arrays.asList(tagFields.split(" "));
    }

    @Before
    @After
    public void reset() {
        setCurrentPlaylist.accept(null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void listsTracksThroughExpandThenThroughLoadOfTheSavedFile() throws Exception {
        Audio472457 first = Robolectric.buildActivity(screen).setup().get();
        // With no playlist in memory or stored yet, LOAD is followed by EXPAND.
        assertTrue(runNextService().getAction().endsWith("action.LOAD"));
        assertTrue(runNextService().getAction().endsWith("action.EXPAND"));
        assertTracksListed(first);

        // Clearing the in-memory playlist makes the next screen start from LOAD, which now lists
        // the tracks from what the first run stored, without an EXPAND.
        setCurrentPlaylist.accept(null);
        Audio472457 next = Robolectric.buildActivity(screen).setup().get();
        assertTrue(runNextService().getAction().endsWith("action.LOAD"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTracksListed(next);
    }

    @Test
    public void tappingATrackShowsItsInfoInDialog2() throws Exception {
        Audio472457 activity = Robolectric.buildActivity(screen).setup().get();
        runNextService();
        runNextService();

        ShadowAlertDialog tagged = shadowOf(tapAndAwaitDialog2(activity, 0));
        assertEquals("Tagged track", tagged.getTitle().toString());
        String message = tagged.getMessage().toString();
        for (String[] line : TAG_LINES) {
            // Each tag line must appear exactly when this screen shows that field.
            assertEquals(line[1], tagFields.contains(line[0]), message.contains(line[1]));
        }

        ShadowAlertDialog plain = shadowOf(tapAndAwaitDialog2(activity, 1));
        assertEquals("Plain track", plain.getTitle().toString());
        for (String[] line : TAG_LINES) {
            // The plain track must show none of the tag values, checked by the part after the
            // first space, so "Year: 2001" is checked as 2001.
            assertFalse(line[1], plain.getMessage().toString().contains(line[1].substring(line[1].indexOf(' ') + 1)));
        }
    }

    @Test
    public void aTrackThatCannotBeReadShowsTheToast() throws Exception {
        // A set playlist makes the screen start no manager service. Its one track names a file
        // that does not exist.
        setCurrentPlaylist.accept(new Playlist.PlaylistExpander("id", "Missing").addTracks(
                new String[] {"missing.mp3"}, new String[] {"Missing track"}, new String[] {""}, new String[] {"audio/mpeg"}).build());
        Audio472457 activity = Robolectric.buildActivity(screen).setup().get();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(1, activity.getListAdapter().getCount());

        AlertDialog progress = tap(activity, 0);
        String unable = activity.getString(R.string.unable_to_get_track_info);
        // Waits up to about five seconds for the toast.
        for (int i = 0; i < 500 && !unable.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(unable, ShadowToast.getTextOfLatestToast());
        // Dialog 3 has been removed, and no other dialog followed the progress one.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(progress, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Runs the manager service the screen started last; it must be the screen's own manager. */
    private Intent runNextService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The intent must name the screen's own manager class.
        assertEquals(screen.getName() + "_PlaylistManager", intent.getComponent().getClassName());
        Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent)
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private static void assertTracksListed(Audio472457 activity) {
        ListAdapter adapter = activity.getListAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Tagged track", adapter.getItem(0));
        assertEquals("Plain track", adapter.getItem(1));
    }

    /** Taps a track and returns dialog 3, which shows at once. (Robolectric's removeDialog drops it without dismissing it.) */
    static AlertDialog tap(Audio472457 activity, int position) {
        ListView list = activity.getListView();
        // No view is passed, and the position doubles as the item id.
        list.performItemClick(null, position, position);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        return progress;
    }

    static AlertDialog tapAndAwaitDialog2(Audio472457 activity, int position) throws InterruptedException {
        AlertDialog progress = tap(activity, position);
        // Polls for about five seconds for a dialog other than the progress one. That dialog must
        // appear only after dialog 3 is removed.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != progress) {
                assertNull(shadowOf(activity).getDialogById(3));
                assertTrue(dialog.isShowing());
                return dialog;
            }
            Thread.sleep(10);
        }
        fail("dialog 2 not shown");
        return null;
    }
}
