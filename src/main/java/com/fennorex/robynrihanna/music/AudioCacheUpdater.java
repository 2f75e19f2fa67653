/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker thread, going to the
 * foreground first as the saver does. It prefers the cache registered in AudioCacheService so that
 * changes held in memory are kept, falls back to the saved file or an empty cache, updates the
 * entry and writes the file back.
 */
package com.fennorex.robynrihanna.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fennorex.robynrihanna.music.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.IOException;

import static com.fennorex.robynrihanna.music.AudioCacheInterface.*;

/**
 * Records a finished download in a cache that is not the current one: SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH marks KEY cached and DOWNLOADED in that cache (the registered
 * one, else the one in its file) and saves the file. SAVED, CANCELLED or ERROR carry all extras of
 * the request.
 */
public class AudioCacheUpdater extends IntentService
{
   static final String ACTION_SET_DOWNLOADED = "com.fennorex.robynrihanna.music.AudioCacheUpdater.action.SET_DOWNLOADED";

   static final String BROADCAST_SAVED       = "com.fennorex.robynrihanna.music.AudioCacheUpdater.broadcast.SAVED";
   static final String BROADCAST_CANCELLED   = "com.fennorex.robynrihanna.music.AudioCacheUpdater.broadcast.CANCELLED";
   static final String BROADCAST_ERROR       = "com.fennorex.robynrihanna.music.AudioCacheUpdater.broadcast.ERROR";

   private volatile boolean destroyed;

   public AudioCacheUpdater()
   {
      super("AudioCacheUpdater");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      AudioCacheSaver.showForeground(this);
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy()
   {
      destroyed = true;
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Null intents and any other action are dropped without a broadcast.
      if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
         return;

      String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      String key      = intent.getStringExtra(EXTRA_KEY);
      String path     = intent.getStringExtra(EXTRA_PATH);
      String action   = BROADCAST_ERROR;

      if (destroyed)
      {
         action = BROADCAST_CANCELLED;
      }
      else if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
      {
         try
         {
            File          file  = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);

            if (cache == null)
            {
               // A cache built here is not registered and has no listeners; with a capacity of
               // zero or less, a key not already in it is never added, so the setters below change
               // nothing for it.
               cache = file.exists() ? AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize(), null)
                                     : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }

            // Only the name part of PATH is stored. The first setter adds KEY when it is absent,
            // which can evict the oldest entry past the capacity and delete its file; setStatus
            // notifies a status listener only on a real change.
            cache.setPath(key, path);
            cache.setCached(key, true);
            cache.setStatus(key, CacheItemStatus.DOWNLOADED);
            // Saving also happens for the registered cache, so the file matches memory right away.
            cache.save(file);

            action = BROADCAST_SAVED;
         }
         catch (IOException e)
         {
            action = BROADCAST_ERROR;
         }
      }

      LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.message(action, intent));
   }
}
