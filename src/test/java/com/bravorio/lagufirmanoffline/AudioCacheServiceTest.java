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
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean song = exchange.getRequestURI().getPath().endsWith(".mp3");
            byte[] body = song ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        Host.reset();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService start(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        controllers.add(controller);
        if (intent != null) {
            controller.startCommand(0, 1);
        }
        return controller.get();
    }

    private static Intent action(String name, String extra, String value) {
        return new Intent(ACTION + name).putExtra(EXTRA + extra, value);
    }

    private static void writeCache(String fileName, String uri, String itemFileName) throws IOException {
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
            return AudioCacheMap.read(in, 8);
        }
    }

    @Test
    public void downloadFetchesTheUriIntoTheCacheAndACachedUriIsNotFetchedAgain() throws IOException {
        String uri = url("/song.mp3");
        List<Intent> received = listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        AudioCacheService service = start(action("DOWNLOAD", "FROM_URI", uri));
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
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(uri).state);
        assertEquals(SONG.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        assertTrue(service.downloadFile(uri));
        idle();
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", received.get(1).getAction());
        assertEquals(path, received.get(1).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(null, shadowOf(app()).getNextStartedService());
        assertFalse(service.downloadFile(""));
    }

    @Test
    public void aRefusedDownloadIsReportedWithItsMessage() {
        String uri = url("/page.html");
        List<Intent> errors = listen(BROADCAST + "ERROR");
        AudioCacheService service = start(action("DOWNLOAD", "FROM_URI", uri));

        runNext(FileDownloader.class);

        assertEquals(1, errors.size());
        assertEquals(uri, errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.State.ERROR, service.getItem(uri).state);
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void theDownloaderRefusesAnErrorStatusAndAnExistingFile() throws IOException {
        List<Intent> errors = listen("com.bravorio.lagufirmanoffline.FileDownloader.broadcast.ERROR");
        File target = new File(app().getCacheDir(), "song.mp3");

        Host.run(FileDownloader.class, new Intent(app(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url("/missing.mp3")).putExtra(EXTRA + "TO_PATH", target.getPath()));
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(target.exists());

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
        service.cacheMap.setFileName(uri, "a.mp3");
        service.setItemFlag(uri, true);
        File file = new File(service.getItemPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);

        assertFalse(service.deleteItem("http://example.invalid/other.mp3"));
        service.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 2);
        idle();

        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));
        assertEquals(CacheItem.State.READY, service.getItem(uri).state);
        assertEquals(uri, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }
}
