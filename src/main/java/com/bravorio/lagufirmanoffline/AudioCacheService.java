/*
 * Keeps a map of audio download state per cache file (AudioCacheMap) and drives the downloader,
 * saver, loader and updater services through intents, listening to their local broadcasts and
 * re-sending results under its own AudioCache actions. onStartCommand dispatches save, load,
 * download and delete actions; enqueueDownload marks an item QUEUED, starts FileDownloader and
 * records the uri as pending, and FileDownloaderReceiver moves the item through DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. A count of open downloads keeps the service in the foreground,
 * and when it reaches zero the current map is saved if it changed. The savingFileName,
 * loadingFileName and pendingFileName fields keep one save and one load per file name in flight
 * and chain a waiting load after a save. A static registry lets a map be found by its file name.
 */
package com.bravorio.lagufirmanoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through the ServiceBinder returned by onBind; started clients
 * send action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheOperations {
   /**
    * Static, so it is shared by every instance and outlives a destroyed service. It is created
    * lazily by registerMap and keyed by cache file name. startSaver registers the map before it
    * sends only the file name, so the map can be looked up from that name.
    */
   private static Map<String, AudioCacheMap> registeredCacheMaps;
   /**
    * Raised once by every enqueueDownload call that passes the pending check and lowered by
    * finishOneDownload, which clamps it at zero.
    */
   private int activeDownloadCount;
   AudioCacheMap cacheMap;
   private AudioCacheMap.CacheMapListener cacheMapListener;
   LocalBroadcastManager localBroadcaster;
   private NotificationCompat.Builder notificationBuilder;
   private NotificationManager notificationManager;
   /**
    * Uris whose download was started or reported as downloading. The field is null rather than
    * empty when no uri is pending; markPending recreates it.
    */
   private Set<String> pendingDownloads;
   private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
   private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
   private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
   /**
    * Set on every item state change and after each load or merge; hasPendingChanges compares it
    * with lastSaveTime.
    */
   private long lastChangeTime;
   private long lastSaveTime;
   /**
    * Time the last save was started. A completed save copies it into lastSaveTime, so changes made
    * during the save still count as unsaved.
    */
   private long saveStartTime;
   private AudioCacheOperations.ItemStateListener stateForwarder;
   private AudioCacheOperations.ItemStateListener externalListener;
   /**
    * File whose load waits for the running save; startLoad and the saver receiver clear it once
    * the load has been started.
    */
   private String pendingFileName;
   /**
    * Name of the file being saved, or "" when no save runs; startSaver refuses a second save of
    * the same name while it is set.
    */
   private String savingFileName;
   /**
    * Name of the file being loaded, or "" when none; startLoad refuses to start the same load
    * twice, and the loader receiver clears it when the load ends.
    */
   private String loadingFileName;
   String currentFileName;

   /**
    * Runs before onCreate, so the service already has a map and both listeners. The broadcaster
    * used by the listeners is only assigned in onCreate.
    */
   public AudioCacheService() {
      this.currentFileName = "";
      this.pendingFileName = "";
      // Reports the result of a delete done by the map: DELETED with uri and path on success,
      // otherwise ERROR with a formatted message naming the path.
      this.cacheMapListener = new AudioCacheMap.CacheMapListener() {
         @Override
         public final void onDeleteResult(String uri, String path, boolean deleted) {
            if(deleted) {
               AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
               AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }

         }
      };
      this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.cacheMapListener);
      // Installed as each adopted map's stateListener. Every change stamps lastChangeTime, which
      // makes hasPendingChanges true until the next completed save, and is re-sent as
      // STATUS_CHANGE carrying the state's enum name and the uri.
      this.stateForwarder = new AudioCacheOperations.ItemStateListener() {
         @Override
         public final void onItemStateChanged(String uri, CacheItem.State state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.bravorio.lagufirmanoffline.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory("android.intent.category.DEFAULT");
            statusIntent.putExtra("com.bravorio.lagufirmanoffline.extra.STATUS", state.name());
            statusIntent.putExtra("com.bravorio.lagufirmanoffline.extra.FILE", uri);
            AudioCacheService.this.localBroadcaster.sendBroadcast(statusIntent);
            if(AudioCacheService.this.externalListener != null) {
               AudioCacheService.this.externalListener.onItemStateChanged(uri, state);
            }

         }
      };
   }

   /**
    * Passed as the first constructor argument of every AudioCacheMap this service creates.
    */
   static int getDefaultCacheSize() {
      return 1024;
   }

   /**
    * Stores true under "notfound_" plus the name in the private "AudioCacheService" preferences,
    * so "a.cache" gives the key "notfound_a.cache". A null or empty name writes nothing, and apply
    * writes asynchronously.
    */
   private static void markNotFound(Context context, String fileName) {
      if(fileName != null && fileName.length() > 0) {
         SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putBoolean("notfound_" + fileName, true);
               editor.apply();
            }

         }
      }
   }

   /**
    * The count is raised before startForeground. It uses the same notification id as the PROGRESS
    * updates, so those updates replace this notification in place.
    */
   private void startForegroundWith(Notification notification) {
      ++this.activeDownloadCount;
      this.startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * Hands a finished download that belongs to another cache file to AudioCacheUpdater with the
    * SET_DOWNLOADED action. Nothing starts unless all three strings are non-empty. The source
    * extras are copied first, so the three explicit extras override any copied values under the
    * same keys.
    */
   private void startUpdater(String cacheFileName, String key, String path, Intent sourceIntent) {
      if(cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
         Intent updaterIntent = new Intent("com.bravorio.lagufirmanoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
         if(sourceIntent != null) {
            updaterIntent.putExtras(sourceIntent.getExtras());
         }

         updaterIntent.putExtra("com.bravorio.lagufirmanoffline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
         updaterIntent.putExtra("com.bravorio.lagufirmanoffline.extra.KEY", key);
         updaterIntent.putExtra("com.bravorio.lagufirmanoffline.extra.PATH", path);
         ContextCompat.startForegroundService(this, updaterIntent);
      }
   }

   /**
    * A null or empty name is ignored, and a null map removes the entry for that name instead of
    * storing null, since ConcurrentHashMap rejects null values.
    */
   public static void registerMap(String fileName, AudioCacheMap map) {
      if(fileName != null && fileName.length() > 0) {
         if(registeredCacheMaps == null) {
            registeredCacheMaps = new ConcurrentHashMap<>();
         }

         if(map != null) {
            registeredCacheMaps.put(fileName, map);
         } else {
            registeredCacheMaps.remove(fileName);
         }
      }

   }

   /**
    * Does nothing for an empty name, a null map or a name already being saved. The map is
    * registered before the saver starts so it can be found by the file name in the intent, and
    * saveStartTime is taken just before the start.
    */
   private void startSaver(String fileName, AudioCacheMap map) {
      if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFileName)) {
         Intent saverIntent = new Intent(this, AudioCacheSaver.class);
         registerMap(fileName, map);
         saverIntent.putExtra("com.bravorio.lagufirmanoffline.extra.FILENAME", fileName);
         this.savingFileName = fileName;
         this.saveStartTime = System.currentTimeMillis();
         ContextCompat.startForegroundService(this, saverIntent);
      }

   }

   /**
    * Returns null for an empty name, before any registration, or when nothing is registered under
    * the name.
    */
   public static AudioCacheMap getRegisteredMap(String fileName) {
      return fileName != null && fileName.length() > 0 && registeredCacheMaps != null?registeredCacheMaps.get(fileName):null;
   }

   // Merges a cache loaded from another file into the current one, then deletes that file.
   private boolean mergeMap(String fileName) {
      // The current file is never merged into itself. The method returns true only when a map was
      // registered under the other name. The loaded map takes over both listeners, absorbs the
      // entries of the map in use, and then replaces it.
      if(fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFileName)) {
         AudioCacheMap loadedMap = getRegisteredMap(fileName);
         if(loadedMap != null) {
            loadedMap.deleteListener = this.cacheMapListener;
            loadedMap.stateListener = this.stateForwarder;
            if(loadedMap != this.cacheMap && this.cacheMap != null) {
               loadedMap.mergeFrom(this.cacheMap);
            }

            this.cacheMap = loadedMap;
            // The merged map is now registered under the current file name, so later saves of the
            // current file write the merged data.
            registerMap(this.currentFileName, this.cacheMap);

            File cacheFile = this.getFileStreamPath(fileName);
            String cacheFilePath = cacheFile.getAbsolutePath();
            if(cacheFile.exists()) {
               // The stored file of the merged cache is deleted in the background, and the result
               // of the delete is ignored.
               new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override
                  public final void onDeleted(boolean deleted) {
                  }
               }).execute(cacheFilePath);
            }

            // The source file is flagged as not found and its registry entry is dropped, so
            // getRegisteredMap no longer returns that map for its old name.
            markNotFound(this, fileName);
            if(fileName != null && fileName.length() > 0 && registeredCacheMaps != null) {
               registeredCacheMaps.remove(fileName);
            }
            return true;
         }
      }

      return false;
   }

   /**
    * Saves the current file only when a change is newer than the last completed save; startSaver
    * also skips an empty currentFileName.
    */
   private void saveIfChanged() {
      if(this.hasPendingChanges()) {
         this.startSaver(this.currentFileName, this.cacheMap);
      }

   }

   /**
    * Uses the same FROM_URI and TO_PATH extras as DELETED and DOWNLOADED, so one receiver can read
    * all three.
    */
   private void broadcastAlreadyInCache(String uri, String path) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.bravorio.lagufirmanoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.bravorio.lagufirmanoffline.extra.FROM_URI", uri);
      broadcast.putExtra("com.bravorio.lagufirmanoffline.extra.TO_PATH", path);
      this.localBroadcaster.sendBroadcast(broadcast);
   }

   final void broadcastCancelled(String fileName) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.bravorio.lagufirmanoffline.AudioCache.broadcast.CANCELLED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.bravorio.lagufirmanoffline.extra.FILENAME", fileName);
      this.localBroadcaster.sendBroadcast(broadcast);
   }

   final void broadcastDeleted(String uri, String path) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.bravorio.lagufirmanoffline.AudioCache.broadcast.DELETED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.bravorio.lagufirmanoffline.extra.FROM_URI", uri);
      broadcast.putExtra("com.bravorio.lagufirmanoffline.extra.TO_PATH", path);
      this.localBroadcaster.sendBroadcast(broadcast);
   }

   final void broadcastDownloaded(String uri, String path) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.bravorio.lagufirmanoffline.AudioCache.broadcast.DOWNLOADED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.bravorio.lagufirmanoffline.extra.FROM_URI", uri);
      broadcast.putExtra("com.bravorio.lagufirmanoffline.extra.TO_PATH", path);
      this.localBroadcaster.sendBroadcast(broadcast);
   }

   /**
    * Unlike broadcastErrorMessage, it carries no ERROR_MESSAGE and an empty FILE extra, so
    * receivers cannot tell which item failed.
    */
   final void broadcastError() {
      Intent broadcast = new Intent();
      broadcast.setAction("com.bravorio.lagufirmanoffline.AudioCache.broadcast.ERROR");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.bravorio.lagufirmanoffline.extra.FILE", "");
      this.localBroadcaster.sendBroadcast(broadcast);
   }

   final void broadcastErrorMessage(String uri, String message) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.bravorio.lagufirmanoffline.AudioCache.broadcast.ERROR");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.bravorio.lagufirmanoffline.extra.ERROR_MESSAGE", message);
      broadcast.putExtra("com.bravorio.lagufirmanoffline.extra.FILE", uri);
      this.localBroadcaster.sendBroadcast(broadcast);
   }

   final void broadcastLoaded(String fileName) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.bravorio.lagufirmanoffline.AudioCache.broadcast.LOADED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.bravorio.lagufirmanoffline.extra.FILENAME", fileName);
      this.localBroadcaster.sendBroadcast(broadcast);
   }

   /**
    * Acts only when a map exists, the uri is non-empty, the device is connected and the item is
    * flagged cached. It then returns true even if the path is empty or the later delete fails. An
    * existing file is deleted asynchronously and the item is reset to uncached and READY only on
    * success. A file that is already gone is reset at once, with no DELETED broadcast.
    */
   public final boolean deleteItem(final String uri) {
      if(this.cacheMap != null && uri != null && uri.length() > 0 && ConnectivityChecker.isConnected() && this.cacheMap.isCached(uri)) {
         final String itemPath = this.cacheMap.getPath(uri);
         if(itemPath != null && itemPath.length() > 0) {
            File itemFile = new File(itemPath);
            if(itemFile.exists()) {
               FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                  @Override
                  public final void onDeleted(boolean deleted) {
                     if(deleted) {
                        AudioCacheService.this.cacheMap.setCached(uri, false);
                        AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.READY);
                        AudioCacheService.this.broadcastDeleted(uri, itemPath);
                     } else {
                        AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, itemPath));
                     }

                  }
               };
               new FileDeleteTask(deleteCallback).execute(itemPath);
            } else {
               this.cacheMap.setCached(uri, false);
               this.cacheMap.setState(uri, CacheItem.State.READY);
            }
         }

         return true;
      }

      return false;
   }

   /**
    * A plain download with no overwrite, no autoplay and no autoplay intent.
    */
   public final boolean downloadFile(String uri) {
      return this.enqueueDownload(uri, false, false, null);
   }

   /**
    * A uri that is already pending returns true before the count is touched, so repeating a
    * request neither raises the count nor starts a second download.
    */
   public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
      if(this.isPending(uri)) {
         return true;
      }

      // Every call that gets past the pending check raises activeDownloadCount and posts the
      // foreground notification; a call that starts no download lowers it again. finishOneDownload
      // lowers the count and only leaves the foreground state at zero.
      Notification notification = this.getNotificationBuilder().setContentText("").build();
      this.startForegroundWith(notification);
      if(this.cacheMap != null && uri != null && uri.length() > 0) {
         // The cached flag alone is not trusted. Only when the stored file still exists is the
         // request answered with READY and ALREADY_IN_CACHE, and the count raised above is
         // balanced. A cached flag with a missing file falls through to a new download.
         if(!overwrite && this.cacheMap.isCached(uri)) {
            String cachedPath = this.cacheMap.getPath(uri);
            File cachedFile = new File(cachedPath);
            if(cachedFile.exists()) {
               this.cacheMap.setState(uri, CacheItem.State.READY);
               this.broadcastAlreadyInCache(uri, cachedPath);
               this.finishOneDownload();
               return true;
            }
         }

         // When offline, no download is queued and the method falls to the failure path below.
         if(ConnectivityChecker.isConnected()) {
            this.cacheMap.setState(uri, CacheItem.State.QUEUED);
            File cacheDirectory = new File(this.cacheMap.getDirectory());
            cacheDirectory.mkdirs();
            // The new file name is stored before getPath is called for TO_PATH, so the target path
            // reflects the freshly generated name.
            String fileName = this.cacheMap.generateFileName(uri);
            this.cacheMap.setFileName(uri, fileName);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.bravorio.lagufirmanoffline.extra.FROM_URI", uri);
            downloadIntent.putExtra("com.bravorio.lagufirmanoffline.extra.TO_PATH", this.cacheMap.getPath(uri));
            downloadIntent.putExtra("com.bravorio.lagufirmanoffline.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.bravorio.lagufirmanoffline.extra.AUTOPLAY", autoplay);
            // Records which cache file was current when the download started.
            // FileDownloaderReceiver compares this extra with currentFileName to decide whether
            // the result belongs to the map in use.
            downloadIntent.putExtra("com.bravorio.lagufirmanoffline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            downloadIntent.putExtra("com.bravorio.lagufirmanoffline.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent != null) {
               downloadIntent.putExtra("com.bravorio.lagufirmanoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            downloadIntent.putExtra("com.bravorio.lagufirmanoffline.extra.OVERWRITE", false);
            // The downloader is given text/html as a type it must not accept for this request.
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.bravorio.lagufirmanoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            this.startService(downloadIntent);
            // Pending is set only after the downloader was started, so the early return above
            // covers the uri from now until its receiver outcome removes it.
            this.markPending(uri);
            return true;
         }
      }

      // Reached with no map, an empty uri or no connection. It undoes the count raised above and
      // reports false.
      this.finishOneDownload();
      return false;
   }

   /**
    * Drops the set once it is empty, which keeps the null-means-none rule that isPending relies
    * on.
    */
   private void removePending(String uri) {
      if(this.pendingDownloads != null) {
         this.pendingDownloads.remove(uri);
         if(this.pendingDownloads.isEmpty()) {
            this.pendingDownloads = null;
         }
      }

   }

   /**
    * The foreground notification stays up until every open download has finished. For example,
    * with two downloads enqueued the count is 2; the first finish gives 1 and changes nothing, and
    * the second gives 0, saves if changed and removes the notification. An extra call at 0 is
    * clamped back to 0.
    */
   private void finishOneDownload() {
      --this.activeDownloadCount;
      if(this.activeDownloadCount <= 0) {
         this.activeDownloadCount = 0;
         this.saveIfChanged();
         this.stopForeground(true);
      }

   }

   /**
    * Like the getters below, it returns "" or an empty item instead of failing when the map is
    * null, which is the case after onDestroy.
    */
   public final String getCacheDirectory() {
      return this.cacheMap != null?this.cacheMap.getDirectory():"";
   }

   public final CacheItem getItem(String uri) {
      return this.cacheMap != null?this.cacheMap.getItem(uri):CacheItem.empty();
   }

   public final String getItemFileName(String uri) {
      return this.cacheMap != null?this.cacheMap.getFileName(uri):"";
   }

   public final String getItemPath(String uri) {
      return this.cacheMap != null?this.cacheMap.getPath(uri):"";
   }

   /**
    * Built once and reused, so the PROGRESS handler updates the same builder. The "audio_cache"
    * channel must exist on Android O and later, which onCreate ensures.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if(this.notificationBuilder == null) {
         this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
      }

      return this.notificationBuilder;
   }

   public final boolean hasItem(String uri) {
      return this.cacheMap != null && this.cacheMap.contains(uri);
   }

   /**
    * Example: a change at time 1050 and a last completed save started at 1000 gives true; after a
    * save that started at 1100 completes, it gives false.
    */
   private boolean hasPendingChanges() {
      return this.lastChangeTime > this.lastSaveTime;
   }

   /**
    * A null path gives "". The result only serves as the notification text in the PROGRESS
    * handler.
    */
   static String fileNameOf(String path) {
      String result;

      if(path == null) {
         result = "";
      } else {
         // A backslash is tried only when no '/' is present.
         // Example: "music/a.mp3" gives "a.mp3", "a\\b.mp3" gives "b.mp3", and "x" gives "x".
         int index = path.lastIndexOf('/');

         if(index < 0) {
            index = path.lastIndexOf('\\');
         }

         if(index >= 0) {
            result = path.substring(index + 1);
         } else {
            result = path;
         }
      }
      return result;
   }

   /**
    * Null-safe for both a missing set and a null uri.
    */
   final boolean isPending(String uri) {
      return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
   }

   public final boolean isItemCached(String uri) {
      return this.cacheMap != null && this.cacheMap.isCached(uri);
   }

   private void markPending(String uri) {
      if(this.pendingDownloads == null) {
         this.pendingDownloads = new ArraySet<>();
      }

      this.pendingDownloads.add(uri);
   }

   /**
    * Each bind gets a new ServiceBinder wrapping this instance.
    */
   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<>(this);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.localBroadcaster = LocalBroadcastManager.getInstance(this);
      // "notification" is the value of Context.NOTIFICATION_SERVICE.
      this.notificationManager = (NotificationManager)this.getSystemService("notification");
      // Notification channels exist only from Android O. Low importance, hidden on the lock
      // screen, with no badge, lights or vibration, keeps the download notification quiet.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // The channel id must match the "audio_cache" id used by the notification builder.
         NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         this.notificationManager.createNotificationChannel(channel);
      }

      // A null map or the shared AudioCacheMap.EMPTY is replaced by a fresh map, so the service
      // never writes into EMPTY.
      if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
         this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.cacheMapListener);
      }

      // The map built in the constructor had only a delete listener, so state changes reach
      // stateForwarder only from here on.
      this.cacheMap.stateListener = this.stateForwarder;
      // Each receiver is registered only while its field is null, so a second onCreate on the same
      // instance does not register twice.
      if(this.downloaderReceiver == null) {
         IntentFilter downloaderFilter = new IntentFilter("com.bravorio.lagufirmanoffline.FileDownloader.broadcast.DOWNLOADED");
         downloaderFilter.addAction("com.bravorio.lagufirmanoffline.FileDownloader.broadcast.DOWNLOADING");
         downloaderFilter.addAction("com.bravorio.lagufirmanoffline.FileDownloader.broadcast.PROGRESS");
         downloaderFilter.addAction("com.bravorio.lagufirmanoffline.FileDownloader.broadcast.CANCELLED");
         downloaderFilter.addAction("com.bravorio.lagufirmanoffline.FileDownloader.broadcast.ERROR");
         downloaderFilter.addCategory("android.intent.category.DEFAULT");
         this.downloaderReceiver = new FileDownloaderReceiver();
         this.localBroadcaster.registerReceiver(this.downloaderReceiver, downloaderFilter);
      }

      if(this.saverReceiver == null) {
         IntentFilter saverFilter = new IntentFilter("com.bravorio.lagufirmanoffline.AudioCacheSaver.broadcast.SAVED");
         saverFilter.addAction("com.bravorio.lagufirmanoffline.AudioCacheSaver.broadcast.CANCELLED");
         saverFilter.addAction("com.bravorio.lagufirmanoffline.AudioCacheSaver.broadcast.ERROR");
         saverFilter.addCategory("android.intent.category.DEFAULT");
         this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
         this.localBroadcaster.registerReceiver(this.saverReceiver, saverFilter);
         // A fresh saver receiver means no save is being tracked, so the guard name is reset with
         // it; the loader guard below is reset the same way.
         this.savingFileName = "";
      }

      if(this.loaderReceiver == null) {
         IntentFilter loaderFilter = new IntentFilter("com.bravorio.lagufirmanoffline.AudioCacheLoader.broadcast.LOADED");
         loaderFilter.addAction("com.bravorio.lagufirmanoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         loaderFilter.addAction("com.bravorio.lagufirmanoffline.AudioCacheLoader.broadcast.CANCELLED");
         loaderFilter.addAction("com.bravorio.lagufirmanoffline.AudioCacheLoader.broadcast.ERROR");
         loaderFilter.addCategory("android.intent.category.DEFAULT");
         this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
         this.localBroadcaster.registerReceiver(this.loaderReceiver, loaderFilter);
         this.loadingFileName = "";
      }

      if(this.updaterReceiver == null) {
         IntentFilter updaterFilter = new IntentFilter("com.bravorio.lagufirmanoffline.AudioCacheUpdater.broadcast.SAVED");
         updaterFilter.addAction("com.bravorio.lagufirmanoffline.AudioCacheUpdater.broadcast.CANCELLED");
         updaterFilter.addAction("com.bravorio.lagufirmanoffline.AudioCacheUpdater.broadcast.ERROR");
         updaterFilter.addCategory("android.intent.category.DEFAULT");
         this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
         this.localBroadcaster.registerReceiver(this.updaterReceiver, updaterFilter);
      }

   }

   /**
    * Receivers are unregistered first, so no broadcast can arrive while the map is being torn
    * down.
    */
   @Override
   public void onDestroy() {
      if(this.downloaderReceiver != null) {
         this.localBroadcaster.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if(this.saverReceiver != null) {
         this.localBroadcaster.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.savingFileName = "";
      }

      if(this.loaderReceiver != null) {
         this.localBroadcaster.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.loadingFileName = "";
      }

      if(this.updaterReceiver != null) {
         this.localBroadcaster.unregisterReceiver(this.updaterReceiver);
         this.updaterReceiver = null;
      }

      // Must run before cacheMap is nulled because it reads the map. startSaver registers the map
      // statically, so the saver can still find it after this service lets go of it.
      this.saveIfChanged();
      if(this.cacheMap != null) {
         // Listeners are detached so a map kept in the registry no longer calls into the destroyed
         // service.
         this.cacheMap.stateListener = null;
         this.cacheMap.deleteListener = null;
      }

      this.cacheMap = null;
      super.onDestroy();
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      String fileName;
      // START and SET_ITEM do no work here and fall through to the return; any other unknown
      // action is ignored the same way.
      if(!action.equals("com.bravorio.lagufirmanoffline.AudioCache.action.START")) {
         if(action.equals("com.bravorio.lagufirmanoffline.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FILENAME");
            // An empty FILENAME extra falls back to the current file, and a save with no name at
            // all is then dropped by startSaver.
            if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
               fileName = this.currentFileName;
            }

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even when nothing
            // changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.bravorio.lagufirmanoffline.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || this.hasPendingChanges()) {
               this.startSave(fileName);
            }
         } else if(action.equals("com.bravorio.lagufirmanoffline.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
               fileName = this.currentFileName;
            }

            this.startLoad(fileName);
         } else if(!action.equals("com.bravorio.lagufirmanoffline.AudioCache.action.SET_ITEM")) {
            if(action.equals("com.bravorio.lagufirmanoffline.AudioCache.action.DOWNLOAD")) {
               String uri = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FROM_URI");
               boolean overwrite = intent.getBooleanExtra("com.bravorio.lagufirmanoffline.extra.OVERWRITE", false);
               boolean autoplay = intent.getBooleanExtra("com.bravorio.lagufirmanoffline.extra.AUTOPLAY", false);
               PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravorio.lagufirmanoffline.extra.AUTOPLAY_INTENT");
               this.enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
            } else if(action.equals("com.bravorio.lagufirmanoffline.AudioCache.action.DELETE")) {
               String uri = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FROM_URI");
               this.deleteItem(uri);
            }
         }
      }

      // The service is not restarted with a null intent after being killed.
      return START_NOT_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent intent) {
      super.onTaskRemoved(intent);
   }

   @Override
   public boolean onUnbind(Intent intent) {
      return true;
   }

   /**
    * This setter and the ones below do nothing once the map is null.
    */
   public final void setItemFlag(String uri, boolean flag) {
      if(this.cacheMap != null) {
         this.cacheMap.setCached(uri, flag);
      }

   }

   public final void setItemSize(String uri, int size) {
      if(this.cacheMap != null) {
         this.cacheMap.setSize(uri, size);
      }

   }

   public final void setItemSizeAndState(String uri, int size, CacheItem.State state) {
      if(this.cacheMap != null) {
         this.cacheMap.setSizeAndState(uri, size, state);
      }

   }

   public final void setItemState(String uri, CacheItem.State state) {
      if(this.cacheMap != null) {
         this.cacheMap.setState(uri, state);
      }

   }

   /**
    * A name that is already loading is not loaded again. A deferred load for the same name is
    * cleared because it has now started.
    */
   final void startLoad(String fileName) {
      if(fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
         Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
         loaderIntent.putExtra("com.bravorio.lagufirmanoffline.extra.FILENAME", fileName);
         this.loadingFileName = fileName;
         this.startService(loaderIntent);
         if(fileName.equals(this.pendingFileName)) {
            this.pendingFileName = "";
         }
      }

   }

   /**
    * Always saves the map currently in use, under whatever name is given.
    */
   final void startSave(String fileName) {
      this.startSaver(fileName, this.cacheMap);
   }

   /**
    * With no map registered for the name, a new empty map is registered under it and loaded from
    * the file in the background. Otherwise the registered map is adopted with this service's
    * listeners and, when merge is set, takes in the entries of the map in use. The current name
    * changes in both cases, after startLoad has been called.
    */
   final void switchCache(String fileName, boolean merge) {
      AudioCacheMap registeredMap = getRegisteredMap(fileName);
      if(registeredMap == null) {
         this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.cacheMapListener);
         this.cacheMap.stateListener = this.stateForwarder;
         registerMap(fileName, this.cacheMap);
         this.startLoad(fileName);
      } else {
         registeredMap.deleteListener = this.cacheMapListener;
         registeredMap.stateListener = this.stateForwarder;
         if(merge && this.cacheMap != null && registeredMap != this.cacheMap) {
            registeredMap.mergeFrom(this.cacheMap);
         }

         this.cacheMap = registeredMap;
      }

      this.currentFileName = fileName;
   }

   /**
    * Loads are matched by the FILENAME extra against currentFileName and loadingFileName. Outcomes
    * for other names only clear the guard or are ignored.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.bravorio.lagufirmanoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FILENAME");
            if(fileName != null && fileName.length() > 0) {
               // A merge-and-delete load is folded into the current map by mergeMap. When no map
               // was registered under that name, mergeMap returns false and nothing else happens.
               if(intent.getBooleanExtra("com.bravorio.lagufirmanoffline.extra.MERGE_AND_DELETE", false)) {
                  if(AudioCacheService.this.mergeMap(fileName)) {
                     AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                     AudioCacheService.this.broadcastLoaded(fileName);
                     return;
                  }
               } else if(fileName.equals(AudioCacheService.this.currentFileName)) {
                  AudioCacheService.this.switchCache(fileName, true);
                  if(fileName.equals(AudioCacheService.this.pendingFileName)) {
                     AudioCacheService.this.pendingFileName = "";
                  }

                  AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                  AudioCacheService.this.broadcastLoaded(fileName);
                  AudioCacheService.this.loadingFileName = "";
               } else if(fileName.equals(AudioCacheService.this.loadingFileName)) {
                  AudioCacheService.this.loadingFileName = "";
               }
            }
            return;
         }

         if("com.bravorio.lagufirmanoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.loadingFileName = "";
            }
            return;
         }

         if("com.bravorio.lagufirmanoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String fileName = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FILENAME");
            // A missing file for a merge-and-delete load is only recorded in preferences; no error
            // is broadcast for it.
            if(intent.getBooleanExtra("com.bravorio.lagufirmanoffline.extra.MERGE_AND_DELETE", false)) {
               AudioCacheService.markNotFound(AudioCacheService.this, fileName);
               return;
            }

            if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.loadingFileName = "";
            }
            return;
         }

         if("com.bravorio.lagufirmanoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FILENAME");
            // Errors from merge-and-delete loads are ignored. Only the tracked load reports an
            // error and releases its guard.
            if(!intent.getBooleanExtra("com.bravorio.lagufirmanoffline.extra.MERGE_AND_DELETE", false)
                  && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.loadingFileName = "";
            }
         }
      }
   }

   /**
    * Each outcome for the tracked save releases savingFileName and then starts a deferred load, so
    * a load waiting on a save runs whether the save succeeded, was cancelled or failed.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.bravorio.lagufirmanoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FILENAME");
            // Example: a save starts at 1000, an item changes at 1050 and SAVED arrives;
            // lastSaveTime becomes 1000, which is below 1050, so hasPendingChanges stays true.
            if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
               // A change made after the save started may be missing from the file, so it counts
               // as unsaved.
               AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
               Intent savedIntent = new Intent();
               savedIntent.setAction("com.bravorio.lagufirmanoffline.AudioCache.broadcast.SAVED");
               savedIntent.addCategory("android.intent.category.DEFAULT");
               savedIntent.putExtra("com.bravorio.lagufirmanoffline.extra.FILENAME", fileName);
               AudioCacheService.this.localBroadcaster.sendBroadcast(savedIntent);
               AudioCacheService.this.savingFileName = "";
               if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                  AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                  AudioCacheService.this.pendingFileName = "";
               }
            }
            return;
         }

         if("com.bravorio.lagufirmanoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.savingFileName = "";
               if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                  AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                  AudioCacheService.this.pendingFileName = "";
               }
            }
            return;
         }

         if("com.bravorio.lagufirmanoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.savingFileName = "";
               if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                  AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
                  AudioCacheService.this.pendingFileName = "";
               }
            }
         }
      }
   }

   /**
    * Handles results of startUpdater requests. SAVED always rebroadcasts DOWNLOADED for the key,
    * but lowers the download count only when this service still holds the key as pending.
    * CANCELLED and ERROR only clear pending and the count, with no broadcast.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.bravorio.lagufirmanoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String key = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.KEY");
            if(key != null && key.length() > 0) {
               String path = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.PATH");
               if(intent.getBooleanExtra("com.bravorio.lagufirmanoffline.extra.AUTOPLAY", false)) {
                  PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravorio.lagufirmanoffline.extra.AUTOPLAY_INTENT");
                  if(autoplayIntent != null) {
                     try {
                        // A cancelled autoplay intent is ignored, so the DOWNLOADED broadcast
                        // below still goes out.
                        autoplayIntent.send();
                     } catch (PendingIntent.CanceledException e) {
                     }
                  }
               }

               if(AudioCacheService.this.isPending(key)) {
                  AudioCacheService.this.removePending(key);
                  AudioCacheService.this.broadcastDownloaded(key, path);
                  AudioCacheService.this.finishOneDownload();
               } else {
                  AudioCacheService.this.broadcastDownloaded(key, path);
               }
            }
         } else if("com.bravorio.lagufirmanoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String key = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.KEY");
            if(key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
               AudioCacheService.this.removePending(key);
               AudioCacheService.this.finishOneDownload();
            }
         } else if("com.bravorio.lagufirmanoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.KEY");
            if(key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
               AudioCacheService.this.removePending(key);
               AudioCacheService.this.finishOneDownload();
            }
         }

      }
   }

   /**
    * isCurrentCache is true when the event's AUDIO_CACHE_FILENAME equals the current file. Events
    * from another cache file still update the map in use when it contains the uri.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String cacheFileName = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.AUDIO_CACHE_FILENAME");
         boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);

         // This is a separate if rather than part of the chain below, which works because the
         // actions are distinct. The uri is added to the pending set here too.
         if("com.bravorio.lagufirmanoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri))) {
               String toPath = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.TO_PATH");
               AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.DOWNLOADING);
               AudioCacheService.this.markPending(uri);
               Intent downloadingIntent = new Intent();
               downloadingIntent.setAction("com.bravorio.lagufirmanoffline.AudioCache.broadcast.DOWNLOADING");
               downloadingIntent.addCategory("android.intent.category.DEFAULT");
               downloadingIntent.putExtra("com.bravorio.lagufirmanoffline.extra.FROM_URI", uri);
               downloadingIntent.putExtra("com.bravorio.lagufirmanoffline.extra.TO_PATH", toPath);
               AudioCacheService.this.localBroadcaster.sendBroadcast(downloadingIntent);
            }
         }

         // Updates the map in use when the event is for it, and separately hands events from
         // another cache file to AudioCacheUpdater. For example, with currentFileName "b" and an
         // event for "a" whose uri the map contains, the item is marked cached and the updater is
         // started for "a".
         if("com.bravorio.lagufirmanoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FROM_URI");
            if(uri != null && uri.length() > 0) {
               if(isCurrentCache || AudioCacheService.this.cacheMap.contains(uri)) {
                  String toPath = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.TO_PATH");
                  AudioCacheService.this.cacheMap.setCached(uri, true);
                  AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.DOWNLOADED);
                  if(intent.getBooleanExtra("com.bravorio.lagufirmanoffline.extra.AUTOPLAY", false)) {
                     PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravorio.lagufirmanoffline.extra.AUTOPLAY_INTENT");
                     if(autoplayIntent != null) {
                        try {
                           autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                     }
                  }

                  // Must be read before removePending clears the uri, otherwise a pending download
                  // would never lower the count.
                  boolean wasPending = isCurrentCache || AudioCacheService.this.isPending(uri);
                  AudioCacheService.this.removePending(uri);
                  AudioCacheService.this.broadcastDownloaded(uri, toPath);
                  if(wasPending) {
                     AudioCacheService.this.finishOneDownload();
                  }
               }

               if(!isCurrentCache) {
                  String toPath = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.TO_PATH");
                  AudioCacheService.this.startUpdater(cacheFileName, uri, toPath, intent);
               }
            }
         } else if("com.bravorio.lagufirmanoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String uri = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FROM_URI");
            // The notification reuses the foreground id, so it updates in place; a
            // "/music/song.mp3" target shows "song.mp3". With no size extras both values default
            // to 0, and setProgress(0, 0, false) shows no bar.
            if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri))) {
               long progressBytes = intent.getLongExtra("com.bravorio.lagufirmanoffline.extra.PROGRESS_BYTES", 0L);
               long totalBytes = intent.getLongExtra("com.bravorio.lagufirmanoffline.extra.TOTAL_BYTES", 0L);
               String toPath = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.TO_PATH");
               NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
               String displayName = toPath != null?AudioCacheService.fileNameOf(toPath):"";

               Notification notification = builder.setContentText(displayName).setProgress((int)totalBytes, (int)progressBytes, false).build();
               AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            }
         } else if("com.bravorio.lagufirmanoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FROM_URI");
            // A cancel only sets the state and lowers the count; this service sends no broadcast
            // for it.
            if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri))) {
               AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.CANCELLED);
               if(isCurrentCache || AudioCacheService.this.isPending(uri)) {
                  AudioCacheService.this.removePending(uri);
                  AudioCacheService.this.finishOneDownload();
               }
            }
         } else if("com.bravorio.lagufirmanoffline.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.FROM_URI");
            // The downloader's message is passed on when present; otherwise the generic error
            // without a uri is sent.
            if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri))) {
               AudioCacheService.this.cacheMap.setState(uri, CacheItem.State.ERROR);
               String errorMessage = intent.getStringExtra("com.bravorio.lagufirmanoffline.extra.ERROR_MESSAGE");
               if(errorMessage != null && errorMessage.length() > 0) {
                  AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
               } else {
                  AudioCacheService.this.broadcastError();
               }

               if(isCurrentCache || AudioCacheService.this.isPending(uri)) {
                  AudioCacheService.this.removePending(uri);
                  AudioCacheService.this.finishOneDownload();
               }
            }
         }

      }
   }
}
