/*
 * Keeps the shared weather state and refreshes it from the weather service. updateLocation decides
 * whether a refresh is due, and fetchWeather sends "lat'lon" taken from a "name,lat,lon" location
 * string. The response listener fills a static array: slot 0 holds the current conditions and
 * slots 1 onward hold daily forecasts. After a full parse, it stamps lastUpdate and broadcasts
 * WEATHER.FOUND. getForecast and getCurrentTemp read that array, and all fields are static, so
 * every instance sees the same data.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renrenex.ClockSkinCoco.WatchApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFetcher {
  public static class WeatherInfo {
    public float currentTemp;
    public float lowTemp;
    public float highTemp;
    public float windSpeed;
    public float windDirection;
    public float humidity;
    public float pressure;
    public String latitude;
    public String longitude;
    public String conditionText;
    public String sunrise;
    public String sunset;
    public int icon;

    private WeatherInfo() {
    }
  }

  /**
   * The "name,lat,lon" string last accepted by updateLocation.
   */
  private static String location;
  /**
   * Time of the last fully parsed response. Zero forces the next updateLocation to refresh.
   */
  private static long lastUpdate;
  private static WeatherInfo[] forecasts;
  /**
   * Highest filled forecast slot. getForecast refuses indexes above it.
   */
  private static int forecastIndex;
  /**
   * Send time of the latest request, used to drop calls less than 2 s apart.
   */
  private static long lastRequest;

  public WeatherFetcher(String location) {
    // Each construction discards the shared results, though forecastIndex keeps its old value.
    forecasts = new WeatherInfo[24];
    WeatherFetcher.location = location;
  }

  private void fetchWeather() {
    if ((System.currentTimeMillis() - lastRequest) < 2000) {
      Log.d("YahooWeather", "request in progress : " + (System.currentTimeMillis() - lastRequest));
      return;
    }
    if (location == null || WatchApp.isOffline()) {
      Log.d("YahooWeather", "no internet connection :" + location);
      return;
    }
    // Needs coordinates in parts 1 and 2: "Paris,48.85,2.35" becomes the query "48.85'2.35".
    String[] loc = location.split(",");
    if (loc.length < 3)
      return;
    String newLocation = loc[1] + "'" + loc[2];
    Log.d("YahooWeather", newLocation);
    // Stamped only after all checks pass, so skipped calls do not start the 2 s window.
    lastRequest = System.currentTimeMillis();

    VolleySingleton.getInstance(WatchApp.getInstance()).addToRequestQueue(
        new WeatherRequest<>(Request.Method.GET, newLocation, null, new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            if (response != null) {
              Log.d("Location response", response);
              // Replaced before parsing, so a failed parse still leaves a fresh, partly filled
              // slot 0.
              forecasts[0] = new WeatherInfo();
              try {
                JSONObject obj = new JSONObject(response);
                JSONArray jsonForecasts = obj.getJSONArray("forecasts");
                for (int i = 0; i < jsonForecasts.length(); i++) {
                  JSONObject jsonForecast = jsonForecasts.getJSONObject(i);
                  String code = jsonForecast.getString("code");
                  String high = jsonForecast.getString("high");
                  String low = jsonForecast.getString("low");
                  Log.d("Location response2", i + " code:" + code + " HT:" + high + " LT:" + low);
                  WeatherInfo forecast = new WeatherInfo();
                  forecast.lowTemp = Float.parseFloat(low);
                  forecast.highTemp = Float.parseFloat(high);
                  forecast.conditionText = jsonForecast.getString("text");
                  forecast.icon = iconForCode(Integer.parseInt(code));
                  // slot 0 holds the current conditions, forecasts start at 1
                  forecastIndex = i + 1;
                  forecasts[forecastIndex] = forecast;
                }
                JSONObject jsonConditions = obj.getJSONObject("current_observation");
                JSONObject jsonAstronomy = jsonConditions.getJSONObject("astronomy");
                String sunrise = jsonAstronomy.getString("sunrise");
                String sunset = jsonAstronomy.getString("sunset");
                // Converts a 12-hour time to 24-hour: "6:45 pm" becomes "18:45". A parse failure
                // leaves the field null.
                SimpleDateFormat ampm = new SimpleDateFormat("hh:mm aa", Locale.US);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                try {
                  Date date = ampm.parse(sunrise);
                  forecasts[0].sunrise = sdf.format(date);
                  date = ampm.parse(sunset);
                  forecasts[0].sunset = sdf.format(date);
                } catch (ParseException ignore) {
                }
                Log.d("YahooWeather", "sunrise:" + forecasts[0].sunrise + " sunset:" + forecasts[0].sunset);

                JSONObject jsonCondition = jsonConditions.getJSONObject("condition");
                String code = jsonCondition.getString("code");
                String temp = jsonCondition.getString("temperature");
                forecasts[0].currentTemp = Float.parseFloat(temp);
                forecasts[0].icon = iconForCode(Integer.parseInt(code));
                Log.d("YahooWeather", "curr temp:" + forecasts[0].currentTemp + " icon:" + forecasts[0].icon);

                JSONObject jsonWind = jsonConditions.getJSONObject("wind");
                String direction = jsonWind.getString("direction");
                String speed = jsonWind.getString("speed");
                forecasts[0].windDirection = Float.parseFloat(direction);
                forecasts[0].windSpeed = Float.parseFloat(speed);
                Log.d("YahooWeather",
                    "curr wind dir:" + forecasts[0].windDirection + " curr wind speed:" + forecasts[0].windSpeed);

                JSONObject jsonAtmosphere = jsonConditions.getJSONObject("atmosphere");
                String humidity = jsonAtmosphere.getString("humidity");
                String pressure = jsonAtmosphere.getString("pressure");
                forecasts[0].humidity = Float.parseFloat(humidity);
                forecasts[0].pressure = Float.parseFloat(pressure);
                Log.d("YahooWeather",
                    "curr humidity:" + forecasts[0].humidity + " curr pressure:" + forecasts[0].pressure);

                JSONObject jsonLocation = obj.getJSONObject("location");
                if (jsonLocation != null) {
                  String lat = jsonLocation.getString("lat");
                  String lon = jsonLocation.getString("long");
                  forecasts[0].latitude = lat;
                  forecasts[0].longitude = lon;
                }
                Log.d("YahooWeather",
                    "curr latitude:" + forecasts[0].latitude + " curr longitude:" + forecasts[0].longitude);

                Toast.makeText(WatchApp.getInstance(), "Weather updated", Toast.LENGTH_SHORT).show();
                // Reached only when every field parsed. A JSON or number error leaves lastUpdate
                // unchanged and sends no broadcast.
                lastUpdate = System.currentTimeMillis();
                Intent returnIntent = new Intent("com.example.ClockSkinCoco.WEATHER.FOUND");
                WatchApp.getInstance().sendBroadcast(returnIntent);
              } catch (JSONException | NumberFormatException e) {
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

  public WeatherInfo getForecast(int i) {
    // Before any response, forecastIndex is 0, so only slot 0 can be returned, and it may be null.
    if ((forecasts == null) || (i > forecastIndex)) {
      return null;
    } else {
      return forecasts[i];
    }
  }

  public boolean updateLocation(String loc, boolean force) {
    Log.d("weather", "location=" + loc);
    String[] locParts = loc.split(",");
    // Without coordinates, a silent location lookup starts when GPS and internet are both
    // available. fetchWeather then returns early until a location with coordinates arrives.
    if (locParts.length < 3) {
      LocationManager locationManager = (LocationManager) WatchApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
      boolean gps = false;
      boolean inet = false;
      try {
        gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        inet = !WatchApp.isOffline();
      } catch (Exception ignore) {
      }
      Log.d("weather", "update, force=" + force + " GPS:" + gps + " Internet: " + inet);
      if (gps && inet) {
        Log.d("weather", "looking for new location:" + loc);
        new LocationFetcher(loc, false);
      }
    }
    // Refreshes when forced, when the location changed, or when two hours have passed since the
    // last successful update. Returns true when a fetch was attempted, even if it was throttled.
    if (force || !Objects.equals(location, loc) || (System.currentTimeMillis() - lastUpdate) >= 2 * DateUtils.HOUR_IN_MILLIS) {
      location = loc;
      // With lastUpdate at 0, the elapsed time is huge, so if this fetch does not complete, the
      // next call fetches again.
      lastUpdate = 0;
      fetchWeather();
      return true;
    }
    return false;
  }

  public int getCurrentTemp() {
    if (forecasts[0] != null)
      return (int) forecasts[0].currentTemp;
    return 0;
  }

  // maps a Yahoo weather condition code to the icon index used by the skins
  private static int iconForCode(int code) {
    switch (code) {
    case 0:
    case 1:
    case 2:
      return 75;

    case 3:
    case 4:
      return 66;

    case 5:
    case 6:
    case 7:
      return 75;

    case 8:
    case 9:
    case 10:
      return 118;

    case 11:
    case 12:
      return 54;

    case 13:
    case 14:
    case 15:
    case 16:
      return 87;

    case 17:
    case 18:
      return 97;

    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
      return 38;

    case 24:
      return 120;
    case 25:
      return 118;
    case 26:
      return 11;
    case 27:
      return 143;
    case 28:
      return 23;
    case 29:
      return 142;
    case 30:
      return 12;
    case 31:
      return 130;
    case 33:
      return 141;
    case 34:
      return 11;
    case 35:
      return 97;
    case 36:
      return 100;

    case 37:
    case 38:
    case 39:
      return 66;

    case 40:
      return 54;
    case 41:
    case 42:
    case 43:
      return 87;
    case 44:
      return 11;
    case 45:
      return 66;
    case 46:
      return 87;
    case 47:
      return 66;
    }
    // Codes not listed, such as 32 or negative values, give 0.
    return 0;
  }

}
