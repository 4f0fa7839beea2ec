package com.bravorio.lagufirmanoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
   public interface DeleteCallback {
      void onDeleted(boolean deleted);
   }

   private final DeleteCallback callback;

   public FileDeleteTask(DeleteCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      boolean deleted = true;
      for(String path : paths) {
         // &= does not short-circuit, so every path is tried even after one fails. No paths gives
         // true.
         deleted &= new File(path).delete();
      }

      return deleted;
   }

   @Override
   protected void onPostExecute(Boolean deleted) {
      // Runs on the main thread; a null callback is allowed.
      if(this.callback != null) {
         this.callback.onDeleted(deleted);
      }
   }
}
