package com.fennorex.robynrihanna.music;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.fennorex.robynrihanna.music.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items keyed by download URI, least recently used first. When more than
 * <code>capacity</code> items are held, the oldest one is dropped and its file deleted.
 * <p/>
 * All caches keep their files in the same directory, see {@link #getDirectory}; an item only
 * stores the file's name.
 */
public class AudioCacheMap
{
   /**
    * This is called from put while the cache's lock is held, on the thread that added the item. A
    * listener must not wait on another thread that uses this cache.
    */
   public interface FileRemovalListener
   {
      /**
       * Called by a cache when a file has been removed from disk.
       */
      void onFileRemoved(String fromUri, String path, boolean result);
   }

   /**
    * A cache that holds nothing; its setters are ignored.
    */
   public static final AudioCacheMap NULL_CACHE = new AudioCacheMap(0, null);

   /**
    * Both listeners are volatile because update reads statusListener after leaving the lock.
    */
   public volatile CacheStatusListener statusListener;
   public volatile FileRemovalListener removalListener;

   private final int                            capacity;
   /**
    * The map uses access order, so every get or put moves the entry to the end, and iteration
    * starts at the least recently used item. A get changes the map, so reads also need the lock.
    */
   private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

   public AudioCacheMap(int capacity, FileRemovalListener removalListener)
   {
      this.capacity        = capacity;
      this.removalListener = removalListener;
   }

   public synchronized boolean contains(String fromUri)
   {
      // containsKey does not count as a use, unlike the lookups through find.
      return fromUri != null && items.containsKey(fromUri);
   }

   public synchronized boolean isCached(String fromUri)
   {
      CacheItem item = find(fromUri);
      return item != null && item.cached;
   }

   public synchronized String getFileName(String fromUri)
   {
      CacheItem item = find(fromUri);
      // Returns "" both for an unknown URI and for an item that has no file.
      return item != null ? item.fileName : "";
   }

   /**
    * Full path of the item's file, or "" when the item has no file name.
    */
   public synchronized String getFilePath(String fromUri)
   {
      CacheItem item = find(fromUri);
      if (item == null || item.fileName == null || item.fileName.length() <= 0)
         return "";

      return new File(getDirectory(), item.fileName).getAbsolutePath();
   }

   /**
    * A copy of the item, or an empty item when the URI is not tracked.
    */
   public synchronized CacheItem getItem(String fromUri)
   {
      CacheItem item = find(fromUri);
      return item != null ? item.copy() : CacheItem.empty();
   }

   public synchronized CacheItemStatus getStatus(String fromUri)
   {
      CacheItem item = find(fromUri);
      return item != null ? item.status : CacheItemStatus.NONE;
   }

   public synchronized void setCached(String fromUri, boolean cached)
   {
      // The setters create a missing item, so setting a value on an unknown URI adds it and may
      // evict the oldest item.
      CacheItem item = obtain(fromUri);
      if (item != null)
         item.cached = cached;
   }

   public synchronized void setPinned(String fromUri, boolean pinned)
   {
      CacheItem item = obtain(fromUri);
      if (item != null)
         item.pinned = pinned;
   }

   public synchronized void setProgress(String fromUri, int progress)
   {
      CacheItem item = obtain(fromUri);
      if (item != null)
         item.progress = progress;
   }

   /**
    * Stores the name part of the path as the item's file name.
    */
   public synchronized void setPath(String fromUri, String path)
   {
      CacheItem item = obtain(fromUri);
      if (item != null)
         item.fileName = (path == null || path.length() <= 0) ? "" : new File(path).getName();
   }

   public void setStatus(String fromUri, CacheItemStatus status)
   {
      update(fromUri, null, status);
   }

   public void setProgressAndStatus(String fromUri, int progress, CacheItemStatus status)
   {
      update(fromUri, progress, status);
   }

   private void update(String fromUri, Integer progress, CacheItemStatus status)
   {
      boolean changed;

      // The listener is called after the lock is released, and only on a real change. Setting the
      // same status twice notifies once, and a null status only updates progress.
      synchronized (this)
      {
         CacheItem item = obtain(fromUri);
         if (item == null)
            return;

         if (progress != null)
            item.progress = progress;

         changed = status != null && item.status != status;
         if (changed)
            item.status = status;
      }

      CacheStatusListener listener = statusListener;
      if (changed && listener != null)
         listener.onStatusChanged(fromUri, status);
   }

   /**
    * The directory that holds the cached files: <code>Android/data/&lt;package&gt;/cache/audio</code>
    * on the primary external storage.
    */
   public String getDirectory()
   {
      Context context = NetworkUtils.getContext();
      String  pkg     = context != null ? context.getPackageName() : null;

      // Without a context, the package of this class is used instead:
      // "com.fennorex.robynrihanna.music".
      if (pkg == null || pkg.length() <= 0)
         pkg = AudioCacheMap.class.getName().substring(0, AudioCacheMap.class.getName().lastIndexOf('.'));

      return new File(Environment.getExternalStorageDirectory(), "Android/data/" + pkg + "/cache/audio").getAbsolutePath();
   }

   /**
    * Full path for the download of the given URI: the item's own file if it has one, else a name
    * taken from the URI that no file in the directory and no other item uses.
    */
   public synchronized String newFilePath(String fromUri)
   {
      String dir  = getDirectory();
      String name = getFileName(fromUri);
      if (name != null && name.length() > 0)
         return new File(dir, name).getAbsolutePath();

      String segment = fromUri != null ? Uri.parse(fromUri).getLastPathSegment() : null;
      // Example: ".../My Song!.mp3" becomes "My_Song_.mp3". Keeping the last 64 characters
      // preserves the extension.
      String base    = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
      if (base.length() > 64)
         base = base.substring(base.length() - 64);
      // A base that is empty or only dots becomes "audio", so the name can never be "." or "..".
      if (base.replace(".", "").length() <= 0)
         base = "audio";

      // dot > 0 keeps a leading dot in the stem: ".mp3" has stem ".mp3" and no extension.
      int    dot  = base.lastIndexOf('.');
      String stem = dot > 0 ? base.substring(0, dot) : base;
      String ext  = dot > 0 ? base.substring(dot) : "";

      name = base;
      // Both disk and items are checked, because an item may name a file not on disk. If
      // "song.mp3" is taken, "song-1.mp3" is tried next, then "song-2.mp3".
      for (int i = 1; new File(dir, name).exists() || isNameUsed(name); i++)
         name = stem + "-" + i + ext;

      return new File(dir, name).getAbsolutePath();
   }

   /**
    * Adds the items of the other cache. An item held by both is taken from the other cache when
    * only the other one has a cached file, or when this one knows nothing about it.
    */
   public void merge(AudioCacheMap other)
   {
      if (other == null || other == this)
         return;

      // The copies are taken under the other cache's lock, and this lock is taken afterwards. The
      // two locks are never held together, so two caches merging into each other cannot deadlock.
      List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
      synchronized (other)
      {
         for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
      }

      synchronized (this)
      {
         for (Map.Entry<String, CacheItem> entry : entries)
         {
            CacheItem mine   = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();

            // An item of ours with status NONE counts as unknown. Taking theirs replaces the whole
            // item, including pinned and progress.
            if (mine == null || (theirs.cached && !mine.cached) || mine.status == CacheItemStatus.NONE)
               put(entry.getKey(), theirs);
         }
      }
   }

   private CacheItem find(String fromUri)
   {
      return fromUri != null ? items.get(fromUri) : null;
   }

   private boolean isNameUsed(String name)
   {
      for (CacheItem item : items.values())
      {
         if (name.equals(item.fileName))
            return true;
      }
      return false;
   }

   private CacheItem obtain(String fromUri)
   {
      if (fromUri == null || fromUri.length() <= 0)
         return null;

      CacheItem item = items.get(fromUri);
      // With capacity 0 nothing is ever created, which is why NULL_CACHE ignores its setters.
      if (item == null && capacity > 0)
      {
         item = CacheItem.empty();
         put(fromUri, item);
      }

      return item;
   }

   /**
    * Puts the item and drops the oldest items past the capacity, deleting their files.
    */
   private void put(String fromUri, CacheItem item)
   {
      if (capacity <= 0)
         return;

      items.put(fromUri, item);

      Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
      // The loop ends when the size is back within capacity or the iterator runs out.
      while (items.size() > capacity && it.hasNext())
      {
         Map.Entry<String, CacheItem> eldest = it.next();
         // The item just put is skipped, never evicted.
         if (eldest.getValue() == item)
            continue;

         String uri  = eldest.getKey();
         String name = eldest.getValue().fileName;
         // Removal goes through the iterator; calling items.remove here would break the iteration.
         it.remove();

         if (name != null && name.length() > 0)
         {
            File file = new File(getDirectory(), name);
            if (file.exists())
            {
               // The item is dropped even when the delete fails, and the listener gets the result.
               boolean result = file.delete();

               FileRemovalListener listener = removalListener;
               if (listener != null)
                  listener.onFileRemoved(uri, file.getAbsolutePath(), result);
            }
         }
      }
   }

   ////////////////////////////////
   // Persistence
   ////////////////////////////////

   /**
    * Writes the cache as JSON: <code>{"capacity": n, "items": [{"uri", "fileName", "status",
    * "pinned", "progress", "cached"}, ...]}</code>, oldest item first. The file is replaced whole.
    */
   public synchronized void save(File file) throws IOException
   {
      String text;
      try
      {
         JSONArray array = new JSONArray();
         for (Map.Entry<String, CacheItem> entry : items.entrySet())
         {
            CacheItem  item = entry.getValue();
            JSONObject obj  = new JSONObject();

            obj.put("uri", entry.getKey());
            obj.put("fileName", item.fileName != null ? item.fileName : "");
            obj.put("status", item.status != null ? item.status.name() : CacheItemStatus.NONE.name());
            obj.put("pinned", item.pinned);
            obj.put("progress", item.progress);
            obj.put("cached", item.cached);
            array.put(obj);
         }

         JSONObject root = new JSONObject();
         // This is written for reference only; load takes its capacity from the caller, not from
         // this value.
         root.put("capacity", capacity);
         root.put("items", array);
         text = root.toString();
      }
      catch (JSONException e)
      {
         throw new IOException(e);
      }

      // The text goes to a ".tmp" file and is then renamed over the target, so a failed write
      // leaves the old file as it was.
      File tmp = new File(file.getPath() + ".tmp");
      try (OutputStream out = new FileOutputStream(tmp))
      {
         out.write(text.getBytes(StandardCharsets.UTF_8));
      }

      if (!tmp.renameTo(file))
      {
         tmp.delete();
         throw new IOException("Unable to write " + file);
      }
   }

   /**
    * Reads a cache written by {@link #save}. Items beyond the capacity are kept until the next
    * item is added.
    *
    * @throws java.io.FileNotFoundException when the file does not exist.
    */
   public static AudioCacheMap load(File file, int capacity, FileRemovalListener removalListener) throws IOException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = new FileInputStream(file))
      {
         byte[] buffer = new byte[8192];
         // read returns 0 only for an empty buffer, so stopping at 0 ends only at end of stream.
         for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
      }

      AudioCacheMap cache = new AudioCacheMap(capacity, removalListener);
      try
      {
         // Bad JSON or a missing "items" array becomes an IOException, so callers handle a single
         // exception type.
         JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
         for (int i = 0; i < array.length(); i++)
         {
            JSONObject obj  = array.getJSONObject(i);
            CacheItem  item = CacheItem.empty();

            // The fields are optional and fall back to defaults. "uri" is required, and getString
            // throws without it.
            item.fileName = obj.optString("fileName", "");
            item.status   = CacheItemStatus.fromName(obj.optString("status"));
            item.pinned   = obj.optBoolean("pinned");
            item.progress = obj.optInt("progress");
            item.cached   = obj.optBoolean("cached");

            // Items go straight into the map rather than through put, so nothing is evicted or
            // deleted while loading.
            cache.items.put(obj.getString("uri"), item);
         }
      }
      catch (JSONException e)
      {
         throw new IOException(e);
      }

      return cache;
   }
}
