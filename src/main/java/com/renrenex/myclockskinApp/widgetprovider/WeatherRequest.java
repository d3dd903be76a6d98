package com.renrenex.myclockskinApp.widgetprovider;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;

/**
 * The url argument is "lat'lon" or an encoded place name, not an address. getUrl builds the real
 * one from the query.
 */
public class WeatherRequest<T> extends JsonRequest<T> {

  private String query;

  /**
   * Creates a new weather request for the given position.
   *
   * @param method
   *          the request method to use
   * @param url
   *          latitude and longitude separated by an apostrophe, or an encoded place name
   * @param requestBody
   *          body of the request, may be null
   * @param listener
   *          Listener to receive the String response
   * @param errorListener
   *          Listener to receive errors
   */
  WeatherRequest(int method, String url, String requestBody, Response.Listener<T> listener,
      Response.ErrorListener errorListener) {

    super(method, url, requestBody, listener, errorListener);
    double lat = 48.9534;
    double lon = 2.3488;
    String[] location = url.split("'");
    String latitude, longitude;
    // Without an apostrophe, the url is a place name, already encoded.
    if (location.length < 2) {
      query = "?location=" + url + "&u=c" + "&format=json";
      return;
    }
    latitude = location[0];
    longitude = location[1];
    if ((latitude != null) && (longitude != null)) {
      lat = Double.parseDouble(latitude);
      lon = Double.parseDouble(longitude);
      // Truncates to four decimals toward negative infinity, e.g. 48.95347 gives 48.9534 and
      // -2.34881 gives -2.3489.
      lat = Math.floor(lat * 10000) / 10000;
      lon = Math.floor(lon * 10000) / 10000;
    }
    query = "?lat=" + lat + "&lon=" + lon + "&u=c" + "&format=json";
  }

  @Override
  public Map<String, String> getHeaders() {
    Map<String, String> headers = new HashMap<>();
    final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    // make consumer
    OAuthConsumer consumer = new OAuthConsumer(null, CONSUMER_KEY, CONSUMER_SECRET, null);
    consumer.setProperty("oauth_signature_method", "HMAC-SHA1");
    final String method = "GET";

    OAuthAccessor signer = new OAuthAccessor(consumer);
    String signed;
    try {
      // The signature covers getUrl(), so the query must be set before headers are requested.
      signed = signer.newRequestMessage(method, getUrl(), null).getAuthorizationHeader((String) null);
      headers.put("Authorization", signed);
    } catch (OAuthException | URISyntaxException | IOException e) {
      e.printStackTrace();
    }
    headers.put("X-Yahoo-App-Id", "YOUR_APP_ID");
    headers.put("Content-Type", "application/json");
    return headers;
  }

  @Override
  public String getUrl() {
    return System.getProperty("weather.url", "https://weather-ydn-yql.media.yahoo.com/forecastrss") + query;
  }

  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    try {
      String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
      T result = toResult(jsonString);
      return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      return Response.error(new ParseError(e));
    }
  }

  private T toResult(String jsonString) {
    // Unchecked cast. It is correct only when T is String, as with the Listener<String> callers.
    return (T) jsonString;
  }
}
