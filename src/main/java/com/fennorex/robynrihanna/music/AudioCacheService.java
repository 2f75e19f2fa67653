package com.fennorex.robynrihanna.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.fennorex.robynrihanna.music.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the current audio cache. It hands downloads, saves, loads and updates of other
 * caches to helper services through intents, and republishes their local broadcasts as this
 * service's broadcasts.
 */
public class AudioCacheService extends Service
                               implements AudioCacheInterface
{
   /**
    * Default capacity of a cache.
    */
   static int getDefaultCacheSize()
   { return 1024; }

   /**
    * Intent filter action to start the service.
    **/
   private static final String AUDIOCACHE_ACTION_START =
         "com.fennorex.robynrihanna.music.AudioCache.action.START";

   /**
    * Intent filter action to update an item in the current cache. It is accepted but not handled.
    **/
   private static final String AUDIOCACHE_ACTION_SET_ITEM =
         "com.fennorex.robynrihanna.music.AudioCache.action.SET_ITEM";

   /**
    * Action to load the given cache from disk. Sending this intent to the service is
    * equivalent to calling {@link #startLoader}.
    * <p/>
    * The name of the cache is passed in the {@link #AUDIOCACHE_EXTRA_FILENAME} extra. If it is
    * missing, the current cache name is used.
    *
    * @see #AUDIOCACHE_EXTRA_FILENAME
    */
   private static final String AUDIOCACHE_ACTION_LOAD_CACHE =
         "com.fennorex.robynrihanna.music.AudioCache.action.LOAD_CACHE";

   /**
    * Action to save the current cache to disk. Sending this intent to the service is
    * equivalent to calling {@link #saveCache}.
    * <p/>
    * The name to save under is passed in the {@link #AUDIOCACHE_EXTRA_FILENAME} extra. If it is
    * missing, the current cache name is used.
    *
    * @see #AUDIOCACHE_EXTRA_FILENAME
    * @see #AUDIOCACHE_EXTRA_ONLY_IF_CHANGED
    */
   private static final String AUDIOCACHE_ACTION_SAVE_CACHE =
         "com.fennorex.robynrihanna.music.AudioCache.action.SAVE_CACHE";

   /**
    * Action to download an item into the current cache. Sending this intent to the service
    * is equivalent to calling {@link #download}.
    * <p/>
    * The behavior of this action depends on the values of the following extras:
    * <ul>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_FROM_URI} - The download source URI (required).</li>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_OVERWRITE} - Controls whether a cached file can be overwritten.</li>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_AUTOPLAY} - If <code>true</code>, the autoplay intent is sent after the download.</li>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_AUTOPLAY_INTENT} - Optional intent that will trigger autoplay.</li>
    * </ul>
    */
   private static final String AUDIOCACHE_ACTION_DOWNLOAD =
         "com.fennorex.robynrihanna.music.AudioCache.action.DOWNLOAD";

   /**
    * Action to delete an item from the current cache. Sending this intent to the service
    * is equivalent to calling {@link #deleteCache}.
    * <p/>
    * The behavior of this action depends on the values of the following extras:
    * <ul>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_FROM_URI} - The URI of the item to remove.</li>
    * </ul>
    */
   private static final String AUDIOCACHE_ACTION_DELETE =
         "com.fennorex.robynrihanna.music.AudioCache.action.DELETE";

   /**
    * Tells whether the autoplay intent should be sent after the download completes.
    * <p/>
    * Data type: boolean
    */
   private static final String AUDIOCACHE_EXTRA_AUTOPLAY =
         "com.fennorex.robynrihanna.music.extra.AUTOPLAY";

   /**
    * Service intent extra giving a PendingIntent that is sent after download
    * if the AUDIOCACHE_EXTRA_AUTOPLAY boolean extra is also true.
    * <p/>
    * Data type: {@link PendingIntent}
    */
   private static final String AUDIOCACHE_EXTRA_AUTOPLAY_INTENT =
         "com.fennorex.robynrihanna.music.extra.AUTOPLAY_INTENT";

   /**
    * The download source URI.
    * <p/>
    * Data type: String
    */
   private static final String AUDIOCACHE_EXTRA_FROM_URI =
         "com.fennorex.robynrihanna.music.extra.FROM_URI";

   /**
    * The local path of the file.
    * <p/>
    * Data type: String
    */
   private static final String AUDIOCACHE_EXTRA_TO_PATH =
         "com.fennorex.robynrihanna.music.extra.TO_PATH";

   /**
    * Specifies the name of a cache.
    * <p/>
    * Data type: String
    */
   private static final String AUDIOCACHE_EXTRA_FILENAME =
         "com.fennorex.robynrihanna.music.extra.FILENAME";

   /**
    * Loader only: the loaded cache is merged with the current one and its file is deleted.
    * <p/>
    * Data type: boolean
    */
   private static final String AUDIOCACHE_EXTRA_MERGE_AND_DELETE =
         "com.fennorex.robynrihanna.music.extra.MERGE_AND_DELETE";

   /**
    * Contains the new status of an item.
    * <p/>
    * Data type: String
    */
   private static final String AUDIOCACHE_EXTRA_STATUS =
         "com.fennorex.robynrihanna.music.extra.STATUS";

   /**
    * The item that a status change or an error refers to.
    * <p/>
    * Data type: String
    */
   private static final String AUDIOCACHE_EXTRA_FILE =
         "com.fennorex.robynrihanna.music.extra.FILE";

   /**
    * If passed to the service along with a download request, indicates whether the file
    * should be downloaded again if it exists on disk.
    * <p/>
    * Data type: boolean
    */
   private static final String AUDIOCACHE_EXTRA_OVERWRITE =
         "com.fennorex.robynrihanna.music.extra.OVERWRITE";

   /**
    * Contains specific error message.
    * <p/>
    * Data type: String
    */
   private static final String AUDIOCACHE_EXTRA_ERROR_MESSAGE =
         "com.fennorex.robynrihanna.music.extra.ERROR_MESSAGE";

   /**
    * If true, the cache is only saved when it has unsaved changes.
    * <p/>
    * Data type: boolean
    */
   private static final String AUDIOCACHE_EXTRA_ONLY_IF_CHANGED =
         "com.fennorex.robynrihanna.music.extra.ONLY_IF_CHANGED";

   /**
    * Name of the cache a download belongs to.
    * <p/>
    * Data type: String
    */
   private static final String AUDIOCACHE_EXTRA_AUDIO_CACHE_FILENAME =
         "com.fennorex.robynrihanna.music.extra.AUDIO_CACHE_FILENAME";

   /**
    * Updater only: key of the item in the cache.
    * <p/>
    * Data type: String
    */
   private static final String AUDIOCACHE_EXTRA_KEY =
         "com.fennorex.robynrihanna.music.extra.KEY";

   /**
    * Updater only: local path of the item.
    * <p/>
    * Data type: String
    */
   private static final String AUDIOCACHE_EXTRA_PATH =
         "com.fennorex.robynrihanna.music.extra.PATH";

   private static final String AUDIOCACHE_EXTRA_ACCEPT_HEADER =
         "com.fennorex.robynrihanna.music.extra.ACCEPT_HEADER";

   private static final String AUDIOCACHE_EXTRA_TIMESTAMP =
         "com.fennorex.robynrihanna.music.extra.TIMESTAMP";

   private static final String AUDIOCACHE_EXTRA_UNACCEPTABLE_MIME_TYPES =
         "com.fennorex.robynrihanna.music.extra.UNACCEPTABLE_MIME_TYPES";

   private static final String AUDIOCACHE_EXTRA_PROGRESS_BYTES =
         "com.fennorex.robynrihanna.music.extra.PROGRESS_BYTES";

   private static final String AUDIOCACHE_EXTRA_TOTAL_BYTES =
         "com.fennorex.robynrihanna.music.extra.TOTAL_BYTES";

   /**
    * Broadcast when an item has been deleted from the current cache.
    * <p/>
    * Extras:
    * <ul>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_FROM_URI} - The download source URI.</li>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_TO_PATH} - The local cached file path.</li>
    * </ul>
    */
   private static final String AUDIOCACHE_BROADCAST_DELETED =
         "com.fennorex.robynrihanna.music.AudioCache.broadcast.DELETED";

   /**
    * Broadcast when an item to download is already in the current cache.
    * <p/>
    * Extras:
    * <ul>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_FROM_URI} - The download source URI.</li>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_TO_PATH} - The local cached file path.</li>
    * </ul>
    */
   private static final String AUDIOCACHE_BROADCAST_ALREADY_IN_CACHE =
         "com.fennorex.robynrihanna.music.AudioCache.broadcast.ALREADY_IN_CACHE";

   /**
    * Broadcast when an item has been downloaded.
    * <p/>
    * Extras:
    * <ul>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_FROM_URI} - The download source URI.</li>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_TO_PATH} - The local cached file path.</li>
    * </ul>
    */
   private static final String AUDIOCACHE_BROADCAST_DOWNLOADED =
         "com.fennorex.robynrihanna.music.AudioCache.broadcast.DOWNLOADED";

   /**
    * Broadcast when the download of an item has started.
    * <p/>
    * Extras:
    * <ul>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_FROM_URI} - The download source URI.</li>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_TO_PATH} - The local cached file path.</li>
    * </ul>
    */
   private static final String AUDIOCACHE_BROADCAST_DOWNLOADING =
         "com.fennorex.robynrihanna.music.AudioCache.broadcast.DOWNLOADING";

   /**
    * Broadcast when a cache has been loaded.
    * <p/>
    * Extras:
    * <ul>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_FILENAME} - The filename of the loaded cache.</li>
    * </ul>
    */
   private static final String AUDIOCACHE_BROADCAST_LOADED =
         "com.fennorex.robynrihanna.music.AudioCache.broadcast.LOADED";

   /**
    * Broadcast when a cache is saved.
    * <p/>
    * Extras:
    * <ul>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_FILENAME} - The filename of the saved cache.</li>
    * </ul>
    */
   private static final String AUDIOCACHE_BROADCAST_SAVED =
         "com.fennorex.robynrihanna.music.AudioCache.broadcast.SAVED";

   /**
    * Broadcast when a load or save operation is cancelled.
    * <p/>
    * Extras:
    * <ul>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_FILENAME} - The filename of the cache.</li>
    * </ul>
    */
   private static final String AUDIOCACHE_BROADCAST_CANCELLED =
         "com.fennorex.robynrihanna.music.AudioCache.broadcast.CANCELLED";

   /**
    * Broadcast when an error occurs.
    * <p/>
    * Extras:
    * <ul>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_FILE} - The item concerned, if any.</li>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_ERROR_MESSAGE} - The error message, if any.</li>
    * </ul>
    */
   private static final String AUDIOCACHE_BROADCAST_ERROR =
         "com.fennorex.robynrihanna.music.AudioCache.broadcast.ERROR";

   /**
    * Broadcast when an item's status changes.
    * <p/>
    * Extras:
    * <ul>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_FILE} - The item.</li>
    * <li>{@link AudioCacheService#AUDIOCACHE_EXTRA_STATUS} - The new status.</li>
    * </ul>
    */
   private static final String AUDIOCACHE_BROADCAST_STATUS_CHANGE =
         "com.fennorex.robynrihanna.music.AudioCache.broadcast.STATUS_CHANGE";

   private static final String DOWNLOADER_BROADCAST_DOWNLOADED =
         "com.fennorex.robynrihanna.music.FileDownloader.broadcast.DOWNLOADED";
   private static final String DOWNLOADER_BROADCAST_DOWNLOADING =
         "com.fennorex.robynrihanna.music.FileDownloader.broadcast.DOWNLOADING";
   private static final String DOWNLOADER_BROADCAST_PROGRESS =
         "com.fennorex.robynrihanna.music.FileDownloader.broadcast.PROGRESS";
   private static final String DOWNLOADER_BROADCAST_CANCELLED =
         "com.fennorex.robynrihanna.music.FileDownloader.broadcast.CANCELLED";
   private static final String DOWNLOADER_BROADCAST_ERROR =
         "com.fennorex.robynrihanna.music.FileDownloader.broadcast.ERROR";

   private static final String SAVER_BROADCAST_SAVED =
         "com.fennorex.robynrihanna.music.AudioCacheSaver.broadcast.SAVED";
   private static final String SAVER_BROADCAST_CANCELLED =
         "com.fennorex.robynrihanna.music.AudioCacheSaver.broadcast.CANCELLED";
   private static final String SAVER_BROADCAST_ERROR =
         "com.fennorex.robynrihanna.music.AudioCacheSaver.broadcast.ERROR";

   private static final String LOADER_BROADCAST_LOADED =
         "com.fennorex.robynrihanna.music.AudioCacheLoader.broadcast.LOADED";
   private static final String LOADER_BROADCAST_FILE_NOT_FOUND =
         "com.fennorex.robynrihanna.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
   private static final String LOADER_BROADCAST_CANCELLED =
         "com.fennorex.robynrihanna.music.AudioCacheLoader.broadcast.CANCELLED";
   private static final String LOADER_BROADCAST_ERROR =
         "com.fennorex.robynrihanna.music.AudioCacheLoader.broadcast.ERROR";

   private static final String UPDATER_BROADCAST_SAVED =
         "com.fennorex.robynrihanna.music.AudioCacheUpdater.broadcast.SAVED";
   private static final String UPDATER_BROADCAST_CANCELLED =
         "com.fennorex.robynrihanna.music.AudioCacheUpdater.broadcast.CANCELLED";
   private static final String UPDATER_BROADCAST_ERROR =
         "com.fennorex.robynrihanna.music.AudioCacheUpdater.broadcast.ERROR";
   private static final String UPDATER_ACTION_SET_DOWNLOADED =
         "com.fennorex.robynrihanna.music.AudioCacheUpdater.action.SET_DOWNLOADED";

   private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

   /**
    * Caches that are currently registered, keyed by file name.
    */
   private static Map<String, AudioCacheMap> cacheRegistry;

   ////////////////////////////////
   // PRIVATE FIELDS
   ////////////////////////////////

   private NotificationManager           notificationManager;
   private NotificationCompat.Builder    notificationBuilder;
   /**
    * Number of downloads started through showForegroundNotification that have not yet reported
    * DOWNLOADED, CANCELLED or ERROR. Every decrement clamps it at zero, and reaching zero saves
    * the cache if it changed and leaves the foreground state.
    */
   private int                           activeDownloads;

   private AudioCacheMap.FileRemovalListener removalListener = new AudioCacheMap.FileRemovalListener()
   {
      /**
       * Called by a cache when a file has been removed from disk.
       *
       * @param fromUri Download URL of the removed file.
       * @param path    Full, local path of the removed file.
       * @param result  Tells whether the removal succeeded or not.
       */
      @Override
      public void onFileRemoved(String fromUri, String path, boolean result)
      {
         // The removal listener turns the result of a file removal into a local broadcast: DELETED
         // on success, or ERROR with a message naming the path.
         if (result)
            broadcastDeleted(fromUri, path);
         else
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
      }
   };

   private CacheStatusListener           cacheStatusListener;

   /**
    * Wall-clock milliseconds of the last status change, set by cacheStatusListener and after a
    * load. hasUnsavedChanges compares it with lastSaveTime.
    */
   private long                          lastChangeTime;
   /**
    * Wall-clock milliseconds at which the saver reported SAVED for savingFileName. Both times
    * start at 0, so a fresh service has no unsaved changes.
    */
   private long                          lastSaveTime;
   /**
    * URIs whose download is in progress. It is created on the first add and set back to null once
    * empty, so every reader must allow for null.
    */
   private Set<String>                   pendingDownloads;

   private AudioCacheSaverReceiver       saverReceiver;
   /**
    * Name of the save in progress, or "" when none. startSaver ignores a second request for the
    * same name while it is set, and saver broadcasts for any other name are ignored.
    */
   private String                        savingFileName;

   private AudioCacheLoaderReceiver      loaderReceiver;
   /**
    * Name of the load in progress, or "" when none. Loader results are accepted only for this
    * name, except merge-and-delete loads.
    */
   private String                        loadingFileName;

   private FileDownloaderReceiver        downloaderReceiver;

   private AudioCacheUpdaterReceiver     updaterReceiver;

   /**
    * The current cache manipulated by the service.
    */
   AudioCacheMap                         currentCache;

   String                                currentCacheName    = "";
   /**
    * When not empty, a load of this name starts as soon as the current save ends, whether it was
    * saved, cancelled or failed.
    */
   private String                        pendingLoadName     = "";

   /**
    * Optional listener that also receives the status changes of the current cache.
    */
   private CacheStatusListener           externalListener;

   /**
    * Broadcast manager for internal operations.
    */
   LocalBroadcastManager                 broadcastManager;

   /**
    * Creates the default cache and the status listener.
    */
   public AudioCacheService()
   {
      super();

      ////////////////////////////////
      // Cache management
      ////////////////////////////////

      currentCacheName       = "";

      // Field initializers run before the constructor body, so removalListener is already set
      // here. The status listener is attached only in onCreate.
      currentCache         = new AudioCacheMap(getDefaultCacheSize(), removalListener);

      // Each status change stamps lastChangeTime, so a later saveIfChanged sees the cache as
      // dirty. It is then rebroadcast locally and forwarded to externalListener when one is set.
      cacheStatusListener    = new CacheStatusListener()
      {
         @Override
         public void onStatusChanged(String fromUri, CacheItemStatus status)
         {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fromUri, status);

            if (externalListener != null)
               externalListener.onStatusChanged(fromUri, status);
         }
      };

   }

   /**
    * Sets up the notification channel, the current cache and the broadcast receivers.
    */
   @Override
   public void onCreate()
   {
      super.onCreate();

      broadcastManager      = LocalBroadcastManager.getInstance(this);

      NetworkUtils.setContext(this);

      notificationManager   = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         CharSequence name          = getString(R.string.audio_manager_notification_channel);
         int          importance    = NotificationManager.IMPORTANCE_LOW;
         NotificationChannel channel =
               new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                       name,
                                       importance);

         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);

         channel.enableLights(false);
         channel.enableVibration(false);

         notificationManager.createNotificationChannel(channel);
      }

      // NULL_CACHE is a shared placeholder and must never become the working cache.
      if (currentCache == null || currentCache == AudioCacheMap.NULL_CACHE)
      {
         currentCache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
      }

      // Without this listener, status changes of the current cache would neither be broadcast nor
      // mark the cache as changed.
      currentCache.statusListener = cacheStatusListener;

      // Each receiver is registered once per instance and unregistered in onDestroy.
      if (downloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter();

         filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADED);
         filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
         filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
         filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
         filter.addAction(DOWNLOADER_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
            broadcastManager.registerReceiver(downloaderReceiver, filter);
      }

      if (saverReceiver == null)
      {
         IntentFilter filter = new IntentFilter();

         filter.addAction(SAVER_BROADCAST_SAVED);
         filter.addAction(SAVER_BROADCAST_CANCELLED);
         filter.addAction(SAVER_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null)
         {
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
         }
      }

      if (loaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter();

         filter.addAction(LOADER_BROADCAST_LOADED);
         filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
         filter.addAction(LOADER_BROADCAST_CANCELLED);
         filter.addAction(LOADER_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null)
         {
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
         }
      }

      if (updaterReceiver == null)
      {
         IntentFilter filter = new IntentFilter();

         filter.addAction(UPDATER_BROADCAST_SAVED);
         filter.addAction(UPDATER_BROADCAST_CANCELLED);
         filter.addAction(UPDATER_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         updaterReceiver = new AudioCacheUpdaterReceiver();
         if (updaterReceiver != null)
            broadcastManager.registerReceiver(updaterReceiver, filter);
      }
   }

   /**
    * Unregisters the receivers, saves pending changes and detaches the current cache.
    */
   @Override
   public void onDestroy()
   {
      if (downloaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }

      if (saverReceiver != null)
      {
         broadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;

         savingFileName = "";
      }

      if (loaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;

         loadingFileName = "";
      }

      if (updaterReceiver != null)
      {
         broadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }

      // Runs after the receivers are unregistered, so this instance never sees the SAVED reply.
      // startSaver also registers the cache under currentCacheName, so it stays reachable through
      // getCache after the service drops it. Nothing is saved when currentCacheName is empty.
      saveIfChanged();

      if (currentCache != null)
      {
         // Detaches the service's listeners, because the cache may stay in the static registry
         // after this service is gone.
         currentCache.statusListener  = null;
         currentCache.removalListener = null;
      }
      currentCache = null;

      super.onDestroy();
   }

   /**
    * Handles the service actions.
    *
    * @param intent  The intent that started the service.
    * @param flags   Additional data about this start request.
    * @param startId Unique integer representing a particular start request.
    * @return {@link Service#START_NOT_STICKY}
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // With START_NOT_STICKY the system does not restart the service with a null intent, so the
      // intent comes from a real start request.
      String action = intent.getAction();

      if (action.equals(AUDIOCACHE_ACTION_START))
      {
      }
      else if (action.equals(AUDIOCACHE_ACTION_SAVE_CACHE))
      {
         String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);

         // An empty name falls back to the current cache name. When both are empty, startSaver
         // receives an empty name and does nothing.
         if (filename == null || filename.length() == 0)
         {
            if (currentCacheName != null && currentCacheName.length() > 0)
               filename = currentCacheName;
         }

         boolean onlyIfChanged = intent.getBooleanExtra(AUDIOCACHE_EXTRA_ONLY_IF_CHANGED, false);
         if (onlyIfChanged)
         {
            if (hasUnsavedChanges())
               saveCache(filename);
         }
         else
         {
            saveCache(filename);
         }
      }
      else if (action.equals(AUDIOCACHE_ACTION_LOAD_CACHE))
      {
         String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);

         // Same fallback as for saving. With no name at all, startLoader does nothing.
         if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
            filename = currentCacheName;

         startLoader(filename);
      }
      else if (action.equals(AUDIOCACHE_ACTION_SET_ITEM))
      {
         // Nothing to do.
      }
      else if (action.equals(AUDIOCACHE_ACTION_DOWNLOAD))
      {
         String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);

         boolean      overwrite   = intent.getBooleanExtra(AUDIOCACHE_EXTRA_OVERWRITE, false);
         boolean      autoplay    = intent.getBooleanExtra(AUDIOCACHE_EXTRA_AUTOPLAY, false);
         PendingIntent autoplayIntent = intent.getParcelableExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT);

         download(fromUri, overwrite, autoplay, autoplayIntent);
      }
      else if (action.equals(AUDIOCACHE_ACTION_DELETE))
      {
         String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
         deleteCache(fromUri);
      }

      return Service.START_NOT_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      super.onTaskRemoved(rootIntent);
   }

   /**
    * Returns the binder through which clients access the service.
    */
   @Override
   public IBinder onBind(Intent intent)
   {
      // Every bind gets a new binder that wraps this service instance.
      return new ServiceBinder<>(this);
   }

   /**
    * Returns true so that onRebind is called when new clients bind.
    */
   @Override
   public boolean onUnbind(Intent intent)
   {
      // Returning true makes the system call onRebind, not onBind, when clients bind again.
      return true;
   }

   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
   }

   /**
    * Helper broadcast receiver that listens to downloader messages.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      public FileDownloaderReceiver()
      {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         String  filename = intent.getStringExtra(AUDIOCACHE_EXTRA_AUDIO_CACHE_FILENAME);
         // True only when the download was started while the cache of the same name was current. A
         // download for another cache is still handled below if its URI is also tracked by the
         // current cache.
         boolean    current  = (filename != null && filename.equals(currentCacheName));

         if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
         {
            String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
            if (fromUri == null || fromUri.length() <= 0)
               return;

            if (current || currentCache.contains(fromUri))
            {
               String toPath = intent.getStringExtra(AUDIOCACHE_EXTRA_TO_PATH);

               currentCache.setStatus(fromUri, CacheItemStatus.DOWNLOADING);

               addPendingDownload(fromUri);

               broadcastDownloading(fromUri, toPath);
            }
         }

         if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
         {
            String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
            if (fromUri == null || fromUri.length() <= 0)
               return;

            if (current || currentCache.contains(fromUri))
            {
               String toPath = intent.getStringExtra(AUDIOCACHE_EXTRA_TO_PATH);
               boolean     force  = true;

               currentCache.setCached(fromUri, force);

               currentCache.setStatus(fromUri, CacheItemStatus.DOWNLOADED);

               if (intent.getBooleanExtra(AUDIOCACHE_EXTRA_AUTOPLAY, false))
               {
                  PendingIntent autoplayIntent = intent.getParcelableExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT);
                  if (autoplayIntent != null)
                  {
                     try
                     {
                        autoplayIntent.send();
                     }
                     catch (PendingIntent.CanceledException e)
                     {
                     }
                  }
               }

               // The flag is read before the URI leaves pendingDownloads; isPending would return
               // false after the removal below and the active-download count would never reach
               // zero.
               boolean update = (current || isPending(fromUri));

               if (pendingDownloads != null)
               {
                  pendingDownloads.remove(fromUri);
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }

               broadcastDownloaded(fromUri, toPath);

               if (update)
               {
                  activeDownloads--;
                  if (activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }

            // Downloads tagged with another cache name are handed to AudioCacheUpdater to record
            // in that cache. This also runs when the URI was handled above because it is in the
            // current cache.
            if (!current)
            {
               // The download belongs to another cache; let the updater record it there.
               String toPath = intent.getStringExtra(AUDIOCACHE_EXTRA_TO_PATH);

               // A download with no cache name, URI or target path cannot be recorded anywhere and
               // is dropped.
               if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
               {
                  Intent msg = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                                          null,
                                          getApplicationContext(),
                                          AudioCacheUpdater.class);
                  // All downloader extras are copied first, including the autoplay ones, so the
                  // updater's SAVED broadcast can still trigger autoplay. The three puts below
                  // then override the cache name, key and path.
                  if (intent != null)
                     msg.putExtras(intent.getExtras());

                  msg.putExtra(AUDIOCACHE_EXTRA_AUDIO_CACHE_FILENAME, filename);
                  msg.putExtra(AUDIOCACHE_EXTRA_KEY, fromUri);
                  msg.putExtra(AUDIOCACHE_EXTRA_PATH, toPath);

                  ContextCompat.startForegroundService(AudioCacheService.this, msg);
               }
            }
         }

         if (DOWNLOADER_BROADCAST_PROGRESS.equals(action))
         {
            String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
            if (fromUri == null || fromUri.length() <= 0)
               return;

            if (current || currentCache.contains(fromUri))
            {
               // The casts keep the low 32 bits, so byte counts must stay below 2^31 to show a
               // correct progress bar.
               long   offset     = intent.getLongExtra(AUDIOCACHE_EXTRA_PROGRESS_BYTES, 0);
               long   size       = intent.getLongExtra(AUDIOCACHE_EXTRA_TOTAL_BYTES, 0);
               String file       = intent.getStringExtra(AUDIOCACHE_EXTRA_TO_PATH);

               String fileName   = "";

               if (file != null)
               {
                  fileName = file;

                  // Keeps only the last path segment; for example "/data/cache/a.mp3" gives
                  // "a.mp3". A backslash is used only when the path has no slash.
                  int idx = fileName.lastIndexOf('/');

                  if (idx < 0)
                     idx = fileName.lastIndexOf('\\');

                  if (idx >= 0)
                     fileName = fileName.substring(idx + 1);
               }

               NotificationCompat.Builder builder = getNotificationBuilder();
               Notification notification = builder.setContentText(fileName)
                                                  .setProgress((int) size,
                                                               (int) offset,
                                                               false)
                                                  .build();

               // Uses the foreground notification's id, so the progress update replaces the
               // notification shown by showForegroundNotification.
               notificationManager.notify(R.id.audio_download_notification, notification);
            }
         }

         if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
         {
            String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
            if (fromUri == null || fromUri.length() <= 0)
               return;

            if (current || currentCache.contains(fromUri))
            {
               currentCache.setStatus(fromUri, CacheItemStatus.CANCELLED);

               // Only downloads of the current cache, or ones still pending, free a slot in
               // activeDownloads.
               if (current || isPending(fromUri))
               {
                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(fromUri);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }

                  activeDownloads--;
                  if (activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
         }

         if (DOWNLOADER_BROADCAST_ERROR.equals(action))
         {
            String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
            if (fromUri == null || fromUri.length() <= 0)
               return;

            if (current || currentCache.contains(fromUri))
            {
               currentCache.setStatus(fromUri, CacheItemStatus.ERROR);

               String errMsg = intent.getStringExtra(AUDIOCACHE_EXTRA_ERROR_MESSAGE);
               // A message with text is broadcast together with the URI. Otherwise a generic error
               // with an empty item is sent.
               if (errMsg != null && errMsg.length() > 0)
                  broadcastErrorMessage(fromUri, errMsg);
               else
                  broadcastError();

               if (current || isPending(fromUri))
               {
                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(fromUri);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }

                  activeDownloads--;
                  if (activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
         }
      }
   }

   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
      public AudioCacheSaverReceiver()
      {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (SAVER_BROADCAST_SAVED.equals(action))
         {
            String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
            // A SAVED reply for a name other than savingFileName is ignored and does not touch
            // lastSaveTime.
            if (filename != null && filename.equals(savingFileName))
            {
               lastSaveTime = System.currentTimeMillis();
               broadcastSaved(filename);
               savingFileName = "";

               // The queued load is started only after the save ends, so the file is not read
               // while it is being written.
               if (pendingLoadName != null && pendingLoadName.length() > 0)
               {
                  startLoader(pendingLoadName);

                  pendingLoadName = "";
               }
            }
         }

         if (SAVER_BROADCAST_CANCELLED.equals(action))
         {
            String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFileName))
            {
               broadcastCancelled(filename);
               savingFileName = "";

               if (pendingLoadName != null && pendingLoadName.length() > 0)
               {
                  startLoader(pendingLoadName);

                  pendingLoadName = "";
               }
            }
         }

         if (SAVER_BROADCAST_ERROR.equals(action))
         {
            String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFileName))
            {
               broadcastError();
               savingFileName = "";

               if (pendingLoadName != null && pendingLoadName.length() > 0)
               {
                  startLoader(pendingLoadName);

                  pendingLoadName = "";
               }
            }
         }
      }
   }

   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      public AudioCacheLoaderReceiver()
      {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (LOADER_BROADCAST_LOADED.equals(action))
         {
            String     filename       = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
            if (filename == null || filename.length() <= 0)
               return;

            boolean shouldMergeAndDelete = intent.getBooleanExtra(AUDIOCACHE_EXTRA_MERGE_AND_DELETE,
                                                                  false);

            // Merge-and-delete loads are not checked against loadingFileName and do not clear it.
            if (shouldMergeAndDelete)
            {
               if (switchMergeDelete(filename))
               {
                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(filename);
               }
            }
            else if (filename.equals(loadingFileName))
            {
               // The switchCache() method will update currentCacheName, so no need to change it here.
               boolean replace = true;
               // Passing true merges the items of the cache being replaced into the loaded one.
               switchCache(filename, replace);

               if (filename.equals(pendingLoadName))
                  pendingLoadName = "";

               lastChangeTime = System.currentTimeMillis();
               broadcastLoaded(filename);

               loadingFileName = "";
            }
         }

         if (LOADER_BROADCAST_CANCELLED.equals(action))
         {
            String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
            if (filename != null && filename.equals(loadingFileName))
            {
               broadcastCancelled(filename);
               loadingFileName = "";
            }
         }

         if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
         {
            String  filename           = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
            boolean shouldMergeAndDelete = intent.getBooleanExtra(AUDIOCACHE_EXTRA_MERGE_AND_DELETE,
                                                                  false);
            // For a merge-and-delete load, a missing file is only recorded in the preferences; no
            // error is broadcast.
            if (shouldMergeAndDelete)
            {
               markNotFound(AudioCacheService.this, filename);
            }
            else if (filename != null && filename.equals(loadingFileName))
            {
               broadcastError();
               loadingFileName = "";
            }
         }

         if (LOADER_BROADCAST_ERROR.equals(action))
         {
            String  filename           = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
            boolean shouldMergeAndDelete = intent.getBooleanExtra(AUDIOCACHE_EXTRA_MERGE_AND_DELETE,
                                                                  false);
            // Errors from merge-and-delete loads are ignored.
            if (!shouldMergeAndDelete)
            {
               if (filename != null && filename.equals(loadingFileName))
               {
                  broadcastError();
                  loadingFileName = "";
               }
            }
         }
      }
   }

   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
      public AudioCacheUpdaterReceiver()
      {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (UPDATER_BROADCAST_SAVED.equals(action))
         {
            String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_KEY);
            if (fromUri == null || fromUri.length() <= 0)
               return;

            String toPath  = intent.getStringExtra(AUDIOCACHE_EXTRA_PATH);

            if (intent.getBooleanExtra(AUDIOCACHE_EXTRA_AUTOPLAY, false))
            {
               PendingIntent autoplayIntent = intent.getParcelableExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT);
               if (autoplayIntent != null)
               {
                  try
                  {
                     autoplayIntent.send();
                  }
                  catch (PendingIntent.CanceledException e)
                  {
                  }
               }
            }

            // Read before the removal below, for the same reason as in the downloader receiver:
            // afterwards isPending is always false for this URI.
            boolean update = isPending(fromUri);

            if (pendingDownloads != null)
            {
               pendingDownloads.remove(fromUri);
               if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
            }

            broadcastDownloaded(fromUri, toPath);

            if (update)
            {
               activeDownloads--;
               if (activeDownloads <= 0)
               {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }
         }

         if (UPDATER_BROADCAST_CANCELLED.equals(action))
         {
            String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_KEY);
            if (fromUri == null || fromUri.length() <= 0)
               return;

            // Cancellation or failure reported by the updater matters here only while the URI is
            // still pending.
            boolean update = isPending(fromUri);

            if (update)
            {
               if (pendingDownloads != null)
               {
                  pendingDownloads.remove(fromUri);
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }

               activeDownloads--;
               if (activeDownloads <= 0)
               {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }
         }

         if (UPDATER_BROADCAST_ERROR.equals(action))
         {
            String fromUri = intent.getStringExtra(AUDIOCACHE_EXTRA_KEY);
            if (fromUri == null || fromUri.length() <= 0)
               return;

            boolean update = isPending(fromUri);

            if (update)
            {
               if (pendingDownloads != null)
               {
                  pendingDownloads.remove(fromUri);
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }

               activeDownloads--;
               if (activeDownloads <= 0)
               {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }
         }
      }
   }

   /**
    * Makes the cache registered under filename current. With merge true, the previous current
    * cache is merged into it. When nothing is registered under that name, an empty cache is
    * registered and made current at once, and its load is started. currentCacheName is always
    * updated.
    */
   final void switchCache(String filename, boolean merge)
   {
      AudioCacheMap cache = getCache(filename);

      if (cache == null)
      {
         // The previous cache is replaced without merging here; its items are not carried into the
         // empty cache.
         currentCache         = new AudioCacheMap(getDefaultCacheSize(), removalListener);
         currentCache.statusListener = cacheStatusListener;

         registerCache(filename, currentCache);

         startLoader(filename);
      }
      else
      {
         cache.removalListener = removalListener;
         cache.statusListener  = cacheStatusListener;

         if (merge)
         {
            if (currentCache != null)
            {
               // Merging a cache into itself is skipped.
               if (cache != currentCache)
                  cache.merge(currentCache);
            }
         }

         currentCache = cache;
      }

      currentCacheName = filename;
   }

   /**
    * Makes the loaded cache the current one, merging the current items into it, registers it
    * under the current name and deletes the loaded cache's file.
    *
    * @return <code>true</code> if the loaded cache was found in the registry.
    */
   private boolean switchMergeDelete(String filename)
   {
      // Loading the current cache's own file with merge-and-delete is ignored and returns false.
      if (filename != null && filename.length() > 0 && !filename.equals(currentCacheName))
      {
         AudioCacheMap cache = getCache(filename);

         if (cache != null)
         {
            cache.removalListener = removalListener;
            cache.statusListener  = cacheStatusListener;

            if (cache != currentCache && currentCache != null)
               cache.merge(currentCache);

            currentCache = cache;
            // The loaded cache takes over the current name, so a later save writes the merged
            // items under currentCacheName.
            registerCache(currentCacheName, currentCache);

            File   file = getFileStreamPath(filename);
            String path = file.getAbsolutePath();
            if (file.exists())
            {
               new FileDeleteTask(new FileDeleteTask.DeleteCallback()
               {
                  @Override
                  public void onDeleted(boolean result)
                  {
                  }
               }).execute(path);
            }

            // The merged file is flagged as not found, then removed from the registry, so its name
            // no longer resolves through getCache.
            markNotFound(this, filename);

            if (filename != null && filename.length() > 0 && cacheRegistry != null)
            {
               cacheRegistry.remove(filename);
            }

            return true;
         }
      }

      return false;
   }

   public final String getCacheDirectory()
   {
      if (currentCache != null)
         return (currentCache.getDirectory());

      return "";
   }

   /**
    * Full path of the given file name in the cache directory.
    */
   public final String getCachePath(String fileName)
   {
      // NULL_CACHE supplies a directory when the service has no current cache, for example after
      // onDestroy.
      AudioCacheMap cache = (currentCache != null) ? currentCache : AudioCacheMap.NULL_CACHE;

      return (new File(cache.getDirectory(), fileName).getAbsolutePath());
   }

   /**
    * Starts the Saver.
    */
   final void saveCache(String filename)
   {
      startSaver(filename, currentCache);
   }

   private void broadcastSaved(String filename)
   {
      Intent intent = new Intent();

      intent.setAction(AUDIOCACHE_BROADCAST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
   }

   final void broadcastLoaded(String filename)
   {
      Intent intent = new Intent();

      intent.setAction(AUDIOCACHE_BROADCAST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
   }

   final void broadcastCancelled(String filename)
   {
      Intent intent = new Intent();

      intent.setAction(AUDIOCACHE_BROADCAST_CANCELLED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
   }

   final void broadcastError()
   {
      Intent intent = new Intent();

      intent.setAction(AUDIOCACHE_BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The item extra is always present, but empty for generic errors.
      intent.putExtra(AUDIOCACHE_EXTRA_FILE, "");

      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastStatus(String fromUri, CacheItemStatus status)
   {
      Intent intent = new Intent();

      intent.setAction(AUDIOCACHE_BROADCAST_STATUS_CHANGE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AUDIOCACHE_EXTRA_STATUS, status.name());
      intent.putExtra(AUDIOCACHE_EXTRA_FILE, fromUri);

      broadcastManager.sendBroadcast(intent);
   }

   /**
    * These accessors read the current cache. When the service has no current cache, they return
    * false, an empty string or CacheItem.empty().
    */
   public final boolean isTracked(String filename)
   {
      if (currentCache != null)
         return (currentCache.contains(filename));

      return false;
   }

   public final boolean isCached(String URI)
   {
      if (currentCache != null)
         return (currentCache.isCached(URI));

      return false;
   }

   public final String getFileName(String URI)
   {
      if (currentCache != null)
         return (currentCache.getFileName(URI));

      return "";
   }

   public final String getFilePath(String URI)
   {
      if (currentCache != null)
         return (currentCache.getFilePath(URI));

      return "";
   }

   public final CacheItem getItem(String URI)
   {
      if (currentCache != null)
         return (currentCache.getItem(URI));

      return (CacheItem.empty());
   }

   /**
    * Deletes the cached file of the given URI and marks the item as not cached.
    */
   public final boolean deleteCache(final String fromUri)
   {
      // Returns true whenever the item is marked as cached, even when its path is empty or the
      // file is deleted later. The outcome of the deletion arrives as a DELETED or ERROR
      // broadcast.
      if (currentCache != null && fromUri != null && fromUri.length() > 0)
      {
         if (currentCache.isCached(fromUri))
         {
            final String path = currentCache.getFilePath(fromUri);
            if (path != null && path.length() > 0)
            {
               File file = new File(path);

               // If the file doesn't exist, skip the deletion step and only update the map.
               boolean exists = file.exists();

               if (exists)
               {
                  // Delete the file.
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                  {
                     @Override
                     public void onDeleted(boolean result)
                     {
                        // Runs when the asynchronous deletion finishes. The item stays marked as
                        // cached when the deletion fails.
                        if (result)
                        {
                           currentCache.setCached(fromUri, false);
                           currentCache.setStatus(fromUri, CacheItemStatus.READY);
                           broadcastDeleted(fromUri, path);
                        }
                        else
                           broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                     }
                  }).execute(path);
               }
               else
               {
                  // The file is already gone, so only the map is updated and no DELETED broadcast
                  // is sent.
                  currentCache.setCached(fromUri, false);
                  currentCache.setStatus(fromUri, CacheItemStatus.READY);
               }
            }

            return true;
         }
      }

      return false;
   }

   final boolean isPending(String fromUri)
   {
      // A null URI or an empty set counts as not pending.
      return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
   }

   /**
    * Counts one more download and runs the service in the foreground with the given notification.
    **/
   private void showForegroundNotification(Notification notification)
   {
      activeDownloads++;

      startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * Registers the cache under its file name. A cache already registered under the same name is
    * replaced; a <code>null</code> cache removes the entry.
    *
    * @param filename The filename under which the cache was persisted.
    * @param cache    The cache to associate to the filename.
    * @see #getCache
    */
   public static void registerCache(String filename, AudioCacheMap cache)
   {
      // Null or empty names are ignored. Any other name is stored, and a later cache under the
      // same name replaces the earlier one.
      if (filename == null || filename.length() <= 0)
         return;

      if (cacheRegistry == null)
         cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();

      if (cacheRegistry != null)
      {
         if (cache != null)
            cacheRegistry.put(filename, cache);
         else
            cacheRegistry.remove(filename);
      }
   }

   /**
    * Retrieves the cache that is registered under the given filename.
    *
    * @param filename The filename for which to retrieve a cache.
    * @return The registered cache, or <code>null</code> if there is none.
    * @see #registerCache
    */
   public static AudioCacheMap getCache(String filename)
   {
      AudioCacheMap cache = null;

      if (filename != null && filename.length() > 0 && cacheRegistry != null)
         cache = cacheRegistry.get(filename);

      return cache;
   }

   /**
    * The filename must not be null. The flag is read from the same preferences file and key that
    * markNotFound writes.
    */
   static boolean isNotFound(Context context, String filename)
   {
      boolean result = false;

      if (filename.length() > 0)
      {
         SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (pref != null)
            result = pref.getBoolean("notfound_" + filename, false);
      }

      return result;
   }

   private static void markNotFound(Context context, String filename)
   {
      if (filename != null && filename.length() > 0)
      {
         SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (pref != null)
         {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
               editor.putBoolean("notfound_" + filename, true);
               // apply writes to disk in the background. The value is visible to isNotFound at
               // once.
               editor.apply();
            }
         }
      }
   }

   final void startLoader(String filename)
   {
      // A load of a name that is already loading is ignored. loadingFileName is set before the
      // loader starts so its reply can be matched.
      if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
      {
         Intent msg = new Intent(this, AudioCacheLoader.class);
         msg.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);

         loadingFileName = filename;
         startService(msg);

         // A load queued for this file is no longer needed.
         if (filename.equals(pendingLoadName))
            pendingLoadName = "";
      }
   }

   private void startSaver(String filename, AudioCacheMap cache)
   {
      if (filename != null && filename.length() > 0 && cache != null)
      {
         // A second save of the same name is skipped until the first one reports SAVED, CANCELLED
         // or ERROR.
         if (!filename.equals(savingFileName))
         {
            Intent msg = new Intent(this, AudioCacheSaver.class);

            // Register the cache so that it can be found by its file name.
            registerCache(filename, cache);

            msg.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);
            savingFileName = filename;

            // On Android 8 and later, a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, msg);
         }
      }
   }

   /**
    * Returns whether the cache changed since it was last saved.
    */
   private boolean hasUnsavedChanges()
   {
      // Strictly greater: a change stamped in the same millisecond as the save does not count.
      return lastChangeTime > lastSaveTime;
   }

   /**
    * Saves the current cache if it changed since the last save.
    */
   private void saveIfChanged()
   {
      if (hasUnsavedChanges())
      {
         startSaver(currentCacheName, currentCache);
      }
   }

   public final void setCached(String fromUri, boolean cached)
   {
      if (currentCache != null)
         currentCache.setCached(fromUri, cached);
   }

   public final void setPinned(String fromUri, boolean pinned)
   {
      if (currentCache != null)
         currentCache.setPinned(fromUri, pinned);
   }

   public final void setProgress(String fromUri, int progress)
   {
      if (currentCache != null)
         currentCache.setProgress(fromUri, progress);
   }

   public final void setStatus(String fromUri, CacheItemStatus status)
   {
      if (currentCache != null)
         currentCache.setStatus(fromUri, status);
   }

   public final void setProgressAndStatus(String fromUri, int progress, CacheItemStatus status)
   {
      if (currentCache != null)
         currentCache.setProgressAndStatus(fromUri, progress, status);
   }

   private void broadcastDownloading(final String fromUri, final String toPath)
   {
      Intent intent = new Intent();

      intent.setAction(AUDIOCACHE_BROADCAST_DOWNLOADING);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, fromUri);
      intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH, toPath);

      broadcastManager.sendBroadcast(intent);
   }

   final void broadcastDownloaded(final String fromUri, final String toPath)
   {
      Intent intent = new Intent();

      intent.setAction(AUDIOCACHE_BROADCAST_DOWNLOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, fromUri);
      intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH, toPath);

      broadcastManager.sendBroadcast(intent);
   }

   final void broadcastDeleted(final String fromUri, final String toPath)
   {
      Intent intent = new Intent();

      intent.setAction(AUDIOCACHE_BROADCAST_DELETED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, fromUri);
      intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH, toPath);

      broadcastManager.sendBroadcast(intent);
   }

   final void broadcastErrorMessage(final String fromUri, final String errorMessage)
   {
      Intent intent = new Intent();

      intent.setAction(AUDIOCACHE_BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AUDIOCACHE_EXTRA_ERROR_MESSAGE, errorMessage);
      intent.putExtra(AUDIOCACHE_EXTRA_FILE, fromUri);

      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastAlreadyInCache(final String fromUri, final String toPath)
   {
      Intent intent = new Intent();

      intent.setAction(AUDIOCACHE_BROADCAST_ALREADY_IN_CACHE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, fromUri);
      intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH, toPath);

      broadcastManager.sendBroadcast(intent);
   }

   public final boolean downloadItem(String fromUri)
   {
      boolean autoplay         = false;
      boolean overwriteExisting = false;

      PendingIntent pendingAction = null;

      return download(fromUri, overwriteExisting, autoplay, pendingAction);
   }

   /**
    * Returns true when the download is already in progress, the file is already on disk, or a new
    * download was started. Returns false when there is no current cache, the URI is empty, or the
    * network is unavailable.
    */
   public final boolean download(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent pendingAction)
   {
      // If the item is already pending, its download is in progress.
      if (isPending(fromUri))
         return true;

      if (currentCache == null || fromUri == null || fromUri.length() <= 0)
         return false;

      // The existing file is reused only if the item is marked as cached and the file exists on
      // disk. Otherwise it is downloaded again.
      if (!overwriteExisting)
      {
         if (currentCache.isCached(fromUri))
         {
            String path = currentCache.getFilePath(fromUri);
            File   file = new File(path);
            if (file.exists())
            {
               // Already on disk.
               currentCache.setStatus(fromUri, CacheItemStatus.READY);

               if (autoplay && pendingAction != null)
               {
                  try
                  {
                     pendingAction.send();
                  }
                  catch (PendingIntent.CanceledException e)
                  {
                  }
               }

               broadcastAlreadyInCache(fromUri, path);

               return true;
            }
         }
      }

      if (!NetworkUtils.isAvailable())
         return false;

      // The status is set to QUEUED before the path is chosen, so listeners see the item queued
      // even before the downloader runs.
      currentCache.setStatus(fromUri, CacheItemStatus.QUEUED);

      // Create the cache directory, if necessary.
      File dir = new File(currentCache.getDirectory());
      // The return value is ignored; mkdirs returns false when the directory already exists.
      dir.mkdirs();

      // A fresh path is stored on the item, and TO_PATH below reads it back through getFilePath.
      String path = currentCache.newFilePath(fromUri);
      currentCache.setPath(fromUri, path);

      Intent msg = new Intent(this, FileDownloader.class);

      msg.putExtra(AUDIOCACHE_EXTRA_FROM_URI, fromUri);
      msg.putExtra(AUDIOCACHE_EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
      // The downloader is asked for audio content types only.
      msg.putExtra(AUDIOCACHE_EXTRA_ACCEPT_HEADER, "audio/*");
      msg.putExtra(AUDIOCACHE_EXTRA_AUTOPLAY, autoplay);
      msg.putExtra(AUDIOCACHE_EXTRA_AUDIO_CACHE_FILENAME, currentCacheName); // Lets the receivers tell which cache the download belongs to.
      msg.putExtra(AUDIOCACHE_EXTRA_TIMESTAMP, System.currentTimeMillis());

      if (pendingAction != null)
         msg.putExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT, pendingAction);

      msg.putExtra(AUDIOCACHE_EXTRA_OVERWRITE, false); // Always false, the existing file was checked above.

      // HTML responses are not accepted as audio.
      ArrayList<String> entries = new ArrayList<>();
      entries.add("text/html");
      msg.putStringArrayListExtra(AUDIOCACHE_EXTRA_UNACCEPTABLE_MIME_TYPES, entries);

      NotificationCompat.Builder builder       = getNotificationBuilder();
      String                     contentText   = "";
      Notification               notification  = builder.setContentText(contentText)
                                                        .build();

      // Counts this download before the downloader starts, so each later DOWNLOADED, CANCELLED or
      // ERROR broadcast has a matching increment to undo.
      showForegroundNotification(notification);

      startService(msg);

      // ArraySet holds each URI once, so the add made again by the DOWNLOADING broadcast does not
      // need a second removal.
      addPendingDownload(fromUri);

      return true;
   }

   private NotificationCompat.Builder getNotificationBuilder()
   {
      if (notificationBuilder == null)
      {
         // One builder is shared by every notification. Content text and progress set on it stay
         // for the next build unless they are set again.
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
               .setContentTitle(getString(R.string.status_downloading))
               .setCategory(NotificationCompat.CATEGORY_SERVICE)
               .setSmallIcon(android.R.drawable.stat_sys_download)
               .setTicker("")
               .setOnlyAlertOnce(true)
               .setOngoing(true)
               .setShowWhen(false);
      }

      return notificationBuilder;
   }

   private void addPendingDownload(final String fromUri)
   {
      if (pendingDownloads == null)
         pendingDownloads = new ArraySet<String>();

      pendingDownloads.add(fromUri);
   }
}
