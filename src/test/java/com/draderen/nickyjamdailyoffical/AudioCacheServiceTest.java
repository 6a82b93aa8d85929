/*
 * Drives the audio cache end to end under Robolectric. AudioCacheService is either started with
 * intents or bound for its CacheManager, and the worker services it starts, such as FileDownloader
 * and AudioCacheSaver, are pulled from the shadow application and run by hand. Downloads fetch
 * AUDIO from a local HTTP server, and every local broadcast the cache sends is kept in broadcasts
 * for tests to look up. Since nothing runs on its own, a test must run started services and idle
 * the main looper before it checks a result; await polls where work runs on other threads. Maps
 * registered by file name through putCache outlive a service, and tests clear them with
 * putCache(name, null).
 */
package com.draderen.nickyjamdailyoffical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.draderen.nickyjamdailyoffical.";
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * This is a fixed 3000-byte body. Each byte is i * 7 cut to a byte, so i = 40 gives 280 - 256
     * = 24, and a truncated, shifted or reordered copy fails the byte comparison.
     */
    private static final byte[] AUDIO = new byte[3000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 7);
        }
    }

    private Application app;
    private HttpServer server;
    private ExecutorService executor;
    private String tmpDir;
    /**
     * Holds /slow responses after their first 1000 bytes until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts every HTTP request, so a test can prove a download was served from the cache or never
     * sent.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written on a server thread and read on the test thread.
     */
    private volatile String acceptHeader;
    /**
     * Filled on the main looper, so a broadcast shows up here only after the looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The support library keeps one manager (and its receivers) per process: start each test afresh.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Android points java.io.tmpdir, where downloads go, at the app's cache folder.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // An intent matches a filter only if each of its categories is in the filter, so this also
        // lets through broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Port 0 takes any free port; url() reads the chosen port back from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each request gets its own thread, so a /slow response held on the latch does not stall
        // other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        // /page* answers text/html; /slow* sends a first part, then waits for release.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declares the full 3000 bytes up front, then flushes 1000 of them, so the client has
            // a part-written file while a /slow response waits.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Frees any held handler before the server stops, then restores the temp folder that setUp
        // changed.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action, String extra, String value) {
        return new Intent(app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action)
                .putExtra(EXTRA + extra, value);
    }

    /**
     * Calls onBind directly and takes the service from the LocalBinder, skipping the platform's
     * binding. For this to work the service must already be created.
     */
    private static CacheManager client(ServiceController<AudioCacheService> controller) {
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) controller.get().onBind(new Intent());
        return binder.getService();
    }

    /**
     * Gives a created service that has had no start command.
     */
    private CacheManager bind() {
        return client(Robolectric.buildService(AudioCacheService.class).create());
    }

    /**
     * Returns the earliest broadcast with that action, or null if none has come.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private Intent nextStarted() {
        // Idling first lets main-thread work that starts services happen. A null result means no
        // service is waiting.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Runs one started worker service's intent, then delivers what it broadcast. */
    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws ClassNotFoundException {
        // Builds the service class the intent names and runs its onHandleIntent on the test
        // thread, so the work is done by the time this returns.
        Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers on the main looper, so the receiver gets the broadcasts
        // only at this point.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service started so far, and those they start in turn. */
    private void runStarted() throws ClassNotFoundException {
        Intent intent;
        while ((intent = nextStarted()) != null) {
            run(intent);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of 10 ms, about ten seconds, idling the looper each time so
        // results posted from worker threads are delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadCachesTheFileThenReportsItAlreadyInCache() throws Exception {
        String url = url("/a.mp3");
        Intent download = cacheIntent("DOWNLOAD", "FROM_URI", url);
        // The start command starts a worker, and runStarted then runs that worker to completion.
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, download).create().startCommand(0, 1);
        runStarted();
        String path = received("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The download asks the server for audio only.
        assertEquals("audio/*", acceptHeader);
        assertTrue(client(service).isInCache(url));

        // The same intent again finds the entry, so no worker starts, the cached path is reported,
        // and the server sees no second request.
        service.withIntent(download).startCommand(0, 2);
        assertNull(nextStarted());
        assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, requests.get());
        // After the cached answer, the service is out of the foreground.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsARunningDownloadAndRemovesThePartialFile() throws Exception {
        CacheManager cache = bind();
        String url = url("/slow.mp3");
        assertTrue(cache.download(url, false, false, null));
        // Started as the platform starts it: the download runs on the service's worker thread.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, nextStarted()).create().startCommand(0, 1);
        File partial = new File(cache.getCachePath(url));
        // The server holds after 1000 bytes, so the file is part-written while the status reads
        // DOWNLOADING.
        await(() -> partial.length() > 0 && cache.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);

        // The cancel goes as a second intent to the same FileDownloader while the first intent is
        // blocked in its worker, and it must take effect without queuing behind it.
        cache.cancelDownload(url);
        downloader.withIntent(nextStarted()).startCommand(0, 2);
        // The server then finishes the body, yet the download must still end CANCELLED with its
        // partial file gone.
        release.countDown();
        await(() -> cache.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(partial.exists());
        assertFalse(cache.isInCache(url));
        downloader.destroy();
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String url = url("/a.mp3");
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, cacheIntent("DOWNLOAD", "FROM_URI", url)).create().startCommand(0, 1);
        runStarted();
        String path = client(service).getCachePath(url);
        assertTrue(new File(path).exists());

        // The delete completes off the test thread, so the DELETED broadcast is awaited. It
        // carries the path the entry had.
        service.withIntent(cacheIntent("DELETE", "FROM_URI", url)).startCommand(0, 2);
        await(() -> received("DELETED") != null);
        assertEquals(path, received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(client(service).isInCache(url));
    }

    @Test
    public void saveCacheThenLoadCacheInANewServiceBringsTheEntriesBack() throws Exception {
        String url = url("/a.mp3");
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class, cacheIntent("DOWNLOAD", "FROM_URI", url)).create().startCommand(0, 1);
        runStarted();
        String path = client(first).getCachePath(url);
        // SAVE_CACHE starts an AudioCacheSaver, whose onHandleIntent is then called on the test
        // thread. Its SAVED result waits on the main looper until the idle below.
        first.withIntent(cacheIntent("SAVE_CACHE", "FILENAME", "t4.cache")).startCommand(0, 2);
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(nextStarted());
        // A change that comes after the saver wrote and before its result arrives is saved later.
        Thread.sleep(5);
        client(first).setCacheStatus(url, CacheItem.Status.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("t4.cache", received("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // ONLY_IF_CHANGED still starts a saver, because the status change came after the write.
        first.withIntent(cacheIntent("SAVE_CACHE", "FILENAME", "t4.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 3);
        assertNotNull(nextStarted());
        first.destroy();

        // A new process has no map registered: the file is all there is.
        AudioCacheService.putCache("t4.cache", null);
        // In a fresh service, LOAD_CACHE reads t4.cache from disk. switchTo then takes that loaded
        // map, which has the same path as before.
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class, cacheIntent("LOAD_CACHE", "FILENAME", "t4.cache")).create().startCommand(0, 1);
        runStarted();
        CacheManager cache = client(second);
        cache.switchTo("t4.cache");
        assertTrue(cache.isInCache(url));
        assertEquals(path, cache.getCachePath(url));
    }

    @Test
    public void switchToAndMergeAndDelete() throws Exception {
        CacheManager cache = bind();
        String url1 = url("/a.mp3");
        String url2 = url("/b.mp3");
        // This map is not yet in any file. Its downloaded entry's path need not exist, and null
        // passes no deletion listener.
        AudioCacheMap b5 = new AudioCacheMap(null);
        b5.setFileName(url2, "/nowhere/b.mp3");
        b5.setDownloaded(url2, true);
        AudioCacheService.putCache("b5", b5);
        cache.download(url1, false, false, null);
        runStarted();

        // No file is current yet: the in-memory entries are merged into the new file's map.
        cache.switchTo("b5");
        assertTrue(cache.isInCache(url1) && cache.isInCache(url2));
        // b5 is saved, and c5 is taken without merging.
        cache.switchTo("c5");
        assertFalse(cache.isInCache(url1) || cache.isInCache(url2));
        runStarted();
        assertTrue(app.getFileStreamPath("b5").exists());

        // Merging b5 back brings both entries into c5's map, deletes the b5 file in the background
        // and drops b5 from the registry. A second call then finds nothing and starts no worker.
        cache.mergeAndDelete("b5");
        runStarted();
        assertTrue(cache.isInCache(url1) && cache.isInCache(url2));
        await(() -> !app.getFileStreamPath("b5").exists());
        assertNull(AudioCacheService.getCache("b5"));
        cache.mergeAndDelete("b5");
        assertNull(nextStarted());

        // With nothing registered under the new name either, the entries are kept for its load.
        CacheManager fresh = bind();
        fresh.download(url1, false, false, null);
        runStarted();
        fresh.switchTo("d5");
        runStarted();
        assertTrue(fresh.isInCache(url1));
    }

    @Test
    public void aDownloadFinishedForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        CacheManager cache = bind();
        String url = url("/a.mp3");
        cache.switchTo("a6");
        runStarted();
        cache.download(url, false, false, null);
        // The download is taken from the queue but held back, so it finishes only after the switch
        // to b6.
        Intent download = nextStarted();
        cache.switchTo("b6");
        runStarted();

        // It still broadcasts DOWNLOADED, but the entry goes to a6, not to the current b6.
        run(download);
        runStarted();
        assertEquals(url, received("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(cache.isInCache(url));
        // Read a6 back from its file.
        AudioCacheService.putCache("a6", null);
        cache.switchTo("a6");
        runStarted();
        assertTrue(cache.isInCache(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachePath(url)).toPath()));
    }

    @Test
    public void queriesAndSetters() {
        CacheManager cache = bind();
        String url = url("/a.mp3");
        assertFalse(cache.isDownloaded(url) || cache.isInCache(url));
        // An unknown URL still yields an item, with status READY.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);

        cache.setCacheStatus(url, CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        // STATUS_CHANGE carries the status by enum name and the URL as FILE.
        Intent change = received("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
        // A status alone does not put an entry in the cache, but marking it saved does.
        assertFalse(cache.isInCache(url));
        cache.setCacheSaved(url, true);
        cache.setCacheProgress(url, 40);
        assertTrue(cache.isDownloaded(url) && cache.isInCache(url));
        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertEquals(40, item.progress);
        assertEquals("", cache.getCachePath(url));
    }

    @Test
    public void mergeFromKeepsOwnEntriesAndDeletesTheOtherFile() throws Exception {
        File own = new File(app.getCacheDir(), "own.mp3");
        File other = new File(app.getCacheDir(), "other.mp3");
        File shared = new File(app.getCacheDir(), "shared.mp3");
        for (File file : new File[] {own, other, shared}) {
            Files.write(file.toPath(), AUDIO);
        }
        List<String> deleted = new ArrayList<>();
        // The listener records each deletion as its key, path and success flag.
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        map.setFileName("k1", own.getPath());
        map.setFileName("k2", shared.getPath());
        AudioCacheMap from = new AudioCacheMap(null);
        from.setFileName("k1", other.getPath());
        from.setFileName("k2", shared.getPath());
        from.setFileName("k3", "/nowhere/k3.mp3");
        from.setDownloaded("k3", true);

        // k1 is in both maps with different files, so the own path is kept and the other file
        // deleted. k2 shares one file, so nothing is deleted. k3 is only in from and is copied
        // over.
        map.mergeFrom(from);
        assertEquals(own.getPath(), map.getPath("k1"));
        assertTrue(map.isCached("k3"));
        // The deletion is reported off the test thread, so it is awaited.
        await(() -> !deleted.isEmpty());
        assertEquals("[k1 " + other.getPath() + " true]", deleted.toString());
        assertFalse(other.exists());
        assertTrue(own.exists() && shared.exists());
    }

    @Test
    public void anUnacceptableTypeEndsInErrorWithNothingCached() throws Exception {
        CacheManager cache = bind();
        String url = url("/page.mp3");
        cache.download(url, false, false, null);
        // The path is fixed when the download is requested, before any byte arrives.
        String path = cache.getCachePath(url);
        runStarted();
        // /page paths answer text/html, which the downloader refuses. The error names the type and
        // the URL, and the file is not kept.
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url).status);
        assertEquals("Unacceptable type text/html for " + url, received("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(cache.isInCache(url));
        assertFalse(new File(path).exists());
    }

    @Test
    public void aCancelThatArrivesBeforeTheDownloadRunsStopsItBeforeAnyRequest() throws Exception {
        CacheManager cache = bind();
        String url = url("/a.mp3");
        cache.download(url, false, false, null);
        Intent download = nextStarted();
        cache.cancelDownload(url);
        // The download waits in the queue while the cancel is acted on.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, nextStarted()).create().startCommand(0, 2);
        // onHandleIntent gets the queued download after the cancel has been handled. The download
        // ends CANCELLED with no file and no request to the server.
        downloader.get().onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getCachePath(url)).exists());
        assertEquals(0, requests.get());
        downloader.destroy();
    }
}
