/*
 * Runs the same six checks against six playlist manager services, one test instance per name from
 * managers(), by building each manager's intents with its own static factory methods and handling
 * them through a Robolectric IntentService controller. setUp picks the Manager bundle for the
 * name, clears its current playlist, and registers a local receiver that records each broadcast as
 * its action suffix plus its STATUS extra. run() clears that record, handles one intent, idles the
 * main looper so queued broadcasts arrive, and returns a copy. Tests then compare the recorded
 * events, the manager's current playlist and, through the status readers, its stored status.
 */
package com.draderen.nickyjamdailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Each playlist manager's jobs, through its intents as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Name of the playlist file in the app's private files directory that expand saves to and load
     * reads from.
     */
    private static final String FILE = "playlist.xml";
    /**
     * One day in milliseconds, 86,400,000; the long literal keeps products such as 2 * DAY in long
     * arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Public Playlist field names, read and set by reflection; the expand test seeds all eight,
     * but each manager copies only the four in its own copied list.
     */
    private static final String[] META = {"description", "genre", "author", "artwork", "info", "language", "version", "date"};

    /**
     * Shape of each createExpandIntent, whose seven arguments fit none of the java.util.function
     * types; the four ints are string-array resource ids for files, titles, descriptions and track
     * types, and save asks for the expanded playlist to be written.
     */
    interface ExpandIntent {
        Intent create(Context c, String file, int files, int titles, int descriptions, int types, boolean save);
    }

    /** One manager's statics, and the metadata its EXPAND copies. */
    static final class Manager {
        Class<? extends IntentService> cls;
        String prefix;
        BiFunction<Context, String, Intent> load;
        ExpandIntent expand;
        /**
         * Read and replace the manager's static playlist; the default branch binds
         * getSharedPlaylist and setSharedPlaylist instead of the current-playlist pair.
         */
        Supplier<Playlist> current;
        Consumer<Playlist> setCurrent;
        Function<ContextWrapper, PlaylistStatus> status;
        /**
         * The status test expects all three to answer true for a stored EXPANDING status for every
         * manager, whichever pair of loading and saving methods it binds.
         */
        Predicate<ContextWrapper> loading, saving, expanding;
        /**
         * The META fields this manager's EXPAND carries into the built playlist; the rest stay as
         * on a new Playlist.
         */
        List<String> copied;

        Manager(Class<? extends IntentService> cls, String prefix, BiFunction<Context, String, Intent> load, ExpandIntent expand,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding, String... copied) {
            this.cls = cls; this.prefix = prefix; this.load = load; this.expand = expand; this.current = current;
            this.setCurrent = setCurrent; this.status = status; this.loading = loading; this.saving = saving;
            // Arrays.asList gives a fixed-size list backed by the varargs array.
            this.expanding = expanding; this.copied = Arrays.asList(copied);
        }
    }

    /**
     * Each name becomes the label of its run, so a failure shows which manager broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each Object[] holds the single constructor argument, the manager's name.
        return Arrays.asList(new Object[][]{{"471013"}, {"472452"}, {"472455"}, {"472457"}, {"472459"}, {"472461"}});
    }

    private final String name;
    private Manager m;
    private Application app;
    /**
     * Filled by the receiver registered in setUp and cleared by run(), so it holds only the
     * broadcasts of the latest intent.
     */
    private final List<String> events = new ArrayList<>();

    public PlaylistManagersTest(String name) {
        this.name = name;
    }

    /**
     * Maps a name to its manager's class and method references; the default branch serves "472461"
     * and any other name.
     */
    private static Manager manager(String name) {
        switch (name) {
            case "471013": return new Manager(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(),
                    Audio471013_PlaylistManager::createLoadIntent, Audio471013_PlaylistManager::createExpandIntent,
                    Audio471013_PlaylistManager::getCurrentPlaylist, Audio471013_PlaylistManager::setCurrentPlaylist,
                    Audio471013_PlaylistManager::readStatus, Audio471013_PlaylistManager::isLoading,
                    Audio471013_PlaylistManager::isSaving, Audio471013_PlaylistManager::isExpanding,
                    "description", "genre", "artwork", "info");
            case "472452": return new Manager(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(),
                    Audio472452_PlaylistManager::createLoadIntent, Audio472452_PlaylistManager::createExpandIntent,
                    Audio472452_PlaylistManager::getCurrentPlaylist, Audio472452_PlaylistManager::setCurrentPlaylist,
                    Audio472452_PlaylistManager::readStatus, Audio472452_PlaylistManager::isLoading,
                    Audio472452_PlaylistManager::isSaving, Audio472452_PlaylistManager::isExpanding,
                    "author", "artwork", "genre", "language");
            case "472455": return new Manager(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
                    Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::createExpandIntent,
                    Audio472455_PlaylistManager::getCurrentPlaylist, Audio472455_PlaylistManager::setCurrentPlaylist,
                    Audio472455_PlaylistManager::readStatus, Audio472455_PlaylistManager::isLoading,
                    Audio472455_PlaylistManager::isSaving, Audio472455_PlaylistManager::isExpanding,
                    "description", "version", "author", "language");
            // This manager, like the default one, binds isLoadingOrExpanding and
            // isSavingOrExpanding as its loading and saving readers.
            case "472457": return new Manager(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
                    Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::createExpandIntent,
                    Audio472457_PlaylistManager::getCurrentPlaylist, Audio472457_PlaylistManager::setCurrentPlaylist,
                    Audio472457_PlaylistManager::readStatus, Audio472457_PlaylistManager::isLoadingOrExpanding,
                    Audio472457_PlaylistManager::isSavingOrExpanding, Audio472457_PlaylistManager::isExpanding,
                    "description", "genre", "author", "artwork");
            case "472459": return new Manager(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(),
                    Audio472459_PlaylistManager::createLoadIntent, Audio472459_PlaylistManager::createExpandIntent,
                    Audio472459_PlaylistManager::getCurrentPlaylist, Audio472459_PlaylistManager::setCurrentPlaylist,
                    Audio472459_PlaylistManager::readStatus, Audio472459_PlaylistManager::isLoading,
                    Audio472459_PlaylistManager::isSaving, Audio472459_PlaylistManager::isExpanding,
                    "description", "genre", "author", "artwork");
            default: return new Manager(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(),
                    Audio472461_PlaylistManager::createLoadIntent, Audio472461_PlaylistManager::createExpandIntent,
                    Audio472461_PlaylistManager::getSharedPlaylist, Audio472461_PlaylistManager::setSharedPlaylist,
                    Audio472461_PlaylistManager::readStatus, Audio472461_PlaylistManager::isLoadingOrExpanding,
                    Audio472461_PlaylistManager::isSavingOrExpanding, Audio472461_PlaylistManager::isExpanding,
                    "author", "date", "description", "info");
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        m = manager(name);
        // The current playlist lives in a static on the manager, so it is cleared here for each
        // test to start with none.
        m.setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        // The receiver must list every full action, prefix plus "broadcast." plus one of these
        // five names.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + b);
        }
        // A filter matches an intent only if it holds every category the intent carries, so
        // broadcasts carrying the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips prefix plus "broadcast.", so a PLAYLIST_SAVED broadcast without a STATUS
                // extra is recorded as "PLAYLIST_SAVED null".
                events.add(intent.getAction().substring(m.prefix.length() + "broadcast.".length())
                        + " " + intent.getStringExtra(extra("STATUS")));
            }
        }, filter);
    }

    /** The extras keys: the action prefix without the screen's part. */
    private String extra(String key) {
        // Removes only the first "Audio", digits and dot; a prefix of the form "pkg.Audio471013."
        // gives "pkg.extra.STATUS" for STATUS.
        return m.prefix.replaceFirst("Audio\\d+\\.", "") + "extra." + key;
    }

    private List<String> run(Intent intent) {
        events.clear();
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(m.cls, intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so they reach the receiver only
        // once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so the next run's clear leaves the returned list unchanged.
        return new ArrayList<>(events);
    }

    /**
     * Writes a one-track playlist with no author and the given saved time, so tests control its
     * age.
     */
    private void writeFile(long timestamp) throws Exception {
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(("<playlist timestamp=\"" + timestamp + "\" id=\"p\" title=\"Saved\">"
                    + "<track title=\"T\" path=\"t.mp3\" description=\"D\" type=\"audio/mpeg\"/></playlist>").getBytes("UTF-8"));
        }
    }

    /**
     * Flattens id, title, every META field and each track into text, printing null fields as
     * "null", so two playlists compare with one assertEquals.
     */
    private static String describe(Playlist p) throws Exception {
        StringBuilder s = new StringBuilder(p.id + "|" + p.title);
        for (String field : META) {
            s.append('|').append(Playlist.class.getField(field).get(p));
        }
        for (AudioItem t : p.tracks) {
            s.append("\n").append(t.title).append(',').append(t.path).append(',').append(t.description)
                    .append(',').append(t.type).append(',').append(t.artist);
        }
        return s.toString();
    }

    @Test
    public void loadOfMissingFileIsNotLoadedWithNotFound() {
        // A missing file must give exactly one NOT_LOADED broadcast with status NOT_FOUND and
        // leave no current playlist.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(m.load.apply(app, "missing.xml")));
        assertNull(m.current.get());
    }

    @Test
    public void expandSavesThePlaylistAndLoadGivesItBack() throws Exception {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander("pl-" + name, "Title " + name);
        for (String field : META) {
            // Values hold & and < so that saving must escape them for the later load to return the
            // same text.
            Playlist.PlaylistExpander.class.getField(field).set(seed, field + " & <value>");
        }
        m.setCurrent.accept(seed.build());

        // With save true, EXPAND must broadcast EXPANDED and then SAVED, neither with a STATUS
        // extra.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), run(m.expand.create(app, FILE,
                R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, true)));

        Playlist expected = new Playlist();
        expected.id = "pl-" + name;
        expected.title = "Title " + name;
        for (String field : m.copied) {
            Playlist.class.getField(field).set(expected, field + " & <value>");
        }
        Resources r = app.getResources();
        String[] files = r.getStringArray(R.array.playlist_files);
        // Tracks come from four parallel resource arrays indexed by the files array; each track's
        // artist is the playlist author, which stays null for a manager whose copied list lacks
        // author, such as "471013".
        for (int i = 0; i < files.length; i++) {
            expected.tracks.add(new AudioItem(r.getStringArray(R.array.playlist_titles)[i], files[i],
                    r.getStringArray(R.array.playlist_descriptions)[i], r.getStringArray(R.array.playlist_track_types)[i], expected.author));
        }
        Playlist expanded = m.current.get();
        assertEquals(describe(expected), describe(expanded));
        // The expanded playlist must also be the very object in AudioService's static playlist
        // field.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        m.setCurrent.accept(null);
        // Clears the playlist and loads the file EXPAND saved, which must describe the same as the
        // expected playlist.
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), run(m.load.apply(app, FILE)));
        assertEquals(describe(expected), describe(m.current.get()));
    }

    @Test
    public void fileOlderThanPositiveMaxAgeOrFromTheFutureIsStale() throws Exception {
        // A file saved two days ago.
        writeFile(System.currentTimeMillis() - 2 * DAY);
        Intent withDefaultAge = m.load.apply(app, FILE);
        // Without the max-age extra the manager applies its own default, which the test expects to
        // reject a two-day-old file as STALE.
        withDefaultAge.removeExtra(extra("MAX_AGE_MILLISECS"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(withDefaultAge));
        // The unchanged load intent, with its own extras, loads the same file.
        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), run(m.load.apply(app, FILE)));

        writeFile(System.currentTimeMillis() + DAY);
        // A file saved one day in the future is STALE even with a two-day limit it would otherwise
        // meet.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(m.load.apply(app, FILE).putExtra(extra("MAX_AGE_MILLISECS"), 2 * DAY)));
    }

    @Test
    public void saveWithoutCurrentPlaylistIsErrorSaving() {
        // Built by hand from prefix plus "action.SAVE" and addressed to the manager class, as no
        // save factory is used here.
        Intent save = new Intent(m.prefix + "action.SAVE", null, app, m.cls).putExtra(extra("FILENAME"), FILE);
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(save));
        // A failed save must create no file.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelDuringLoadIsCancelledLoading() throws Exception {
        // Saved now, so age does not stop the load.
        writeFile(System.currentTimeMillis());
        IntentServiceController<? extends IntentService> load = Robolectric.buildIntentService(m.cls, m.load.apply(app, FILE)).create();
        // CANCEL goes to onStartCommand before handleIntent runs the queued load, so the load must
        // see the cancellation, broadcast only ERROR CANCELLED_LOADING and set no playlist.
        load.get().onStartCommand(new Intent(m.prefix + "action.CANCEL", null, app, m.cls), 0, 2);
        load.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), events);
        assertNull(m.current.get());
    }

    /**
     * Joins the stored status with the three readers' answers, for example "NOT_FOUND false false
     * false".
     */
    private String readers() {
        return m.status.apply(app) + " " + m.loading.test(app) + " " + m.saving.test(app) + " " + m.expanding.test(app);
    }

    @Test
    public void statusReadersAnswerFromTheStoredStatus() {
        // A failed load stores NOT_FOUND, so the readers start from a known status.
        run(m.load.apply(app, "missing.xml"));
        assertEquals("NOT_FOUND false false false", readers());
        // The preferences name is the prefix without its last character, so a prefix
        // "pkg.Audio471013." uses "pkg.Audio471013".
        String prefs = m.prefix.substring(0, m.prefix.length() - 1);
        String[][] cases = {{"LOADING", "true false false"}, {"SAVING", "false true false"}, {"EXPANDING", "true true true"}};
        for (String[] c : cases) {
            // commit writes synchronously, so the readers see the new status at once.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
            assertEquals(c[0] + " " + c[1], readers());
        }
    }
}
