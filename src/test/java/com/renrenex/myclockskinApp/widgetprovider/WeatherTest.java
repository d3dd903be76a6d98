/*
 * Runs the weather features end to end against a local HTTP server that WeatherServer builds from
 * a places CSV. Each test starts it, points the app at it through the weather.url system property,
 * then stops it and clears the property. The tests open the locations dialog from the settings,
 * search and save places, simulate a GPS fix, check request URLs and the fetcher's throttling.
 * waitFor polls for results while idling the main looper, because responses come back on Volley's
 * threads; results are read from preferences, toasts, broadcasts and the Lua log.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;

import com.android.volley.Request;
import com.renrenex.ClockSkinCoco.CocosClockFragment;
import com.renrenex.ClockSkinCoco.MainActivity;
import com.renrenex.ClockSkinCoco.R;
import com.renrenex.ClockSkinCoco.SettingsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import weather.WeatherServer;

/** Against the stub weather server of stubs/weather, started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * A place as the app stores it: name, latitude and longitude, joined by commas.
     */
    private static final String PARIS = "Paris,48.8566,2.3522";
    private HttpServer server;
    private String url;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a port, which is read back from the server's address to
        // build the URL.
        server = WeatherServer.start(0, new File("stubs/weather/places.csv"));
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/forecastrss";
        // Set before any activity is built, so the app's requests go to this server.
        System.setProperty("weather.url", url);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Cleared so that later tests do not inherit this server's address.
        System.clearProperty("weather.url");
    }

    @Test
    public void aSearchedCityFillsTheLocationsDialog() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = openLocations();
        EditText city = dialog.findViewById(R.id.main_text);
        assertEquals("Paris", city.getText().toString());
        assertEquals("London", ((EditText) dialog.findViewById(R.id.loc2_text)).getText().toString());
        assertEquals("-1", ((EditText) dialog.findViewById(R.id.loc2_offset)).getText().toString());

        city.setText("new york");
        dialog.findViewById(R.id.search_button).performClick();
        // The search replaces the typed text with the server's spelling once the response is
        // delivered.
        waitFor(() -> city.getText().toString().equals("New York"));

        // closed with back, it hears no later location
        dialog.onBackPressed();
        idle();
        // Clears the toasts shown so far, so showedToast below reflects only the broadcast.
        ShadowToast.reset();
        app.sendBroadcast(new Intent("com.renrenex.ClockSkinCoco.LOCATION.FOUND").putExtra("location", new String[] {"Oslo,59.9,10.7"}));
        idle();
        assertFalse(ShadowToast.showedToast("Location found"));
    }

    @Test
    public void savingTheLocationsUpdatesTheClocksWeather() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = openLocations();
        // Searches for the prefilled Paris and waits for the found toast before saving.
        dialog.findViewById(R.id.search_button).performClick();
        waitFor(() -> ShadowToast.showedToast("Location found"));
        dialog.findViewById(R.id.save).performClick();

        // The fields are separated by backquotes and include Paris's coordinates; the string
        // begins with 18, the same value getCurrentTemp gives for Paris further down.
        String weather = "18`12`07:12`20:41`230.0`11.3`62.0`1016.3`48.8566`2.3522"
                + "`21.0`12.0`Partly Cloudy`12`19.0`11.0`Showers`54`17.0`10.0`Rain`54"
                + "`20.0`11.0`Mostly Sunny`11`22.0`13.0`Sunny`0`23.0`14.0`Sunny`0";
        // The clock is told through a Lua call logged under the tag Lua, so the test looks for the
        // whole line in what lua() joins.
        waitFor(() -> lua().contains("__G__SETWEATHER__ C`" + weather + "\n"));
        // Saving stores the searched place as name, latitude and longitude under
        // Skin_Weather_Location_1.
        assertEquals(PARIS, prefs.getString("Skin_Weather_Location_1", null));
        assertEquals(weather, prefs.getString(CocosClockFragment.SP_CLOCK_SKIN_WEATHER, null));
    }

    @Test
    public void aGpsFixStoresItsCityAsTheWeatherPlace() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Both calls, each followed by idling, come before the check that exactly one GPS listener
        // is registered.
        CocosClockFragment.initWatch(); // the skin engine asks for the clock's state
        idle();
        CocosClockFragment.initWatch();
        idle();
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // The fix at 51.5,-0.12 is named London, and the stored place keeps the fix's own
        // coordinates.
        shadowOf(locationManager).simulateLocation(fix);
        waitFor(() -> "London,51.5,-0.12".equals(prefs.getString("Skin_Weather_Location_1", null)));
    }

    @Test
    public void theRequestAsksForCoordinatesRoundedDownOrForAPlaceName() {
        // A place of the form lat'lon becomes lat and lon rounded down to four decimals: 48.95347
        // gives 48.9534 and -2.34881 gives -2.3489. Any other place is passed as location,
        // unchanged.
        assertEquals(url + "?lat=48.9534&lon=-2.3489&u=c&format=json",
                new WeatherRequest<String>(Request.Method.GET, "48.95347'-2.34881", null, null, null).getUrl());
        assertEquals(url + "?location=New%20York&u=c&format=json",
                new WeatherRequest<String>(Request.Method.GET, "New%20York", null, null, null).getUrl());
    }

    @Test
    public void anUnknownCityShowsAToastAndKeepsThePlace() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = openLocations();
        EditText city = dialog.findViewById(R.id.main_text);
        city.setText("Atlantis");
        dialog.findViewById(R.id.search_button).performClick();
        waitFor(() -> ShadowToast.showedToast("Location not found"));
        dialog.findViewById(R.id.save).performClick();

        assertEquals("Atlantis", city.getText().toString());
        assertEquals("Paris,FR", prefs.getString("Skin_Weather_Location_1", null));
    }

    @Test
    @Config(instrumentedPackages = "com.renrenex.myclockskinApp.widgetprovider") // its clock is Robolectric's
    public void weatherIsThrottledRefreshedAfterTwoHoursAndKeptOnAnError() throws Exception {
        // Moves Robolectric's clock a day ahead before any request; the Config line above makes
        // the fetcher read this clock.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        WeatherFetcher fetcher = new WeatherFetcher(null);
        // The server has no such path: the update is still accepted, a Bad response toast appears
        // and no forecast is kept.
        System.setProperty("weather.url", url.replace("forecastrss", "nothing"));
        assertTrue(fetcher.updateLocation(PARIS, false));
        waitFor(() -> ShadowToast.showedToast("Bad response"));
        assertNull(fetcher.getForecast(0));

        System.setProperty("weather.url", url);
        fetcher.updateLocation("London,51.5074,-0.1278", true); // < 2 s after the last request: dropped
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Two seconds on, a request goes through: Paris gives current temperature 18 and the first
        // WEATHER.FOUND broadcast.
        assertTrue(fetcher.updateLocation(PARIS, false));
        waitFor(() -> weatherFound() == 1);
        assertEquals(18, fetcher.getCurrentTemp());

        // 119 minutes after the fetch the same place is refused; 2 more minutes, 121 in all, pass
        // two hours and a second fetch runs.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(119));
        assertFalse(fetcher.updateLocation(PARIS, false));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertTrue(fetcher.updateLocation(PARIS, false));
        waitFor(() -> weatherFound() == 2);

        // a value that is not a number: no weather found, and no crash
        File places = File.createTempFile("places", ".csv");
        // One CSV row for Nowhere with NA in a numeric field; the server is restarted on it and
        // the app is pointed at the new port.
        java.nio.file.Files.write(places.toPath(), "Nowhere,10,20,18,Sunny,32,NA,1016,11,230,07:12 am,08:41 pm,21,12,Sunny,32\n".getBytes());
        server.stop(0);
        server = WeatherServer.start(0, places);
        System.setProperty("weather.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/forecastrss");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ShadowLog.clear();
        assertTrue(fetcher.updateLocation("Nowhere,10,20", false));
        // Waits for a log under the tag Location response, then checks that no third WEATHER.FOUND
        // broadcast was sent.
        waitFor(() -> !ShadowLog.getLogsForTag("Location response").isEmpty());
        assertEquals(2, weatherFound());
    }

    private int weatherFound() {
        int found = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Counts every broadcast with this action since the test began, so the count adds up:
            // 1 after the first fetch, 2 after the second.
            found += "com.example.ClockSkinCoco.WEATHER.FOUND".equals(intent.getAction()) ? 1 : 0;
        }
        return found;
    }

    private static Dialog openLocations() {
        // Clicking the launchSetting preference opens the locations dialog, which is then fetched
        // as the latest dialog shown.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container))
                .findPreference("launchSetting").performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Volley answers on its own threads and delivers on the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times with 25 ms sleeps, about 10 s, idling the main looper each time so
        // delivered callbacks run; the final assert fails the test when time runs out.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lua() {
        StringBuilder calls = new StringBuilder();
        // Each logged Lua call is ended with a newline, so callers can match whole lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lua")) {
            calls.append(item.msg).append('\n');
        }
        return calls.toString();
    }
}
