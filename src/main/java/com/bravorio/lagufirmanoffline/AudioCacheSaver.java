/*
 * Persists a registered cache index on the IntentService worker thread. It looks the map up by
 * file name through AudioCacheService.getRegisteredMap, writes it with AudioCacheMap.write into
 * the app-private file of the same name, and sends one local broadcast with the outcome. On API 26
 * and later, onCreate first puts the service in the foreground with a minimal notification on the
 * audio_cache channel; AudioCacheUpdater uses the same helper.
 */
package com.bravorio.lagufirmanoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app file of that name, and broadcasts SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
   private static final String EXTRA_FILENAME = "com.bravorio.lagufirmanoffline.extra.FILENAME";
   private static final int NOTIFICATION_ID = 2;

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   /**
    * Started with startForegroundService, a service must go to the foreground on API 26 and later.
    */
   static void startForegroundIfNeeded(Service service, int notificationId) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // Each caller passes its own id (2 here, 3 in AudioCacheUpdater), so their foreground
         // notifications do not replace each other.
         service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
      startForegroundIfNeeded(this, NOTIFICATION_ID);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent == null) {
         return;
      }

      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
      // Starting from ERROR means both an unregistered name and a failed write report ERROR.
      String result = "ERROR";
      if(map != null) {
         // MODE_PRIVATE truncates the existing file, so an IOException partway through can leave
         // it empty or partial.
         try (OutputStream out = this.openFileOutput(fileName, MODE_PRIVATE)) {
            map.write(out);
            result = "SAVED";
         } catch (IOException e) {
         }
      }

      Intent report = new Intent("com.bravorio.lagufirmanoffline.AudioCacheSaver.broadcast." + result);
      report.addCategory(Intent.CATEGORY_DEFAULT);
      report.putExtra(EXTRA_FILENAME, fileName);
      LocalBroadcastManager.getInstance(this).sendBroadcast(report);
   }
}
