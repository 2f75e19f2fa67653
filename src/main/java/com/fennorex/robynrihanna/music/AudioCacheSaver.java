/*
 * Saves one registered cache per request on the IntentService worker thread and answers each
 * non-null request with a local broadcast. Each start command first moves the service to the
 * foreground through showForeground, which the updater reuses, so a save can be started with
 * startForegroundService on Android 8 and later.
 */
package com.fennorex.robynrihanna.music;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import static com.fennorex.robynrihanna.music.AudioCacheInterface.*;

/**
 * Writes the cache registered under FILENAME ({@link AudioCacheService#getCache}) to that file in
 * the app's files folder and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
   static final String BROADCAST_SAVED     = "com.fennorex.robynrihanna.music.AudioCacheSaver.broadcast.SAVED";
   static final String BROADCAST_CANCELLED = "com.fennorex.robynrihanna.music.AudioCacheSaver.broadcast.CANCELLED";
   static final String BROADCAST_ERROR     = "com.fennorex.robynrihanna.music.AudioCacheSaver.broadcast.ERROR";

   /**
    * The channel and notification id are shared with the updater through showForeground, so both
    * services show the same single notification.
    */
   private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
   private static final int    NOTIFICATION_ID         = 6187;

   private volatile boolean destroyed;

   public AudioCacheSaver()
   {
      super("AudioCacheSaver");
   }

   /**
    * Services started with startForegroundService must go to the foreground (Android 8 and later).
    */
   static void showForeground(Service service)
   {
      // Notification channels exist only from API 26, so older versions skip all of this.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
         return;

      NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
      // The channel is created only when it does not exist yet, so repeated starts do not recreate
      // it; a null manager skips creation.
      if (manager != null && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null)
      {
         manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                                                   service.getString(R.string.audio_manager_notification_channel),
                                                                   NotificationManager.IMPORTANCE_LOW));
      }

      Notification notification = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(service.getString(R.string.audio_cache_saving))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();

      service.startForeground(NOTIFICATION_ID, notification);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread for every start, before the queued intent reaches onHandleIntent.
      showForeground(this);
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
      if (intent == null)
         return;

      String        filename = intent.getStringExtra(EXTRA_FILENAME);
      AudioCacheMap cache    = AudioCacheService.getCache(filename);
      // Stays ERROR when no cache is registered under FILENAME.
      String        action   = BROADCAST_ERROR;

      // Checked before writing, so a stopping service reports CANCELLED and leaves the file
      // untouched.
      if (destroyed)
      {
         action = BROADCAST_CANCELLED;
      }
      else if (cache != null)
      {
         try
         {
            // save writes a .tmp sibling and renames it over the file, so a failed write leaves
            // the previous file in place.
            cache.save(getFileStreamPath(filename));
            action = BROADCAST_SAVED;
         }
         catch (IOException e)
         {
            action = BROADCAST_ERROR;
         }
      }

      Intent result = new Intent(action);

      result.addCategory(Intent.CATEGORY_DEFAULT);
      // FILENAME is passed back so a receiver can tell which cache the result belongs to.
      result.putExtra(EXTRA_FILENAME, filename);

      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
   }
}
