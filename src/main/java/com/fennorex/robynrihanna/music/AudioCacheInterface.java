/*
 * Intent extra keys that the cache service and its worker services put in requests and copy into
 * result broadcasts; each worker imports them statically. Every key carries the package name and
 * an .extra. segment, so it cannot clash with extras of other apps.
 */
package com.fennorex.robynrihanna.music;

/**
 * The extra names shared by {@link AudioCacheService} and its workers ({@link FileDownloader},
 * {@link AudioCacheLoader}, {@link AudioCacheSaver}, {@link AudioCacheUpdater}).
 */
public interface AudioCacheInterface
{
   String EXTRA_AUTOPLAY                = "com.fennorex.robynrihanna.music.extra.AUTOPLAY";
   String EXTRA_AUTOPLAY_INTENT         = "com.fennorex.robynrihanna.music.extra.AUTOPLAY_INTENT";
   String EXTRA_FROM_URI                = "com.fennorex.robynrihanna.music.extra.FROM_URI";
   String EXTRA_TO_PATH                 = "com.fennorex.robynrihanna.music.extra.TO_PATH";
   String EXTRA_FILENAME                = "com.fennorex.robynrihanna.music.extra.FILENAME";
   /**
    * The loader does not act on this flag; it only copies it from the request to its result, as
    * false when the request lacks it.
    */
   String EXTRA_MERGE_AND_DELETE        = "com.fennorex.robynrihanna.music.extra.MERGE_AND_DELETE";
   String EXTRA_ERROR_MESSAGE           = "com.fennorex.robynrihanna.music.extra.ERROR_MESSAGE";
   /**
    * Names the cache file in updater requests, which use it in place of FILENAME.
    */
   String EXTRA_AUDIO_CACHE_FILENAME    = "com.fennorex.robynrihanna.music.extra.AUDIO_CACHE_FILENAME";
   String EXTRA_KEY                     = "com.fennorex.robynrihanna.music.extra.KEY";
   String EXTRA_PATH                    = "com.fennorex.robynrihanna.music.extra.PATH";
   String EXTRA_ACCEPT_HEADER           = "com.fennorex.robynrihanna.music.extra.ACCEPT_HEADER";
   String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fennorex.robynrihanna.music.extra.UNACCEPTABLE_MIME_TYPES";
   String EXTRA_PROGRESS_BYTES          = "com.fennorex.robynrihanna.music.extra.PROGRESS_BYTES";
   String EXTRA_TOTAL_BYTES             = "com.fennorex.robynrihanna.music.extra.TOTAL_BYTES";
}
