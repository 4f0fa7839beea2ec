/*
 * Keeps the cache index in memory as an insertion-ordered LinkedHashMap from uri to CacheItem,
 * converts it to and from a JSON array, and resolves item file names against a fixed folder on
 * external storage. Setters create missing items through itemFor, which appends the item and calls
 * trim. Growing past the capacity therefore evicts the oldest entries and deletes their files in a
 * FileDeleteTask, which reports each result to the CacheMapListener. Most methods lock on the map;
 * setState calls its state listener after the lock is released.
 */
package com.bravorio.lagufirmanoffline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index: the items by uri, oldest first, holding at most the capacity given to the
 * constructor. The cached files lie in one folder for the app under the external storage.
 */
public class AudioCacheMap {
   /**
    * With capacity 0, trim drops any item as soon as it is added, so this map stays empty.
    */
   static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
   /**
    * Null means deletion results are discarded; read builds maps with it null.
    */
   CacheMapListener deleteListener;
   AudioCacheOperations.ItemStateListener stateListener;
   private final int capacity;
   /**
    * Insertion order is eviction order: a new uri goes to the end, and put on an existing key
    * keeps its place, so updating an item never makes it younger.
    */
   private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

   public AudioCacheMap(int capacity, CacheMapListener deleteListener) {
      this.capacity = capacity;
      this.deleteListener = deleteListener;
   }

   /**
    * Reads a map written by write. A file that can't be parsed gives an IOException.
    */
   static AudioCacheMap read(InputStream in, int capacity) throws IOException {
      // With no delete listener, entries evicted while reading an oversized file are dropped
      // without a report, though trim still deletes their files.
      AudioCacheMap map = new AudioCacheMap(capacity, null);
      try {
         JSONArray array = new JSONArray(readText(in));
         for(int i = 0; i < array.length(); ++i) {
            JSONObject entry = array.getJSONObject(i);
            // itemFor appends uris in file order, which rebuilds the oldest-first order; a
            // repeated uri overwrites the earlier item's fields in place.
            CacheItem item = map.itemFor(entry.getString("uri"));
            item.fileName = entry.getString("file");
            item.size = entry.getInt("size");
            item.cached = entry.getBoolean("cached");
            // valueOf throws IllegalArgumentException for an unknown state name; it is caught
            // below, together with missing or mistyped JSON fields.
            item.state = CacheItem.State.valueOf(entry.getString("state"));
         }
      } catch (JSONException | IllegalArgumentException e) {
         throw new IOException(e);
      }

      return map;
   }

   static String readText(InputStream in) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      // The loop ends when read returns -1 at end of stream; under the InputStream contract a
      // non-empty buffer never gets a 0.
      while((count = in.read(buffer)) > 0) {
         bytes.write(buffer, 0, count);
      }

      // Decoding the whole byte stream at once keeps a multi-byte UTF-8 character that is split
      // across two reads intact.
      return bytes.toString("UTF-8");
   }

   /**
    * Entries are written oldest first, which read relies on to restore the eviction order.
    */
   synchronized void write(OutputStream out) throws IOException {
      JSONArray array = new JSONArray();
      try {
         for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", entry.getKey()).put("file", item.fileName).put("size", item.size).put("cached", item.cached).put("state", item.state.name()));
         }
      } catch (JSONException e) {
         throw new IOException(e);
      }

      out.write(array.toString().getBytes("UTF-8"));
      out.flush();
   }

   synchronized boolean contains(String uri) {
      return this.items.containsKey(uri);
   }

   synchronized boolean isCached(String uri) {
      CacheItem item = this.items.get(uri);
      return item != null && item.cached;
   }

   synchronized void setCached(String uri, boolean cached) {
      // Setting the flag on an unknown uri creates the item, and that can evict the oldest one.
      this.itemFor(uri).cached = cached;
   }

   /**
    * An unknown uri gives CacheItem.empty().
    */
   synchronized CacheItem getItem(String uri) {
      // The empty item is a new object each time, so changes to it never reach the map.
      CacheItem item = this.items.get(uri);
      return item != null?item:CacheItem.empty();
   }

   String getFileName(String uri) {
      return this.getItem(uri).fileName;
   }

   synchronized void setFileName(String uri, String fileName) {
      this.itemFor(uri).fileName = fileName;
   }

   /**
    * The folder joined with the item's file name, or "" when the item has no file name.
    */
   String getPath(String uri) {
      return this.pathOf(this.getItem(uri));
   }

   private String pathOf(CacheItem item) {
      // A file name of "song.mp3", for example, gives <external
      // storage>/lagufirmanoffline/song.mp3.
      return item.fileName.isEmpty()?"":new File(this.getDirectory(), item.fileName).getPath();
   }

   String getDirectory() {
      return new File(Environment.getExternalStorageDirectory(), "lagufirmanoffline").getPath();
   }

   /**
    * A fresh name that keeps the extension of the uri's last path segment.
    */
   String generateFileName(String uri) {
      // getLastPathSegment leaves out the query, so ".../a.mp3?x=1" gives "a.mp3" and a name such
      // as "<uuid>.mp3"; a uri with no path segment gives null and no extension.
      String segment = Uri.parse(uri).getLastPathSegment();
      // Only the last extension is kept ("a.b.mp3" gives ".mp3"); a segment without a dot gets
      // none.
      int dot = segment != null?segment.lastIndexOf('.'):-1;
      return UUID.randomUUID().toString() + (dot >= 0?segment.substring(dot):"");
   }

   void setState(String uri, CacheItem.State state) {
      // Only the change is locked; the listener runs without holding the map's monitor.
      synchronized(this) {
         this.itemFor(uri).state = state;
      }

      if(this.stateListener != null) {
         this.stateListener.onItemStateChanged(uri, state);
      }
   }

   synchronized void setSize(String uri, int size) {
      this.itemFor(uri).size = size;
   }

   void setSizeAndState(String uri, int size, CacheItem.State state) {
      // These are two separately locked steps, so another thread can see the new size before the
      // new state.
      this.setSize(uri, size);
      this.setState(uri, state);
   }

   /**
    * Copies the other map's items in, replacing those with the same uri.
    */
   void mergeFrom(AudioCacheMap other) {
      Map<String, CacheItem> otherItems;
      // Copying under other's lock and then updating under this one means the two monitors are
      // never held together.
      synchronized(other) {
         otherItems = new LinkedHashMap<>(other.items);
      }

      synchronized(this) {
         for(Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            CacheItem from = entry.getValue();
            // Fresh copies keep later changes in either map from showing in the other.
            CacheItem item = new CacheItem();
            item.fileName = from.fileName;
            item.size = from.size;
            item.cached = from.cached;
            item.state = from.state;
            this.items.put(entry.getKey(), item);
         }

         // trim runs once after all the puts, so the map can briefly exceed capacity: with
         // capacity 2 holding a, b and merging b, c, it holds a, b, c and then drops a.
         this.trim();
      }
   }

   private CacheItem itemFor(String uri) {
      CacheItem item = this.items.get(uri);
      if(item == null) {
         item = new CacheItem();
         this.items.put(uri, item);
         // With capacity 0 the item just added is evicted at once, and the caller edits a detached
         // item.
         this.trim();
      }

      return item;
   }

   /**
    * Drops the oldest items while more than capacity are held, deleting their files.
    */
   private void trim() {
      Iterator<Map.Entry<String, CacheItem>> oldest = this.items.entrySet().iterator();
      // The hasNext check stops the loop once every entry has been removed, for instance when
      // capacity is negative.
      while(this.items.size() > this.capacity && oldest.hasNext()) {
         Map.Entry<String, CacheItem> entry = oldest.next();
         oldest.remove();
         final String uri = entry.getKey();
         final String path = this.pathOf(entry.getValue());
         // Items without a file name, or whose file no longer exists, are removed with no delete
         // task and no listener call.
         if(!path.isEmpty() && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
               @Override
               public final void onDeleted(boolean deleted) {
                  // The listener field is read when the task reports back, so a listener assigned
                  // after eviction still receives the result.
                  if(AudioCacheMap.this.deleteListener != null) {
                     AudioCacheMap.this.deleteListener.onDeleteResult(uri, path, deleted);
                  }
               }
            }).execute(path);
         }
      }
   }

   public interface CacheMapListener {
      void onDeleteResult(String uri, String path, boolean deleted);
   }
}
