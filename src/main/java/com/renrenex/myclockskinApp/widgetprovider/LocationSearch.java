/*
 * Sends one place-name query through the shared Volley queue and turns the reply's location object
 * into a "city,lat,lon" broadcast. All work starts in the constructor, and nothing is kept on the
 * object. When offline, on a request error, or when the reply lacks city, lat or long, no
 * broadcast is sent, and a toast appears only when showMsg is set.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renrenex.ClockSkinCoco.WatchApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up a place by name at the weather service and broadcasts it as "city,lat,lon", the same
 * LOCATION.FOUND broadcast LocationFetcher sends for a GPS fix.
 */
public class LocationSearch {

  public LocationSearch(final String city, final boolean showMsg) {
    Log.d("YahooLocation", city);
    // Checked before any request is queued, so offline calls never touch the network.
    if (WatchApp.isOffline()) {
      if (showMsg)
        Toast.makeText(WatchApp.getInstance(), "No Internet !", Toast.LENGTH_LONG).show();
      return;
    }
    // WeatherRequest reads an apostrophe as the lat'lon separator, so it is escaped too.
    final String url = Uri.encode(city).replace("'", "%27");
    VolleySingleton.getInstance(WatchApp.getInstance()).addToRequestQueue(
        new WeatherRequest<String>(Request.Method.GET, url, null, new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            // A null reply is dropped without any message.
            if (response != null) {
              Log.d("YahooLocation", response);
              try {
                JSONObject jsonLocation = new JSONObject(response).getJSONObject("location");
                // getString throws JSONException when a field is missing, which ends in the catch
                // below.
                String found = jsonLocation.getString("city") + "," + jsonLocation.getString("lat") + ","
                    + jsonLocation.getString("long");
                Intent returnIntent = new Intent("com.renrenex.ClockSkinCoco.LOCATION.FOUND");
                Bundle bundle = new Bundle();
                // Sent as a one-element String array holding "city,lat,lon".
                bundle.putSerializable("location", new String[] { found });
                returnIntent.putExtras(bundle);
                WatchApp.getInstance().sendBroadcast(returnIntent);
              } catch (JSONException e) {
                e.printStackTrace();
                if (showMsg)
                  Toast.makeText(WatchApp.getInstance(), "Location not found", Toast.LENGTH_SHORT).show();
              }
            }
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            if (showMsg)
              Toast.makeText(WatchApp.getInstance(), "Location not found", Toast.LENGTH_SHORT).show();
          }
        }));
  }
}
