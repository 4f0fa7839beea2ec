/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and its helpers. The static current playlist is the playlist shared between requests:
 * a successful load or expand replaces it, and save and expand read it. Cancellation arrives
 * through onStartCommand on the main thread, which flags the service and the live loader or
 * expander while the worker is busy.
 */
package com.bravorio.lagufirmanoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Action names are matched in onHandleIntent; ACTION_CANCEL is also matched earlier in
     * onStartCommand.
     */
    public static final String ACTION_LOAD =
            "com.bravorio.lagufirmanoffline.Audioplayer_1578296690_9ab9c67dbf_2d262cf12a.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.bravorio.lagufirmanoffline.Audioplayer_1578296690_9ab9c67dbf_2d262cf12a.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.bravorio.lagufirmanoffline.Audioplayer_1578296690_9ab9c67dbf_2d262cf12a.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.bravorio.lagufirmanoffline.Audioplayer_1578296690_9ab9c67dbf_2d262cf12a.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME =
            "com.bravorio.lagufirmanoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.bravorio.lagufirmanoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.bravorio.lagufirmanoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bravorio.lagufirmanoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.bravorio.lagufirmanoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bravorio.lagufirmanoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.bravorio.lagufirmanoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.bravorio.lagufirmanoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.bravorio.lagufirmanoffline.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.bravorio.lagufirmanoffline.Audioplayer_1578296690_9ab9c67dbf_2d262cf12a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.bravorio.lagufirmanoffline.Audioplayer_1578296690_9ab9c67dbf_2d262cf12a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.bravorio.lagufirmanoffline.Audioplayer_1578296690_9ab9c67dbf_2d262cf12a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.bravorio.lagufirmanoffline.Audioplayer_1578296690_9ab9c67dbf_2d262cf12a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            "com.bravorio.lagufirmanoffline.Audioplayer_1578296690_9ab9c67dbf_2d262cf12a.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file holding only the persisted status under PREFS_PLAYLIST_STATUS.
     */
    public static final String PREFS_NAME = "com.bravorio.lagufirmanoffline.Audioplayer_1578296690_9ab9c67dbf_2d262cf12a.PlaylistManager";
    public static final String PREFS_PLAYLIST_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; it is written only through setCurrentPlaylist,
     * including just before the loaded and expanded broadcasts.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status last set by setStatus; broadcast extras take their status from
     * here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read by the worker, hence volatile; nothing
     * here resets it, so later load and expand requests on this instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field so that onStartCommand and onDestroy can mark an in-flight load or save;
     * loadPlaylist and savePlaylist each replace it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only in the expand branch, before expansion starts, so a cancel can reach the expander
     * mid-expand.
     */
    private volatile Playlist.PlaylistExpander expander;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    //================================================================================
    // Static Methods
    //================================================================================

    /**
     * Checks the playlist manager status in preferences. It could be any previous status set by
     * {@link #setStatus(PlaylistStatus)}.
     * @param contextWrapper The wrapping context of the application's environment
     * @return The persisted status or {@link PlaylistStatus#UNKNOWN} if status was not yet saved.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            // A missing key leaves UNKNOWN; a stored string that is not a constant name makes
            // valueOf throw IllegalArgumentException.
            if (sp.contains(PREFS_PLAYLIST_STATUS)) {
                result = PlaylistStatus.valueOf(sp.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Returns the common prefix shared by the action and broadcast names, but not by the extra
     * names.
     */
    public static String getActionPrefix() {
        return "com.bravorio.lagufirmanoffline.Audioplayer_1578296690_9ab9c67dbf_2d262cf12a.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks the playlist manager status in preferences, considering only the
     * {@link PlaylistStatus#EXPANDING} status value to return true. Others are false.
     * @param contextWrapper The wrapping context of the application's environment.
     * @return true if it's expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks the playlist manager status in preferences, considering {@link PlaylistStatus#LOADING}
     * and {@link PlaylistStatus#EXPANDING} status values to return true. Others are false.
     * @param contextWrapper The wrapping context of the application's environment.
     * @return true if it's loading or expanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here and in isSaving, so while an expand runs both report true.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks the playlist manager status in preferences, considering {@link PlaylistStatus#SAVING}
     * and {@link PlaylistStatus#EXPANDING} status values to return true. Others are false.
     * @param contextWrapper The wrapping context of the application's environment.
     * @return true if it's saving or expanding.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so onCreate must have run before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader wraps the playlist being written and its state is left alone;
        // otherwise a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An unfinished expansion is cancelled whatever the current status.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0,
                // which accepts a playlist of any age.
                long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty path fails at once with ERROR_LOADING, and the error broadcast
                // then carries no filename extra when the path was null.
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filePath, maxAgeInMillis);
                // Covers a cancel flag from onStartCommand, a cancelled loader, and an expander
                // left cancelled by an earlier expand; even a successful load is then reported as
                // CANCELLED_LOADING, with no loaded broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                    return;
                }
                if (playlist != null) {
                    // Status stays FRESH from loadPlaylist; the helper also makes this the current
                    // playlist.
                    broadcastPlaylistLoaded(playlist, filePath);
                    return;
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filePath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from the current playlist, copying its id, name and metadata
                // into a new expander.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist defaultPlaylist = PlaylistManager.getCurrentPlaylist();
                if (defaultPlaylist != null) {
                    final String playlistId = defaultPlaylist.id;
                    // All four resource ids are expected: each is passed straight to
                    // getStringArray, and an absent extra yields id 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set savePlaylist is
                    // still called and ends in ERROR_SAVING with an error broadcast.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // A cancel received before this point skips the resource reads and expansion
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources r = this.getResources();
                        if (r != null) {
                            // Assigned before expand runs so that onStartCommand or onDestroy can
                            // cancel it during expansion.
                            expander = new Playlist.PlaylistExpander(defaultPlaylist.id, defaultPlaylist.name);
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.author = defaultPlaylist.author;
                            expander.album = defaultPlaylist.album;
                            expander.artwork = defaultPlaylist.artwork;
                            expander.genre = defaultPlaylist.genre;
                            playlist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // Cancellation is checked first, so a playlist built just before the cancel is
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, before the broadcast
                        // below replaces the current playlist with it.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // Saves the expanded playlist passed in here, which the broadcast above
                        // has already made current.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist makes savePlaylist fail with ERROR_SAVING.
                Playlist playlist = PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // This call comes directly through onStartCommand
            }
        }
    }

    /**
     * This method is called whenever a new Intent is sent to the IntentService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when each intent arrives, before it is queued, so a cancel can
        // reach work already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still queued by the super call below, but onHandleIntent
                // does nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //================================================================================
    // Static Helper Methods
    //================================================================================

    static Intent createLoadIntent(Context context, String fileFullPath) {
        // Explicit intent for this service; a maximum age of 0 makes any saved playlist count as
        // fresh.
        Intent result = new Intent(
                ACTION_LOAD,
                null, context, PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileFullPath);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    //================================================================================
    // Private Instance Methods
    //================================================================================

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored before loading so a cancel can mark it while load runs.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before load, so the time spent loading is not counted in the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A loader that ends cancelled but not FAILED sets no status here and returns null;
            // the status stays LOADING until onHandleIntent records the cancellation.
            if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                long age = now - loader.timestamp;
                // A non-positive maximum age accepts a playlist of any age
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation and sends its broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Callers set the status first, since the broadcast reads it from the field; null arguments
     * leave their extras out.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            broadcast.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filePath) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending, so receivers that read
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filePath);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the current playlist is replaced before receivers are notified.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void savePlaylist(Playlist playlist, String filePath) {
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }
        // Sets SAVING again because expand-then-save enters here with status EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a load; while status is SAVING, onDestroy leaves this one
        // alone.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filePath);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filePath);
    }

    /**
     * Updates the field for this instance's broadcasts and the preferences for static readers such
     * as isLoading.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_PLAYLIST_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // status at once; this runs on the worker thread.
                editor.commit();
            }
        }
    }
}
