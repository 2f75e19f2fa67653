package com.fennorex.robynrihanna.music;

import com.fennorex.robynrihanna.music.CacheItem.CacheItemStatus;

/**
 * Told by an {@link AudioCacheMap} when the status of one of its items changes.
 */
public interface CacheStatusListener
{
   /**
    * fromUri is the key of the item in the map.
    */
   void onStatusChanged(String fromUri, CacheItemStatus status);
}
