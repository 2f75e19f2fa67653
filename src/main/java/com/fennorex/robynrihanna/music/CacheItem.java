package com.fennorex.robynrihanna.music;

/**
 * One entry of an audio cache, keyed by its download URI in {@link AudioCacheMap}.
 */
public class CacheItem
{
   public enum CacheItemStatus
   {
      NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

      /**
       * Parses a status name; unknown names give NONE.
       */
      static CacheItemStatus fromName(String name)
      {
         try
         {
            // valueOf throws for a null or unknown name; both give NONE.
            return valueOf(name);
         }
         catch (RuntimeException e)
         {
            return NONE;
         }
      }
   }

   /**
    * Name of the cached file inside the cache directory, "" when there is none.
    */
   public String          fileName = "";
   public CacheItemStatus status   = CacheItemStatus.NONE;
   public boolean         pinned;
   public int             progress;
   public boolean         cached;

   public static CacheItem empty()
   {
      return new CacheItem();
   }

   /**
    * All fields are primitives, an enum or a String, so the copy shares nothing that can change.
    */
   CacheItem copy()
   {
      CacheItem item = new CacheItem();

      item.fileName = fileName;
      item.status   = status;
      item.pinned   = pinned;
      item.progress = progress;
      item.cached   = cached;

      return item;
   }
}
