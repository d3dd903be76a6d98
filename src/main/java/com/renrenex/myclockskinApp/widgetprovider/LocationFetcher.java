/*
 * Finds the device position and turns it into a named place for weather lookups. A listener is
 * registered on the network and GPS providers. On each fix it stores the coordinates and sends an
 * "lat'lon" query through VolleySingleton as a WeatherRequest. On a response, it reads
 * location.city, broadcasts LOCATION.FOUND carrying a one-element array "city,lat,lon", and saves
 * that string as the current location when the city differs from the last requested one. All state
 * is static, so every instance shares the coordinates, the last city and the registered listener.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renrenex.ClockSkinCoco.WatchApp;
import com.renrenex.ClockSkinCoco.WeatherLocations;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationFetcher {
  private static double latitude;
  private static double longitude;
  private static String lastCity;
  /**
   * Set only around requestLocation, which just registers listeners. It is false again once the
   * constructor returns.
   */
  private static boolean locating;
  // the listener of the last run, replaced by the next one
  private static LocationListener listening;

  public LocationFetcher(String location, boolean showMsg) {
    if (locating)
      return;
    // Compared with the fixed city in onResponse to decide whether WeatherLocations is updated.
    lastCity = location;
    locating = true;
    requestLocation(location, showMsg);
    locating = false;
  }

  private void requestLocation(String location, final boolean showMsg) {
    LocationManager locationManager = (LocationManager) WatchApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
    LocationListener locationListener;
    Log.d("YahooLocation", location);
    // Offline, nothing is registered and no dialog is shown.
    if (!WatchApp.isOffline()) {
      boolean gps = false;
      try {
        // Any exception here, including one from a null manager, leaves gps false, so the dialog
        // may still appear.
        gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      } catch (Exception ignore) {
      }
      // The prompt is only shown when the caller asked for messages. WeatherFetcher passes false.
      if (!gps && showMsg) {
        new AlertDialog.Builder(WatchApp.getMainActivity()).setMessage("Please enable Fine Location")
            .setPositiveButton("Open Location", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                WatchApp.getMainActivity()
                    .startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
              }
            }).setNegativeButton("Cancel", null).show();
      }
      locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
          latitude = location.getLatitude();
          longitude = location.getLongitude();
          Toast.makeText(WatchApp.getInstance(), "GPS found", Toast.LENGTH_LONG).show();
          // Checked again because fixes arrive later, when connectivity may have changed.
          if (WatchApp.isOffline()) {
            Toast.makeText(WatchApp.getInstance(), "No Internet !", Toast.LENGTH_LONG).show();
            return;
          }
          // The apostrophe is the separator that WeatherRequest splits on, for example
          // "48.85'2.35".
          String query = String.valueOf(latitude) + "'" + String.valueOf(longitude);
          Log.d("YahooLocation", query);
          VolleySingleton.getInstance(WatchApp.getInstance()).addToRequestQueue(
              new WeatherRequest<>(Request.Method.GET, query, null, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                  if (response != null) {
                    Log.d("YahooLocation", response);
                    try {
                      JSONObject obj = new JSONObject(response);
                      JSONObject jsonLocation = obj.getJSONObject("location");
                      if (jsonLocation != null) {
                        String city = jsonLocation.getString("city");
                        ArrayList<String> array = new ArrayList<>();
                        // Same "city,lat,lon" form that WeatherFetcher splits by commas, with
                        // coordinates at indexes 1 and 2.
                        array.add(city + "," + latitude + "," + longitude);
                        Intent returnIntent = new Intent("com.renrenex.ClockSkinCoco.LOCATION.FOUND");
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("location", array.toArray(new String[] {}));
                        returnIntent.putExtras(bundle);
                        WatchApp.getInstance().sendBroadcast(returnIntent);
                        if (!city.equals(lastCity)) {
                          new WeatherLocations(WatchApp.getMainActivity())
                              .setCurrentLocation(city + "," + latitude + "," + longitude);
                        }
                      }
                    } catch (JSONException e) {
                      e.printStackTrace();
                    }
                  }
                }
              }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  Toast.makeText(WatchApp.getInstance(), "Bad response", Toast.LENGTH_SHORT).show();
                }
              }));
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
      };
      // Without fine-location permission, no updates are requested and the lookup silently ends.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(WatchApp.getInstance(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
        if (locationManager != null) {
          try {
            // Unregisters the previous run's listener so repeated lookups do not stack listeners
            // on the manager.
            if (listening != null)
              locationManager.removeUpdates(listening);
            listening = locationListener;
            // Fixes are delivered at most about once per second and after at least 100 m of
            // movement, on both providers.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, locationListener);
          } catch (IllegalArgumentException ignore) {
          }
        }
      }
    }
  }

}
