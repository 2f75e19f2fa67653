/*
 * An AsyncTask whose doInBackground runs the deletions on a worker thread; its Boolean result
 * reaches onPostExecute on the UI thread, which passes it to the callback if one was given.
 */
package com.fennorex.robynrihanna.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the UI thread and tells the callback whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
   public interface DeleteCallback
   {
      void onDeleted(boolean result);
   }

   private final DeleteCallback callback;

   public FileDeleteTask(DeleteCallback callback)
   {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths)
   {
      boolean result = true;

      for (String path : paths)
      {
         if (path == null || path.length() <= 0)
            continue;

         File file = new File(path);
         // A failed delete counts against the result only when the file still exists, so a path
         // that was already gone leaves it true.
         if (!file.delete() && file.exists())
            result = false;
      }

      return result;
   }

   @Override
   protected void onPostExecute(Boolean result)
   {
      if (callback != null)
         callback.onDeleted(result != null && result);
   }
}
