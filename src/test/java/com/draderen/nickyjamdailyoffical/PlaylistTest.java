/*
 * Checks Playlist's nested PlaylistLoader and PlaylistExpander directly. A playlist built by the
 * expander is written by one loader and read by another into an identical playlist; missing and
 * malformed files leave the loader failed; and cancellation set mid-operation stops a read, a
 * write and further track additions. describe() flattens metadata and tracks into text so whole
 * playlists compare with one assertEquals.
 */
package com.draderen.nickyjamdailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loader's file format and states, and the expander's, that the playlist managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Title and artwork hold quotes, <, & and >, so writing must escape them; a count of 3 gives
     * track0.mp3 to track2.mp3 with matching titles and descriptions.
     */
    private static Playlist playlist(int trackCount) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id-1", "Title \"<&>\"");
        expander.description = "Description";
        expander.genre = "Genre";
        expander.author = "Author";
        expander.artwork = "http://127.0.0.1/art.png?a=1&b=2";
        expander.info = "Info";
        expander.language = "es";
        expander.version = "2";
        expander.date = "2015-06-01";
        String[] files = new String[trackCount], titles = new String[trackCount], descriptions = new String[trackCount], types = new String[trackCount];
        for (int i = 0; i < trackCount; i++) {
            files[i] = "track" + i + ".mp3";
            titles[i] = "Track " + i;
            descriptions[i] = "Track number " + i;
            types[i] = "audio/mpeg";
        }
        return expander.addTracks(files, titles, descriptions, types).build();
    }

    /**
     * String.join prints null fields as "null", so fields missing on both sides still compare
     * equal.
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.title, p.description, p.genre, p.author, p.artwork,
                p.info, p.language, p.version, p.date));
        for (AudioItem t : p.tracks) {
            s.append('\n').append(String.join(",", t.title, t.path, t.description, t.type, t.artist));
        }
        return s.toString();
    }

    private void writeText(String filename, String text) throws IOException {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void writeThenReadKeepsMetadataTracksAndSavedTime() throws IOException {
        Playlist saved = playlist(3);
        // The times before and after the write bound the saved time that the reader must report.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        writer.write(app, "round.xml");
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        // A new loader is pending until it reads.
        assertTrue(reader.isPending());
        reader.read(app, "round.xml");
        assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, reader.state);
        assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, writer.state);
        assertTrue(reader.timestamp >= before && reader.timestamp <= after);
        Playlist read = reader.toPlaylist(app);
        assertEquals(describe(saved), describe(read));
        // Each track's artist is taken from the playlist author.
        assertEquals("Author", read.tracks.get(2).artist);
    }

    @Test
    public void missingFileIsNotFoundAndMalformedFilesFail() throws IOException {
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        // A missing file must throw FileNotFoundException and leave the loader failed.
        try {
            missing.read(app, "missing.xml");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
        // Plain text, a playlist without a timestamp, the wrong root element, and a cut-off track.
        String[] malformed = {"not xml at all", "<playlist id=\"no-time\"></playlist>",
                "<list timestamp=\"1\"></list>", "<playlist timestamp=\"1\"><track title=\"cut off\""};
        for (String text : malformed) {
            writeText("bad.xml", text);
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            try {
                loader.read(app, "bad.xml");
                // Each must throw an IOException other than FileNotFoundException, leave the
                // loader failed and yield no playlist.
                fail(text);
            } catch (FileNotFoundException e) {
                fail(text);
            } catch (IOException expected) {
                assertTrue(text, loader.hasFailed());
                assertNull(loader.toPlaylist(app));
            }
        }
    }

    /** Stands for another thread: sets CANCELLED once the loader has opened its file. */
    private static class CancellingContext extends ContextWrapper {
        /**
         * Set before each use, so the context cancels the loader under test.
         */
        Playlist.PlaylistLoader loader;

        CancellingContext(Context base) {
            super(base);
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            FileInputStream in = super.openFileInput(name);
            // Cancels right after the file opens, so the loader sees it before handling any
            // content.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            return in;
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            FileOutputStream out = super.openFileOutput(name, mode);
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            return out;
        }
    }

    @Test
    public void cancelStopsReadWriteAndExpansionBetweenTracks() throws IOException {
        new Playlist.PlaylistLoader(playlist(3)).write(app, "cancel.xml");
        CancellingContext context = new CancellingContext(app);

        context.loader = new Playlist.PlaylistLoader();
        // A cancelled read returns without throwing, ends cancelled and yields no playlist.
        context.loader.read(context, "cancel.xml");
        assertTrue(context.loader.isCancelled());
        assertNull(context.loader.toPlaylist(app));

        context.loader = new Playlist.PlaylistLoader(playlist(3));
        try {
            // A cancelled write must throw and leave no cancel.xml, although one was written at
            // the start of the test.
            context.loader.write(context, "cancel.xml");
            fail();
        } catch (IOException expected) {
            assertTrue(context.loader.isCancelled());
            assertFalse(app.getFileStreamPath("cancel.xml").exists());
        }

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        assertTrue(expander.isPending());
        // The expander is pending before any tracks and running after the first addTracks.
        expander.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"a"}, new String[]{"audio/mpeg"});
        assertTrue(expander.isRunning());
        expander.cancel();
        // After cancel, addTracks adds nothing, so build keeps only the first track.
        Playlist cancelled = expander.addTracks(new String[]{"b.mp3"}, new String[]{"B"}, new String[]{"b"}, new String[]{"audio/mpeg"}).build();
        assertTrue(expander.isCancelled());
        assertEquals(1, cancelled.tracks.size());
    }
}
