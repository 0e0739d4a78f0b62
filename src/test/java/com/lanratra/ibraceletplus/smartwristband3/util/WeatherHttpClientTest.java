/*
 * Runs WeatherHttpClient against a local WeatherServer, started before and stopped after each
 * test. It checks the parsed weather JSON for a named city, the image download for that city's
 * icon, and the mapping from a weather condition id to the band's device code. An unknown city
 * makes getWeatherData return null, and an id outside the mapping gives 999.
 */
package com.lanratra.ibraceletplus.smartwristband3.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanratra.ibraceletplus.smartwristband3.stub.WeatherServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherHttpClientTest {

    @Before
    public void startServer() {
        WeatherServer.start();
    }

    @After
    public void stopServer() {
        WeatherServer.stop();
    }

    @Test
    public void theWeatherOfTheAskedCityItsIconAndItsDeviceCode() throws Exception {
        WeatherHttpClient client = new WeatherHttpClient();
        // The argument is the query part of the request, and the response text is parsed as JSON.
        JSONObject london = new JSONObject(client.getWeatherData("q=London,GB&units=metric"));
        assertEquals("London", london.getString("name"));
        assertEquals(11.5, london.getJSONObject("main").getDouble("temp"), 0.001);
        JSONObject weather = london.getJSONArray("weather").getJSONObject(0);
        assertEquals(500, weather.getInt("id"));
        assertEquals(306, WeatherHttpClient.getDeviceCode(weather.getInt("id")));
        // The icon name from the response, with ".png" appended, is fetched as raw bytes.
        byte[] icon = client.getImage(weather.getString("icon") + ".png");
        // Bytes 1 to 3 of any PNG file spell "PNG" in ASCII, so this confirms that a real image
        // came back.
        assertEquals("PNG", new String(icon, 1, 3, "US-ASCII"));

        assertNull(client.getWeatherData("q=Atlantis"));
        assertEquals(999, WeatherHttpClient.getDeviceCode(900));
    }
}
