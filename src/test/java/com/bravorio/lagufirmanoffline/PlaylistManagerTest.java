/*
 * Drives PlaylistManager through its load, save, expand and cancel actions. For each it checks the
 * local broadcasts sent, the current playlist kept, the playlist handed to AudioService and the
 * status stored in shared preferences. setUp registers one listener for the five broadcast
 * actions, picks a playlist.json in the app's files directory and clears both static playlists so
 * one test's playlist cannot reach the next; tearDown drops the listener. Host.run finishes the
 * service before returning, so each assertion can read the last broadcast straight away.
 */
package com.bravorio.lagufirmanoffline;

import static com.bravorio.lagufirmanoffline.Host.app;
import static com.bravorio.lagufirmanoffline.Host.idle;
import static com.bravorio.lagufirmanoffline.Host.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;

    /**
     * Every broadcast received since setUp, in the order it was delivered.
     */
    private List<Intent> received;
    /**
     * Path of the playlist file used by load, save and expand; nothing is written there until a
     * test saves.
     */
    private String path;

    @Before
    public void setUp() {
        received = listen(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_SAVED"), broadcast("PLAYLIST_EXPANDED"), broadcast("ERROR"));
        path = new File(app().getFilesDir(), "playlist.json").getPath();
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private static String broadcast(String name) {
        // Builds the full action name, for example the prefix followed by
        // "broadcast.PLAYLIST_LOADED", so it matches what the manager sends.
        return PlaylistManager.getActionPrefix() + "broadcast." + name;
    }

    /**
     * A playlist with one track and every metadata field set, so tests can see which fields
     * survive a load or an expand.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Name " + id);
        expander.author = "Author";
        expander.album = "Album";
        expander.artwork = "art.png";
        expander.genre = "Genre";
        return expander.expand(new String[]{"old.mp3"}, new String[]{"Old"}, new String[]{""}, new String[]{"audio"}).build();
    }

    private static Intent intent(String action) {
        // An explicit intent addressed to PlaylistManager, which is what Host.run builds the
        // service from.
        return new Intent(action, null, app(), MANAGER);
    }

    private Intent last() {
        return received.get(received.size() - 1);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrentAndHandsItToThePlayer() throws IOException {
        // Writes p1 to the file first so that the load has something to find.
        new Playlist.PlaylistLoader(playlist("p1")).save(app(), path);

        Host.run(MANAGER, PlaylistManager.createLoadIntent(app(), path));

        assertEquals(broadcast("PLAYLIST_LOADED"), last().getAction());
        assertEquals("p1", last().getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("Name p1", current.name);
        assertEquals("Genre", current.genre);
        assertEquals("old.mp3", current.tracks.get(0).file);
        // assertSame requires the player to hold the very object that became current.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app()));
    }

    @Test
    public void aMissingStaleOrBrokenPlaylistIsNotLoaded() throws Exception {
        // No file exists yet at the path, so this first load reports NOT_FOUND.
        Host.run(MANAGER, PlaylistManager.createLoadIntent(app(), path));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), last().getAction());
        assertEquals("NOT_FOUND", status(last()));

        new Playlist.PlaylistLoader(playlist("p1")).save(app(), path);
        // The 5 ms sleep makes the saved file older than the 1 ms maximum age passed next, so that
        // load reports STALE.
        Thread.sleep(5);
        Host.run(MANAGER, PlaylistManager.createLoadIntent(app(), path)
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", status(last()));

        // Overwrites the file with text that cannot be read as a playlist.
        Files.write(new File(path).toPath(), "not a playlist".getBytes());
        Host.run(MANAGER, PlaylistManager.createLoadIntent(app(), path));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), last().getAction());
        assertEquals("ERROR_LOADING", status(last()));
        // setUp cleared the current playlist, and none of the three loads succeeded.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsThatThereIsNone() {
        // The same intent runs twice: first with no current playlist, then with p2 set.
        Intent save = intent(PlaylistManager.ACTION_SAVE)
                .putExtra(PlaylistManager.EXTRA_FILENAME, path);
        Host.run(MANAGER, save);
        assertEquals(broadcast("ERROR"), last().getAction());
        assertEquals("ERROR_SAVING", status(last()));

        PlaylistManager.setCurrentPlaylist(playlist("p2"));
        Host.run(MANAGER, save);
        assertEquals(broadcast("PLAYLIST_SAVED"), last().getAction());
        assertTrue(new File(path).exists());
    }

    @Test
    public void expandFillsTheCurrentPlaylistFromTheTrackArraysAndSavesIt() throws IOException {
        PlaylistManager.setCurrentPlaylist(playlist("p3"));

        // The four resource arrays supply the new tracks' files, titles, descriptions and types;
        // saving after expanding makes the manager also write the result to the path.
        Host.run(MANAGER, intent(PlaylistManager.ACTION_EXPAND)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(PlaylistManager.EXTRA_FILENAME, path));

        // The expand broadcast must come first and the save broadcast last, which checks the order
        // of the two steps.
        assertEquals(broadcast("PLAYLIST_EXPANDED"), received.get(0).getAction());
        assertEquals(broadcast("PLAYLIST_SAVED"), last().getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // Id, author and artwork come from p3, while the tracks come from the resource arrays.
        assertEquals("p3", expanded.id);
        assertEquals("Author", expanded.author);
        assertEquals("art.png", expanded.artwork);
        String[] titles = app().getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        // Reads the file back to confirm that the expanded tracks, and not the single old one,
        // were saved.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app(), path);
        assertEquals(titles.length, new Playlist(saved, app()).tracks.size());
    }

    @Test
    public void cancelStopsALoadAndAnExpand() throws IOException {
        new Playlist.PlaylistLoader(playlist("p4")).save(app(), path);
        PlaylistManager.setCurrentPlaylist(playlist("p4"));
        Intent cancel = intent(PlaylistManager.ACTION_CANCEL);

        // The host hands a cancel to onStartCommand at once, while a load or an expand is queued.
        PlaylistManager manager = Robolectric.buildIntentService(MANAGER).create().get();
        // The cancel goes through onStartCommand, so the instance has already seen it when
        // onHandleIntent runs the load below.
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(PlaylistManager.createLoadIntent(app(), path));
        idle();
        assertEquals("CANCELLED_LOADING", status(last()));

        // A new instance is given its own cancel before the expand.
        manager = Robolectric.buildIntentService(MANAGER).create().get();
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(intent(PlaylistManager.ACTION_EXPAND));
        idle();
        assertEquals(broadcast("ERROR"), last().getAction());
        assertEquals("CANCELLED_EXPANDING", status(last()));
        // Exactly two broadcasts arrived, the two cancellations, so neither the load nor the
        // expand sent anything else.
        assertEquals(2, received.size());
    }

    @Test
    public void theStoredStatusTellsWhetherTheManagerIsBusy() {
        // Nothing has run yet, so no status is stored.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app()));
        // With no current playlist and no resource arrays in the intent, the expand ends in
        // ERROR_EXPANDING and leaves the manager not loading.
        Host.run(MANAGER, intent(PlaylistManager.ACTION_EXPAND));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.readStatus(app()));
        assertFalse(PlaylistManager.isLoading(app()));

        for (PlaylistStatus status : new PlaylistStatus[]{PlaylistStatus.EXPANDING, PlaylistStatus.LOADING, PlaylistStatus.SAVING}) {
            // Writes each busy status straight into the preferences, under the same name and key
            // that readStatus uses.
            app().getSharedPreferences(PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PlaylistManager.PREFS_PLAYLIST_STATUS, status.name()).commit();
            // Traced over the three statuses: isExpanding holds only for EXPANDING, isLoading for
            // EXPANDING and LOADING, and isSaving for EXPANDING and SAVING.
            assertEquals(status == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(app()));
            assertEquals(status != PlaylistStatus.SAVING, PlaylistManager.isLoading(app()));
            assertEquals(status != PlaylistStatus.LOADING, PlaylistManager.isSaving(app()));
        }
    }
}
