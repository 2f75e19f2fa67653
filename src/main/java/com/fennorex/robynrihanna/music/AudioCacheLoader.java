/*
 * Handles load requests one at a time on the IntentService worker thread, so two loads never run
 * at once. A non-null request ends in one local broadcast whose action tells the outcome.
 */
package com.fennorex.robynrihanna.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

import static com.fennorex.robynrihanna.music.AudioCacheInterface.*;

/**
 * Reads the cache file named by FILENAME from the app's files folder into a new
 * {@link AudioCacheMap}, registers it under that name with {@link AudioCacheService#registerCache}
 * and broadcasts LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR. FILENAME and MERGE_AND_DELETE are
 * passed back.
 */
public class AudioCacheLoader extends IntentService
{
   static final String BROADCAST_LOADED         = "com.fennorex.robynrihanna.music.AudioCacheLoader.broadcast.LOADED";
   static final String BROADCAST_FILE_NOT_FOUND = "com.fennorex.robynrihanna.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
   static final String BROADCAST_CANCELLED      = "com.fennorex.robynrihanna.music.AudioCacheLoader.broadcast.CANCELLED";
   static final String BROADCAST_ERROR          = "com.fennorex.robynrihanna.music.AudioCacheLoader.broadcast.ERROR";

   /**
    * Set on the main thread in onDestroy and read by the worker thread, hence volatile.
    */
   private volatile boolean destroyed;

   public AudioCacheLoader()
   {
      super("AudioCacheLoader");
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
      if (intent == null)
         return;

      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Stays ERROR when FILENAME is missing or empty.
      String action   = BROADCAST_ERROR;

      if (filename != null && filename.length() > 0)
      {
         // Resolves the name inside the app's private files folder, not the audio directory that
         // the map keeps downloads in.
         File file = getFileStreamPath(filename);

         if (!file.exists())
         {
            action = BROADCAST_FILE_NOT_FOUND;
         }
         else
         {
            try
            {
               // No removal listener is attached, so items dropped from this cache later delete
               // their files without telling anyone.
               AudioCacheMap cache = AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize(), null);
               // A cache read while the service was being torn down is thrown away rather than
               // registered.
               if (destroyed)
               {
                  action = BROADCAST_CANCELLED;
               }
               else
               {
                  AudioCacheService.registerCache(filename, cache);
                  action = BROADCAST_LOADED;
               }
            }
            catch (IOException e)
            {
               action = BROADCAST_ERROR;
            }
         }
      }

      // Sent through LocalBroadcastManager, so only receivers inside this app see the result.
      Intent result = new Intent(action);

      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra(EXTRA_FILENAME, filename);
      result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));

      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
   }
}
