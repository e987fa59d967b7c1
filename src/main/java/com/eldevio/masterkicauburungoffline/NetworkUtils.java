package com.eldevio.masterkicauburungoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks of the audio cache. The callers pass no Context, so the application is
 * taken from the running process.
 */
public class NetworkUtils {

  static Context appContext() {
    try {
      // currentApplication is reached by reflection; any failure becomes an IllegalStateException.
      return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static boolean isOnline() {
    final ConnectivityManager cm = (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing ConnectivityManager or no active network counts as offline.
    final NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
    return (info != null) && info.isConnected();
  }

  // The screens' cache sync keeps a done mark only while this is on and the file exists, so
  // marks whose file is gone are dropped.
  public static boolean isCleanupEnabled() {
    return true;
  }

  // The screens' cache sync downloads queued items while this is on: whenever the device is online.
  public static boolean isPrefetchEnabled() {
    return isOnline();
  }
}
