/*
 * Loads a saved cache index on the IntentService worker thread. Each start intent names an
 * app-private file, which AudioCacheMap.read parses with the default capacity before the result is
 * passed to AudioCacheService.registerMap. One local broadcast then reports the outcome. The
 * MERGE_AND_DELETE flag is not acted on here; it is only copied from the request into the report.
 */
package com.bravorio.lagufirmanoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new map, registers it under that name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
   private static final String EXTRA_FILENAME = "com.bravorio.lagufirmanoffline.extra.FILENAME";
   private static final String EXTRA_MERGE_AND_DELETE = "com.bravorio.lagufirmanoffline.extra.MERGE_AND_DELETE";

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent == null) {
         return;
      }

      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      String result;
      // Checking existence first keeps the two failures apart: a missing file reports
      // FILE_NOT_FOUND, while a file that exists but fails to open or parse reports ERROR.
      if(!this.getFileStreamPath(fileName).exists()) {
         result = "FILE_NOT_FOUND";
      } else {
         try (InputStream in = this.openFileInput(fileName)) {
            // The map is registered only after read returns, so a parse failure leaves nothing
            // registered under the name.
            AudioCacheService.registerMap(fileName, AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize()));
            result = "LOADED";
         } catch (IOException e) {
            result = "ERROR";
         }
      }

      // The action is the fixed prefix plus the result word; a parse failure, for example, ends in
      // ...AudioCacheLoader.broadcast.ERROR.
      Intent report = new Intent("com.bravorio.lagufirmanoffline.AudioCacheLoader.broadcast." + result);
      report.addCategory(Intent.CATEGORY_DEFAULT);
      report.putExtra(EXTRA_FILENAME, fileName);
      // A request without the flag reports false.
      report.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(report);
   }
}
