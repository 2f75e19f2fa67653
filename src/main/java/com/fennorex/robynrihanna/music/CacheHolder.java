package com.fennorex.robynrihanna.music;

// A cache request held until the cache service is bound; the activity only keeps and drops it.
public class CacheHolder {
}
