/*
 * Models a playlist as metadata strings plus an ordered track list, with two helpers that produce
 * one. PlaylistLoader reads a saved JSON file into raw data, which the Playlist constructor then
 * maps into fields, or it saves a given playlist with a millisecond timestamp added.
 * PlaylistExpander builds a playlist from parallel string arrays. Both helpers keep a volatile
 * state enum and check it between steps, so a CANCELLED state stops further work.
 */
package com.bravorio.lagufirmanoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A saved playlist is a JSON file that also holds the time it was saved.
 */
public class Playlist {
    String id;
    String name;
    String author;
    String album;
    String artwork;
    String genre;
    /**
     * The list object is final but its contents are not; the expander adds tracks to it directly.
     */
    final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist from what the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Precondition: the loader must have parsed its file as a JSON object, because before that
        // data is null.
        JSONObject data = loader.data;
        // optString returns "" for a missing key, so absent fields become empty strings rather
        // than null.
        id = data.optString("id");
        name = data.optString("name");
        author = data.optString("author");
        album = data.optString("album");
        artwork = data.optString("artwork");
        genre = data.optString("genre");
        JSONArray trackArray = data.optJSONArray("tracks");
        // A missing or non-array tracks value gives no tracks, and entries that are not objects
        // are skipped.
        for (int i = 0; trackArray != null && i < trackArray.length(); i++) {
            JSONObject track = trackArray.optJSONObject(i);
            if (track != null) {
                tracks.add(new Track(track.optString("file"), track.optString("title"),
                        track.optString("description"), track.optString("trackType")));
            }
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONArray trackArray = new JSONArray();
        for (Track track : tracks) {
            trackArray.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("trackType", track.trackType));
        }
        // The keys match those the loader constructor reads. JSONObject.put drops a null value, so
        // a null field such as author is omitted here and comes back as "" after a reload.
        return new JSONObject().put("id", id).put("name", name).put("author", author)
                .put("album", album).put("artwork", artwork).put("genre", genre)
                .put("tracks", trackArray);
    }

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Reads a saved playlist, or writes the playlist it was given.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Volatile so that a state written on one thread is seen by load or save running on
         * another.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** The time the playlist was saved, in milliseconds. */
        long timestamp;
        private final Playlist playlist;
        private JSONObject data;

        /**
         * A loader built this way is only for load; save needs the playlist passed to the other
         * constructor.
         */
        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A file that can't be parsed ends in FAILED; a cancel during the read leaves CANCELLED.
         */
        void load(Context context, String fullPath) throws IOException {
            // The checks before and after the read let a cancel skip the parse. An IOException
            // from opening or reading propagates and leaves the state at RUNNING.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            String text;
            try (InputStream in = new FileInputStream(fullPath)) {
                text = AudioCacheMap.readText(in);
            }
            if (isCancelled()) {
                return;
            }
            try {
                data = new JSONObject(text);
                // A file that parses but lacks a numeric timestamp also ends in FAILED, with data
                // already set.
                timestamp = data.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        void save(Context context, String fullPath) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = new FileOutputStream(fullPath)) {
                // The timestamp is added only to the JSON that is written, not to the playlist. An
                // IOException from the write propagates and leaves the state at RUNNING.
                out.write(playlist.toJson().put("timestamp", System.currentTimeMillis()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // FAILED is set before rethrowing so the state shows the failure even though the
                // caller also receives the exception.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            state = LoaderState.DONE;
        }
    }

    /**
     * Builds a playlist with the given id and name from the app's track arrays.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        volatile ExpanderState state = ExpanderState.PENDING;
        String author;
        String album;
        String artwork;
        String genre;
        private final Playlist playlist;

        PlaylistExpander(String id, String name) {
            // The metadata fields stay unset until build copies them in.
            playlist = new Playlist(id, name);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds a track for each file, stopping when cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // The cancel check runs before each track, so a cancel leaves a partial track list
            // with the state CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], itemAt(titles, i), itemAt(descriptions, i), itemAt(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        private static String itemAt(String[] items, int index) {
            // The files array sets the track count, and shorter arrays are padded with "": 3 files
            // with titles {"t"} give the titles "t", "", "".
            return index < items.length ? items[index] : "";
        }

        /**
         * The fields are copied at call time onto the same Playlist object, so a later build call
         * overwrites them on the instance already returned.
         */
        Playlist build() {
            playlist.author = author;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            return playlist;
        }
    }
}
