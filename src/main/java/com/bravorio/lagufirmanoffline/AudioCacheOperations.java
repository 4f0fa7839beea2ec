/*
 * Declares the queries and updates a bound client can make on cache items keyed by uri, plus the
 * callback type for state changes. In the test, this interface is reached by casting the object
 * returned by ServiceBinder.getService.
 */
package com.bravorio.lagufirmanoffline;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheOperations {
   boolean deleteItem(String uri);

   boolean downloadFile(String uri);

   boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

   String getCacheDirectory();

   CacheItem getItem(String uri);

   String getItemFileName(String uri);

   String getItemPath(String uri);

   boolean hasItem(String uri);

   boolean isItemCached(String uri);

   void setItemFlag(String uri, boolean flag);

   void setItemSize(String uri, int size);

   void setItemSizeAndState(String uri, int size, CacheItem.State state);

   void setItemState(String uri, CacheItem.State state);

   /**
    * The type of AudioCacheMap.stateListener; setState calls it once per state change.
    */
   interface ItemStateListener {
      void onItemStateChanged(String uri, CacheItem.State state);
   }
}
