/*
 * Downloads one uri to one file per start intent; the IntentService runs requests one after
 * another on its worker thread. The code validates the extras and refuses to replace an existing
 * file unless OVERWRITE is set. It then checks the HTTP status and the content type, and streams
 * the body to disk while broadcasting throttled PROGRESS reports. Outcomes go out as DOWNLOADED or
 * ERROR broadcasts built by report, which copies every request extra, with sendError adding
 * ERROR_MESSAGE.
 */
package com.bravorio.lagufirmanoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED or ERROR. Each report carries the request's extras, so that AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT reach the receiver.
 */
public class FileDownloader extends IntentService {
   private static final String BROADCAST_PREFIX = "com.bravorio.lagufirmanoffline.FileDownloader.broadcast.";
   private static final String EXTRA_PREFIX = "com.bravorio.lagufirmanoffline.extra.";
   /**
    * At most one PROGRESS report goes out per 500 ms; the first chunk always sends one because
    * lastProgressTime starts at 0.
    */
   private static final long PROGRESS_INTERVAL_MILLIS = 500L;

   public FileDownloader() {
      super("FileDownloader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent == null) {
         return;
      }

      String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
      String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
      if(fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
         this.sendError(intent, "Nothing to download");
         return;
      }

      File target = new File(toPath);
      // This check comes before any network access, so without OVERWRITE an existing file is never
      // opened.
      if(target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
         this.sendError(intent, "File already exists: " + toPath);
         return;
      }

      // DOWNLOADING is sent before connecting, so a receiver can get DOWNLOADING followed by
      // ERROR.
      this.send(this.report(intent, "DOWNLOADING"));
      boolean writing = false;
      URLConnection connection = null;
      try {
         connection = new URL(fromUri).openConnection();
         String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
         if(accept != null) {
            connection.setRequestProperty("Accept", accept);
         }

         if(connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection)connection;
            // Integer division maps every 2xx code to 2; a 404 gives 4 and the message "HTTP 404"
            // plus the server's reason phrase. writing is still false here, so the target is left
            // alone.
            if(http.getResponseCode() / 100 != 2) {
               this.sendError(intent, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
               return;
            }
         }

         String contentType = connection.getContentType();
         ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
         if(contentType != null && unacceptableTypes != null) {
            for(String unacceptableType : unacceptableTypes) {
               // This is a lowercase prefix test, so the listed types must be lowercase;
               // "text/html" also rejects "text/html; charset=utf-8".
               if(contentType.toLowerCase().startsWith(unacceptableType)) {
                  this.sendError(intent, "Unacceptable content type: " + contentType);
                  return;
               }
            }
         }

         // getContentLength gives -1 when the length is unknown, and that -1 is sent as
         // TOTAL_BYTES.
         long totalBytes = connection.getContentLength();
         long progressBytes = 0L;
         long lastProgressTime = 0L;
         byte[] buffer = new byte[16384];
         // From here a failure deletes the target, because opening the output stream creates or
         // truncates it.
         writing = true;
         // Both streams are closed before DOWNLOADED is sent, so the file is complete when
         // receivers read it.
         try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            int count;
            while((count = in.read(buffer)) > 0) {
               out.write(buffer, 0, count);
               progressBytes += count;
               long now = System.currentTimeMillis();
               if(now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                  lastProgressTime = now;
                  this.send(this.report(intent, "PROGRESS").putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes).putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
               }
            }
         }

         this.send(this.report(intent, "DOWNLOADED"));
      } catch (IOException e) {
         // An IOException before writing was set, such as a failed connection, leaves an existing
         // file in place.
         if(writing) {
            target.delete();
         }

         // Throwable.toString gives the exception's class name followed by its message.
         this.sendError(intent, e.toString());
      } finally {
         // The finally block also runs on the early returns for a bad status or content type, so
         // those connections are disconnected too.
         if(connection instanceof HttpURLConnection) {
            ((HttpURLConnection)connection).disconnect();
         }
      }
   }

   private Intent report(Intent request, String name) {
      Intent report = new Intent(BROADCAST_PREFIX + name);
      report.addCategory(Intent.CATEGORY_DEFAULT);
      // Every report therefore carries FROM_URI, TO_PATH and any caller extras such as
      // AUTOPLAY_INTENT.
      report.putExtras(request);
      return report;
   }

   private void sendError(Intent request, String message) {
      this.send(this.report(request, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
   }

   private void send(Intent report) {
      LocalBroadcastManager.getInstance(this).sendBroadcast(report);
   }
}
