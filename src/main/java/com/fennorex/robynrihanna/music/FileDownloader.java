/*
 * onStartCommand runs on the main thread and records cancels in state shared with the worker
 * thread: the cancelled set, runningUri and cancelRunning, guarded by lock. onHandleIntent takes
 * requests in order on the worker thread. It drops a request whose URI is in the set, otherwise
 * marks its URI as running, then calls download and clears the running state afterwards. download
 * streams the response into the file and checks cancelRunning before every read. Each broadcast is
 * built by message, so listeners can tell requests apart by the extras they sent.
 */
package com.fennorex.robynrihanna.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static com.fennorex.robynrihanna.music.AudioCacheInterface.*;

/**
 * Downloads one URI per request into the request's TO_PATH, one request at a time, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the extras
 * of the request. An HTTP error or a refused content type gives ERROR, and no file is left.
 * <p/>
 * A CANCEL request with FROM_URI stops that download if it runs, or drops it if it is queued.
 */
public class FileDownloader extends IntentService
{
   static final String ACTION_CANCEL         = "com.fennorex.robynrihanna.music.FileDownloader.action.CANCEL";

   static final String BROADCAST_DOWNLOADING = "com.fennorex.robynrihanna.music.FileDownloader.broadcast.DOWNLOADING";
   static final String BROADCAST_PROGRESS    = "com.fennorex.robynrihanna.music.FileDownloader.broadcast.PROGRESS";
   static final String BROADCAST_DOWNLOADED  = "com.fennorex.robynrihanna.music.FileDownloader.broadcast.DOWNLOADED";
   static final String BROADCAST_CANCELLED   = "com.fennorex.robynrihanna.music.FileDownloader.broadcast.CANCELLED";
   static final String BROADCAST_ERROR       = "com.fennorex.robynrihanna.music.FileDownloader.broadcast.ERROR";

   private static final long PROGRESS_INTERVAL_MILLIS = 250;

   /**
    * Held whenever cancelled or runningUri is read or written, so a cancel cannot fall between a
    * request leaving the queue and being marked as running.
    */
   private final Object      lock      = new Object();
   private final Set<String> cancelled = new HashSet<>();
   private String            runningUri;
   /**
    * Volatile because the download loop reads it without taking the lock.
    */
   private volatile boolean  cancelRunning;

   public FileDownloader()
   {
      super("FileDownloader");
   }

   /**
    * Marks a cancelled URI at once, on the main thread; the request itself still goes through the
    * queue so that the service stops when the queue is empty.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
         if (fromUri != null)
         {
            synchronized (lock)
            {
               // A URI that is not running is taken to be queued; onHandleIntent consumes its mark
               // when that request comes up.
               if (fromUri.equals(runningUri))
                  cancelRunning = true;
               else
                  cancelled.add(fromUri);
            }
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null)
         return;

      String  fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      boolean skip;

      synchronized (lock)
      {
         // Set.remove returns true only when the URI was present, so testing and consuming the
         // mark is one step under the lock.
         skip = fromUri != null && cancelled.remove(fromUri);
         // A CANCEL request itself never becomes the running download.
         if (!skip && !ACTION_CANCEL.equals(intent.getAction()))
         {
            runningUri    = fromUri;
            cancelRunning = false;
         }
      }

      // A queued download that was cancelled is dropped; a cancel that found no download of its
      // URI, running or queued, is answered by itself.
      if (skip || ACTION_CANCEL.equals(intent.getAction()))
      {
         if (skip)
            broadcast(BROADCAST_CANCELLED, intent, null);
         return;
      }

      try
      {
         download(intent, fromUri, intent.getStringExtra(EXTRA_TO_PATH));
      }
      finally
      {
         // Cleared after download returns, so a later cancel of the same URI goes to the set
         // instead of flagging a finished transfer.
         synchronized (lock)
         {
            runningUri    = null;
            cancelRunning = false;
         }
      }
   }

   private void download(Intent request, String fromUri, String toPath)
   {
      if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0)
      {
         broadcast(BROADCAST_ERROR, request, "Missing download URI or path");
         return;
      }

      File              file       = new File(toPath);
      String            error      = null;
      boolean           done       = false;
      HttpURLConnection connection = null;

      // Sent before connecting, so every outcome below, including an HTTP error, follows a
      // DOWNLOADING broadcast.
      broadcast(BROADCAST_DOWNLOADING, request, null);

      try
      {
         connection = (HttpURLConnection) new URL(fromUri).openConnection();
         connection.setConnectTimeout(15000);
         connection.setReadTimeout(30000);

         String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
         if (accept != null && accept.length() > 0)
            connection.setRequestProperty("Accept", accept);

         int code = connection.getResponseCode();
         // Any status outside 200 to 299, e.g. 404, or 304 from a cache, is an error and the body
         // is not read.
         if (code < 200 || code >= 300)
         {
            error = "HTTP " + code + " " + fromUri;
         }
         else if (isRefused(connection.getContentType(), request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)))
         {
            error = "Unacceptable content type " + connection.getContentType() + " " + fromUri;
         }
         else
         {
            // getContentLength gives -1 when the server sends no length; the final progress then
            // uses the byte count as the total.
            long total = connection.getContentLength();
            File dir   = file.getParentFile();
            if (dir != null)
               dir.mkdirs();

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
               byte[] buffer = new byte[16384];
               long   bytes  = 0;
               long   last   = 0;

               // Cancellation is seen before each read, so it takes effect after at most one more
               // buffer of up to 16384 bytes, or once a blocked read returns or hits the 30 second
               // read timeout.
               for (int n; !cancelRunning && (n = in.read(buffer)) >= 0; )
               {
                  out.write(buffer, 0, n);
                  bytes += n;

                  long now = SystemClock.elapsedRealtime();
                  // last starts at 0, so the first chunk reports progress at once; after that,
                  // reports are at least 250 ms apart.
                  if (now - last >= PROGRESS_INTERVAL_MILLIS)
                  {
                     last = now;
                     broadcastProgress(request, bytes, total);
                  }
               }

               if (!cancelRunning)
               {
                  // With an unknown length and 50000 bytes read, this reports 50000 of 50000, so
                  // listeners always see a complete last progress.
                  broadcastProgress(request, bytes, total > 0 ? total : bytes);
                  done = true;
               }
            }
         }
      }
      catch (IOException | RuntimeException e)
      {
         error = e.getMessage() != null ? e.getMessage() : e.toString();
      }
      finally
      {
         if (connection != null)
            connection.disconnect();
      }

      if (done)
      {
         broadcast(BROADCAST_DOWNLOADED, request, null);
         return;
      }

      // Every path that is not done, whether error, refusal or cancel, deletes the partial file.
      file.delete();

      // Checked before the error, so an exception thrown while cancelling is reported as
      // CANCELLED; the flag is still set because onHandleIntent clears it only after download
      // returns.
      if (cancelRunning)
         broadcast(BROADCAST_CANCELLED, request, null);
      else
         broadcast(BROADCAST_ERROR, request, error);
   }

   private static boolean isRefused(String contentType, List<String> refused)
   {
      if (contentType == null || refused == null)
         return false;

      // Parameters and case are dropped before comparing, e.g. "Audio/MPEG; charset=x" becomes
      // "audio/mpeg".
      String mime = contentType.split(";")[0].trim().toLowerCase(Locale.US);
      for (String type : refused)
      {
         if (type != null && mime.equals(type.trim().toLowerCase(Locale.US)))
            return true;
      }

      return false;
   }

   private void broadcastProgress(Intent request, long bytes, long total)
   {
      Intent intent = message(BROADCAST_PROGRESS, request);

      intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
      intent.putExtra(EXTRA_TOTAL_BYTES, total);

      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   private void broadcast(String action, Intent request, String errorMessage)
   {
      Intent intent = message(action, request);

      if (errorMessage != null)
         intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   /**
    * A broadcast with the given action and all extras of the request.
    */
   static Intent message(String action, Intent request)
   {
      Intent intent = new Intent(action);

      // IntentFilter matching requires every category of the intent to be in the filter, so
      // receivers must list CATEGORY_DEFAULT to get these broadcasts.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (request != null && request.getExtras() != null)
         intent.putExtras(request.getExtras());

      return intent;
   }
}
