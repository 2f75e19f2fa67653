package com.fennorex.robynrihanna.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers connectivity questions for callers that have no Context at hand. The application
 * context is handed over once by {@link AudioCacheService#onCreate}; until then every answer is
 * <code>false</code>.
 */
public final class NetworkUtils
{
   private static Context appContext;

   private NetworkUtils()
   {
   }

   static void setContext(Context context)
   {
      // A null context is ignored and any earlier one is kept. The application context is stored
      // so the static field holds no activity or service.
      if (context != null)
         appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
   }

   static Context getContext()
   {
      return appContext;
   }

   private static NetworkInfo activeNetwork()
   {
      Context context = appContext;
      if (context == null)
         return null;

      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (manager == null)
         return null;

      // This is null when no network is active; both public checks then answer false.
      return manager.getActiveNetworkInfo();
   }

   /**
    * True when some network is connected.
    */
   public static boolean isAvailable()
   {
      NetworkInfo info = activeNetwork();
      return info != null && info.isConnected();
   }

   /**
    * True when the connected network is Wi-Fi.
    */
   public static boolean isWifiConnected()
   {
      NetworkInfo info = activeNetwork();
      return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
   }
}
