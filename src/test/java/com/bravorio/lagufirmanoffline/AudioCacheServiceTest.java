/*
 * Exercises the audio cache under Robolectric against a real HttpServer on the loopback interface.
 * Paths ending in .mp3 get a fake audio body and others get HTML; paths starting with /missing get
 * a 404. AsyncTask work runs inline, and each test starts AudioCacheService through a
 * ServiceController. The Host helpers run the IntentServices the service starts and collect local
 * broadcasts into the lists the assertions read. tearDown destroys every controller, calls
 * Host.reset and stops the server.
 */
package com.bravorio.lagufirmanoffline;

import static com.bravorio.lagufirmanoffline.Host.app;
import static com.bravorio.lagufirmanoffline.Host.idle;
import static com.bravorio.lagufirmanoffline.Host.listen;
import static com.bravorio.lagufirmanoffline.Host.runNext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.bravorio.lagufirmanoffline.AudioCache.action.";
    private static final String BROADCAST = "com.bravorio.lagufirmanoffline.AudioCache.broadcast.";
    private static final String EXTRA = "com.bravorio.lagufirmanoffline.extra.";
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private HttpServer server;
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // FileDeleteTask.doInBackground runs on the calling thread; onPostExecute still waits for
        // the main looper, which is why the tests call idle before checking delete results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean song = exchange.getRequestURI().getPath().endsWith(".mp3");
            byte[] body = song ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html");
            // Passing the body length sets a fixed Content-Length, so the downloader's TOTAL_BYTES
            // equals the body size; 404 responses still carry the HTML body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : controllers) {
            // Each started service is destroyed before Host.reset runs.
            controller.destroy();
        }
        Host.reset();
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService start(Intent intent) {
        // create runs only onCreate; with a null intent no start command follows, so the test can
        // set up state first.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        controllers.add(controller);
        if (intent != null) {
            // Delivers the intent given to buildService with flags 0 and start id 1.
            controller.startCommand(0, 1);
        }
        return controller.get();
    }

    private static Intent action(String name, String extra, String value) {
        // An action intent with one extra under the shared prefix, for example action("DOWNLOAD",
        // "FROM_URI", uri).
        return new Intent(ACTION + name).putExtra(EXTRA + extra, value);
    }

    private static void writeCache(String fileName, String uri, String itemFileName) throws IOException {
        // Capacity 8 is well above the single item, so no eviction runs and the null listener is
        // never needed.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFileName(uri, itemFileName);
        map.setCached(uri, true);
        map.setState(uri, CacheItem.State.DOWNLOADED);
        try (OutputStream out = app().openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    private static AudioCacheMap readCache(String fileName) throws IOException {
        try (InputStream in = app().openFileInput(fileName)) {
            // Capacity 8 keeps every item these tests write.
            return AudioCacheMap.read(in, 8);
        }
    }

    @Test
    public void downloadFetchesTheUriIntoTheCacheAndACachedUriIsNotFetchedAgain() throws IOException {
        String uri = url("/song.mp3");
        // Listening starts before the service exists, so none of its broadcasts are missed.
        List<Intent> received = listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        AudioCacheService service = start(null);
        // No download.cache file exists yet when the loader runs.
        service.switchCache("download.cache", false);
        runNext(AudioCacheLoader.class);
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", uri), 0, 1);
        final List<Notification> shown = new ArrayList<>();
        // Registered after the service's receiver, so it sees the notification that PROGRESS gave.
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
            }
        }, "com.bravorio.lagufirmanoffline.FileDownloader.broadcast.PROGRESS");

        runNext(FileDownloader.class);

        assertEquals(1, received.size());
        assertEquals(uri, received.get(0).getStringExtra(EXTRA + "FROM_URI"));
        String path = received.get(0).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getItemPath(uri), path);
        // The generated name keeps the uri's .mp3 extension.
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(uri).state);
        // The end of the last download saves the index.
        runNext(AudioCacheSaver.class);
        assertTrue(readCache("download.cache").isCached(uri));
        // The whole body arrives in one read, so the first PROGRESS notification already shows the
        // full count, and its maximum equals the Content-Length.
        assertEquals(SONG.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // A second request for a cached uri returns true but answers ALREADY_IN_CACHE with the
        // existing path instead of fetching.
        assertTrue(service.downloadFile(uri));
        idle();
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", received.get(1).getAction());
        assertEquals(path, received.get(1).getStringExtra(EXTRA + "TO_PATH"));
        // No download starts; the request ends at once, which saves the changed state.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // An empty uri is refused at once with false.
        assertFalse(service.downloadFile(""));
        // Requests that start no download leave the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRefusedDownloadIsReportedWithItsMessage() {
        String uri = url("/page.html");
        List<Intent> errors = listen(BROADCAST + "ERROR");
        // Passing the DOWNLOAD intent to start sends it through onStartCommand with start id 1.
        AudioCacheService service = start(action("DOWNLOAD", "FROM_URI", uri));

        runNext(FileDownloader.class);

        assertEquals(1, errors.size());
        assertEquals(uri, errors.get(0).getStringExtra(EXTRA + "FILE"));
        // The server serves .html as text/html, and the service's ERROR must carry the uri as FILE
        // and a message naming that type.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.State.ERROR, service.getItem(uri).state);
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void theDownloaderRefusesAnErrorStatusAndAnExistingFile() throws IOException {
        List<Intent> errors = listen("com.bravorio.lagufirmanoffline.FileDownloader.broadcast.ERROR");
        // The target lies in the app cache directory, outside the cache folder.
        File target = new File(app().getCacheDir(), "song.mp3");

        Host.run(FileDownloader.class, new Intent(app(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url("/missing.mp3")).putExtra(EXTRA + "TO_PATH", target.getPath()));
        // The 404 ends the request before the target is opened, so no file is created.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(target.exists());

        // With the file present and no OVERWRITE extra, the next request fails before any network
        // access, and the single byte written here survives.
        Files.write(target.toPath(), new byte[]{1});
        Host.run(FileDownloader.class, new Intent(app(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url("/song.mp3")).putExtra(EXTRA + "TO_PATH", target.getPath()));
        assertEquals(2, errors.size());
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedFlag() throws IOException {
        String uri = "http://example.invalid/a.mp3";
        List<Intent> deleted = listen(BROADCAST + "DELETED");
        AudioCacheService service = start(null);
        // cacheMap is used directly to give the item a fixed file name instead of a generated one.
        service.cacheMap.setFileName(uri, "a.mp3");
        service.setItemFlag(uri, true);
        File file = new File(service.getItemPath(uri));
        // The parent folder is created here so the file can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);

        // Deleting an unknown uri returns false.
        assertFalse(service.deleteItem("http://example.invalid/other.mp3"));
        service.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 2);
        // idle lets the delete result and the DELETED broadcast reach the main looper before the
        // checks.
        idle();

        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));
        assertEquals(CacheItem.State.READY, service.getItem(uri).state);
        assertEquals(uri, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void saveCacheWritesTheIndexToTheNamedFile() throws Exception {
        String uri = "http://example.invalid/a.mp3";
        List<Intent> saved = listen(BROADCAST + "SAVED");
        AudioCacheService service = start(null);
        // Creates the item with size 7 and DOWNLOADED in one call.
        service.setItemSizeAndState(uri, 7, CacheItem.State.DOWNLOADED);

        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "saved.cache"), 0, 1);
        runNext(AudioCacheSaver.class);

        assertEquals("saved.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(7, readCache("saved.cache").getItem(uri).size);

        // A change made after a save has written the file, before its SAVED arrives, stays unsaved.
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "saved.cache"), 0, 2);
        // The saver runs by hand on the started intent, so the file is written now while its SAVED
        // broadcast stays queued until idle.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app()).getNextStartedService());
        // Lets the clock advance between the write above and the change below.
        Thread.sleep(5);
        service.setItemState(uri, CacheItem.State.ERROR);
        idle();
        // With ONLY_IF_CHANGED the save still happens, because the ERROR change came after the
        // last write; the final assertion reads it back from the file.
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        runNext(AudioCacheSaver.class);
        assertEquals(CacheItem.State.ERROR, readCache("saved.cache").getItem(uri).state);
    }

    @Test
    public void switchingAndReloadingBringTheSavedItemsBack() throws IOException {
        String uri = "http://example.invalid/a.mp3";
        // The index file exists before the service starts.
        writeCache("switch.cache", uri, "a.mp3");
        List<Intent> loaded = listen(BROADCAST + "LOADED");
        AudioCacheService service = start(null);

        service.switchCache("switch.cache", false);
        runNext(AudioCacheLoader.class);
        assertEquals("switch.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(uri));
        assertEquals("a.mp3", service.getItemFileName(uri));

        // Overwrites switch.cache with one different item, b.
        writeCache("switch.cache", "http://example.invalid/b.mp3", "b.mp3");
        // LOAD_CACHE carries no file name; afterwards both a and b are cached, so the reload adds
        // to the in-memory map rather than replacing it.
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 2);
        runNext(AudioCacheLoader.class);
        assertEquals(2, loaded.size());
        assertTrue(service.isItemCached("http://example.invalid/b.mp3"));
        assertTrue(service.isItemCached(uri));
    }

    @Test
    public void aMissingOrUnreadableCacheFileGivesAnError() throws IOException {
        List<Intent> errors = listen(BROADCAST + "ERROR");
        AudioCacheService service = start(null);

        // A missing file and an unparseable one each produce one service ERROR broadcast.
        service.switchCache("missing.cache", false);
        runNext(AudioCacheLoader.class);
        assertEquals(1, errors.size());

        // getFileStreamPath gives the path that openFileInput reads, so the broken file sits where
        // the loader looks.
        Files.write(app().getFileStreamPath("broken.cache").toPath(), "{not json".getBytes());
        service.switchCache("broken.cache", false);
        runNext(AudioCacheLoader.class);
        assertEquals(2, errors.size());
    }

    @Test
    public void mergeAndDeleteAddsAnotherFilesItemsAndDeletesIt() throws IOException {
        String uri = "http://example.invalid/b.mp3";
        writeCache("merged.cache", uri, "b.mp3");
        List<Intent> loaded = listen(BROADCAST + "LOADED");
        AudioCacheService service = start(null);
        // A different uri is cached first, so the merge must keep it.
        service.setItemFlag("http://example.invalid/a.mp3", true);

        // The loader runs directly with MERGE_AND_DELETE set; once LOADED is handled, the service
        // holds both uris and the file is gone.
        Host.run(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merged.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("merged.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(uri));
        assertTrue(service.isItemCached("http://example.invalid/a.mp3"));
        assertFalse(app().getFileStreamPath("merged.cache").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws IOException {
        String uri = url("/other.mp3");
        File target = new File(app().getCacheDir(), "other.mp3");
        List<Intent> downloaded = listen(BROADCAST + "DOWNLOADED");
        AudioCacheService service = start(null);
        // FLAG_IMMUTABLE is required when creating a PendingIntent on API 31 and later.
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        // AUDIO_CACHE_FILENAME names a file other than the service's current cache, so the
        // download is recorded by AudioCacheUpdater in other.cache.
        Host.run(FileDownloader.class, new Intent(app(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", target.getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        runNext(AudioCacheUpdater.class);

        // The service's own map gains no item for this uri.
        assertFalse(service.hasItem(uri));
        assertEquals(target.getPath(), downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The AUTOPLAY pending intent was sent, so its broadcast is the first one recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        AudioCacheMap other = readCache("other.cache");
        assertTrue(other.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, other.getItem(uri).state);
        // Only the file name of TO_PATH is stored, not the full path.
        assertEquals("other.mp3", other.getFileName(uri));
    }

    @Test
    public void theBoundServiceAnswersQueriesAndBroadcastsStateChanges() {
        String uri = "http://example.invalid/a.mp3";
        List<Intent> changes = listen(BROADCAST + "STATUS_CHANGE");
        // The binder's getService returns the service object, used here through the interface.
        AudioCacheOperations operations = (AudioCacheOperations) ((ServiceBinder<?>) start(null).onBind(new Intent())).getService();

        // setItemSizeAndState and setItemState change the state and setItemSize does not, so two
        // STATUS_CHANGE broadcasts are expected.
        operations.setItemSizeAndState(uri, 42, CacheItem.State.QUEUED);
        operations.setItemSize(uri, 43);
        operations.setItemState(uri, CacheItem.State.DOWNLOADING);
        idle();

        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, changes.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(43, operations.getItem(uri).size);
        assertEquals(CacheItem.State.DOWNLOADING, operations.getItem(uri).state);
        assertTrue(operations.hasItem(uri));
        assertFalse(operations.isItemCached(uri));
        operations.setItemFlag(uri, true);
        assertTrue(operations.isItemCached(uri));
        // The item has no file name, so its path is "" rather than the folder.
        assertEquals("", operations.getItemPath(uri));
        assertTrue(operations.getCacheDirectory().endsWith("lagufirmanoffline"));
        assertFalse(operations.hasItem("http://example.invalid/unknown.mp3"));
        // An unknown uri gives a fresh READY item, and hasItem stays false because getItem does
        // not add it.
        assertEquals(CacheItem.State.READY, operations.getItem("http://example.invalid/unknown.mp3").state);
    }

    @Test
    public void theMapDropsItsOldestItemAndItsFileBeyondCapacity() throws IOException {
        final List<String> deletedUris = new ArrayList<>();
        // Capacity 2, with a listener that records only successful deletions.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> {
            if (deleted) {
                deletedUris.add(uri);
            }
        });
        // generateFileName ignores the query string, so the name still ends in .mp3.
        map.setFileName("a", map.generateFileName("http://example.invalid/a.mp3?x=1"));
        File oldest = new File(map.getPath("a"));
        oldest.getParentFile().mkdirs();
        Files.write(oldest.toPath(), SONG);
        // Adds b after a, which makes a the oldest item.
        map.setState("b", CacheItem.State.READY);
        AudioCacheMap newer = new AudioCacheMap(2, null);
        newer.setSize("b", 5);
        newer.setSize("c", 6);

        // Merging b and c makes three items, so trim drops a and deletes its file.
        map.mergeFrom(newer);
        idle();

        assertTrue(oldest.getName().endsWith(".mp3"));
        // Each call draws a new UUID, so two names for the same uri differ.
        assertNotEquals(oldest.getName(), map.generateFileName("http://example.invalid/a.mp3"));
        assertFalse(map.contains("a"));
        assertFalse(oldest.exists());
        assertEquals(Arrays.asList("a"), deletedUris);
        // b keeps its place but takes newer's size of 5.
        assertEquals(5, map.getItem("b").size);
        assertEquals(6, map.getItem("c").size);
    }
}
