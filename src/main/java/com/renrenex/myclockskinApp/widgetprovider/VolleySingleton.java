/*
 * Builds one started Volley request queue on first use and hands every request to it. Its disk
 * cache lives in a "volley" folder of the app cache directory.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * One Volley request queue for the whole app, built on the application context.
 */
public class VolleySingleton {
  private static VolleySingleton instance;
  private final RequestQueue requestQueue;

  private VolleySingleton(Context context) {
    // The queue Volley.newRequestQueue builds from API 9 on; that method also names the Apache
    // HTTP client of older Android, which a plain JVM can't load.
    requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getApplicationContext().getCacheDir(), "volley")),
        new BasicNetwork(new HurlStack()));
    // A queue dispatches added requests only after it has been started.
    requestQueue.start();
  }

  /**
   * Synchronized so two concurrent first calls can't build two queues; only the first caller's
   * context is used and later ones are ignored.
   */
  public static synchronized VolleySingleton getInstance(Context context) {
    if (instance == null) {
      instance = new VolleySingleton(context);
    }
    return instance;
  }

  public <T> void addToRequestQueue(Request<T> request) {
    requestQueue.add(request);
  }
}
