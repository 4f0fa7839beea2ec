package com.bravorio.lagufirmanoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in a cache file that is not the service's current one: in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new one) KEY is marked cached
 * and DOWNLOADED with the file name of PATH, and the file is written. SAVED or ERROR carries the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
   private static final String EXTRA_PREFIX = "com.bravorio.lagufirmanoffline.extra.";
   private static final int NOTIFICATION_ID = 3;

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      AudioCacheSaver.startForegroundIfNeeded(this, NOTIFICATION_ID);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Any other action is dropped without a broadcast.
      if(intent == null || !"com.bravorio.lagufirmanoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
         return;
      }

      String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
      String result = "ERROR";
      try {
         // The registered map is preferred so the change lands in the one in memory and is not
         // lost to older file contents.
         AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
         if(map == null && this.getFileStreamPath(fileName).exists()) {
            try (InputStream in = this.openFileInput(fileName)) {
               map = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
            }
         }

         if(map == null) {
            // No registered map and no file: the written file holds only this item.
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
         }

         // Name and cached flag are set before the state, so a state listener sees them already in
         // place.
         map.setFileName(key, AudioCacheService.fileNameOf(intent.getStringExtra(EXTRA_PREFIX + "PATH")));
         map.setCached(key, true);
         map.setState(key, CacheItem.State.DOWNLOADED);
         try (OutputStream out = this.openFileOutput(fileName, MODE_PRIVATE)) {
            map.write(out);
         }

         // Reached only after the write; a failed read or write leaves ERROR.
         result = "SAVED";
      } catch (IOException e) {
      }

      Intent report = new Intent("com.bravorio.lagufirmanoffline.AudioCacheUpdater.broadcast." + result);
      report.addCategory(Intent.CATEGORY_DEFAULT);
      // Copies every request extra, so the receiver gets KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
      // back.
      report.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(report);
   }
}
