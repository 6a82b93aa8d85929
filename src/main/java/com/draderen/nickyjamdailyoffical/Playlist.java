package com.draderen.nickyjamdailyoffical;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its metadata and its tracks. A track's artist is the playlist's author.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String genre;
    public String author;
    public String artwork;
    public String info;
    public String language;
    public String version;
    public String date;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist from, or writes one to, an XML file in the app's files folder:
     * {@code <playlist timestamp="..." id="..." title="..." ...><track title="..." path="..."
     * description="..." type="..."/>...</playlist>}, where the timestamp is the time it was saved.
     * Its state goes PENDING, RUNNING, then DONE, FAILED or CANCELLED; setting it to CANCELLED from
     * another thread stops a read or write before the next track.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        public volatile LoaderState state = LoaderState.PENDING;
        /** The time the playlist was saved, as written in its file. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException, an unreadable or malformed one IOException.
         * A cancelled read returns with no playlist.
         */
        public void read(Context context, String filename) throws IOException {
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "playlist");
                long savedTime = Long.parseLong(parser.getAttributeValue(null, "timestamp"));
                Playlist read = new Playlist();
                read.id = parser.getAttributeValue(null, "id");
                read.title = parser.getAttributeValue(null, "title");
                read.description = parser.getAttributeValue(null, "description");
                read.genre = parser.getAttributeValue(null, "genre");
                read.author = parser.getAttributeValue(null, "author");
                read.artwork = parser.getAttributeValue(null, "artwork");
                read.info = parser.getAttributeValue(null, "info");
                read.language = parser.getAttributeValue(null, "language");
                read.version = parser.getAttributeValue(null, "version");
                read.date = parser.getAttributeValue(null, "date");
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if (isCancelled()) {
                        return;
                    }
                    parser.require(XmlPullParser.START_TAG, null, "track");
                    read.tracks.add(new AudioItem(parser.getAttributeValue(null, "title"),
                            parser.getAttributeValue(null, "path"),
                            parser.getAttributeValue(null, "description"),
                            parser.getAttributeValue(null, "type"), read.author));
                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "track");
                }
                parser.require(XmlPullParser.END_TAG, null, "playlist");
                timestamp = savedTime;
                playlist = read;
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            } catch (XmlPullParserException | NumberFormatException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time. A failed or cancelled write throws
         * IOException and leaves no file.
         */
        public void write(Context context, String filename) throws IOException {
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
                throw new InterruptedIOException("Playlist write cancelled: " + filename);
            }
            boolean written = false;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "playlist");
                long now = System.currentTimeMillis();
                serializer.attribute(null, "timestamp", Long.toString(now));
                attribute(serializer, "id", playlist.id);
                attribute(serializer, "title", playlist.title);
                attribute(serializer, "description", playlist.description);
                attribute(serializer, "genre", playlist.genre);
                attribute(serializer, "author", playlist.author);
                attribute(serializer, "artwork", playlist.artwork);
                attribute(serializer, "info", playlist.info);
                attribute(serializer, "language", playlist.language);
                attribute(serializer, "version", playlist.version);
                attribute(serializer, "date", playlist.date);
                for (AudioItem track : playlist.tracks) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("Playlist write cancelled: " + filename);
                    }
                    serializer.startTag(null, "track");
                    attribute(serializer, "title", track.title);
                    attribute(serializer, "path", track.path);
                    attribute(serializer, "description", track.description);
                    attribute(serializer, "type", track.type);
                    serializer.endTag(null, "track");
                }
                serializer.endTag(null, "playlist");
                serializer.endDocument();
                timestamp = now;
                written = true;
            } finally {
                if (!written) {
                    context.deleteFile(filename);
                    STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                }
            }
            STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
        }

        private static void attribute(XmlSerializer serializer, String name, String value) throws IOException {
            if (value != null) {
                serializer.attribute(null, name, value);
            }
        }
    }

    /**
     * Builds a playlist from an id, a title, the metadata fields and tracks given as parallel
     * arrays, one track per entry of the files array.
     */
    public static class PlaylistExpander {
        public String description;
        public String genre;
        public String author;
        public String artwork;
        public String info;
        public String language;
        public String version;
        public String date;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        private static final AtomicReferenceFieldUpdater<PlaylistExpander, PlaylistLoader.LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, PlaylistLoader.LoaderState.class, "state");

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops before the next track once cancelled. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            STATE.compareAndSet(this, PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i], author));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.info = info;
            playlist.language = language;
            playlist.version = version;
            playlist.date = date;
            playlist.tracks.addAll(tracks);
            STATE.compareAndSet(this, PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.DONE);
            STATE.compareAndSet(this, PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.DONE);
            return playlist;
        }
    }
}
