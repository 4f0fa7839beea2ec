package com.bravorio.lagufirmanoffline;

/**
 * One cached uri: the name of its file in the cache folder, its size, whether it is cached and its
 * download state.
 */
public class CacheItem {
   public enum State {
      READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
   }

   /**
    * Empty until a name is set; AudioCacheMap.getPath gives "" for it.
    */
   public String fileName = "";
   public int size;
   public boolean cached;
   /**
    * New and unknown items start READY.
    */
   public State state = State.READY;

   static CacheItem empty() {
      return new CacheItem();
   }
}
