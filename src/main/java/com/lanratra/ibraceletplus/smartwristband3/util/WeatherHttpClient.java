/*
 * Fetches current weather text and condition icon bytes from the OpenWeatherMap web service over
 * plain HTTP GET, and translates the service's numeric condition ids into another integer code
 * set. getWeatherData and getImage each open their own connection, read the whole response into
 * memory, and return null after printing the stack trace if anything fails. Neither keeps state
 * between calls. getDeviceCode is a pure static lookup and does not touch the network.
 */
package com.lanratra.ibraceletplus.smartwristband3.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeatherHttpClient {

	/**
	 * The request URL is built as BASE_URL + location + appid, so the leading & of appid separates
	 * it from whatever parameters the caller put after the question mark.
	 */
	private static String BASE_URL = "http://api.openweathermap.org/data/2.5/weather?";
	private static String appid = "&appid=YOUR_APP_ID";
	private static String IMG_URL = "http://openweathermap.org/img/w/";

	/**
	 * Sends a GET for BASE_URL plus location and appid, and returns the body, or null on any failure.
	 * location is appended straight after the "?" with no encoding, so the caller must pass a
	 * ready-made query string.
	 */
	public String getWeatherData(String location) {
		HttpURLConnection con = null;
		InputStream is = null;
		
		try {
			// The logged URL leaves out the appid part.
			Log.i("WeatherHttpClient", "url "+BASE_URL +location);
			con = (HttpURLConnection) new URL(BASE_URL + location + appid).openConnection();
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.connect();

			StringBuffer buffer = new StringBuffer();
			is = con.getInputStream();
			// Reads with the platform default charset, line by line, so each line, including the
			// last, ends in \r\n whatever the original line endings were.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null)
				buffer.append(line + "\r\n");

			// On success the stream and connection are closed here, and the finally block then
			// closes them a second time.
			is.close();
			con.disconnect();
			return buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// If openConnection or connect throws, is is still null, and the empty catch around
			// is.close() swallows the resulting exception so that disconnect still runs.
			try {is.close();} catch (Throwable t) {}
			try {con.disconnect();} catch (Throwable t) {}
		}

		// Reached only after an exception was caught, so callers must treat null as failure.
		return null;

	}

	/**
	 * Downloads the icon named by code, appended to IMG_URL unchanged, and returns its raw bytes,
	 * or null on any failure.
	 */
	public byte[] getImage(String code) {
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			con = (HttpURLConnection) new URL(IMG_URL + code).openConnection();
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.connect();

			is = con.getInputStream();
			// Copies in 1024-byte chunks until read returns -1, so the whole image is held in
			// memory whatever its size.
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int count;
			while ((count = is.read(buffer)) != -1)
				baos.write(buffer, 0, count);

			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {is.close();} catch (Throwable t) {}
			try {con.disconnect();} catch (Throwable t) {}
		}
		return null;
	}

	/**
	 * Maps a weather condition id to another integer. Several ids share one result: 200, 201 and
	 * 210 all give 302, while 202 gives 303. Any id without a case, such as 900 or a negative
	 * value, falls through to 999.
	 */
	public static int getDeviceCode(int code) {
        switch (code) {
            case 200: // Thunderstorm.
                return 302;
            case 201:
                return 302;
            case 202:
                return 303;
            case 210: // Thunder.
                return 302;
            case 211:
                return 302;
            case 212:
                return 303;
            case 221: // Thunderstorm.
                return 303;
            case 230: // Thunderstorm.
                return 302;
            case 231:
                return 302;
            case 232:
                return 303;
            case 300: // Drizzle.
                return 309;
            case 301: // Drizzle.
                return 309;
            case 302: // Drizzle.
                return 309;
            case 310: // Drizzle.
                return 309;
            case 311: // Drizzle.
                return 309;
            case 312: // Drizzle.
                return 309;
            case 313: // Drizzle.
                return 309;
            case 314: // Drizzle.
                return 309;
            case 321: // Drizzle.
                return 309;
            case 500: // Rain
                return 306;
            case 501: // Rain
                return 306;
            case 502: // Rain
                return 306;
            case 503: // Rain
                return 306;
            case 504: // Rain
                return 306;
            case 511: // Rain
                return 313;
            case 520: // Rain
                return 300;
            case 521: // Rain
                return 300;
            case 522: // Rain
                return 300;
            case 531: // Rain
                return 300;
            case 600: // Snow.
                return 400;
            case 601: // Snow.
                return 401;
            case 602: // Snow.
                return 402;
            case 611: // Snow.
                return 404;
            case 612: // Snow.
                return 406;
            case 615: // Snow.
                return 405;
            case 616: // Snow.
                return 405;
            case 620: // Snow.
                return 406;
            case 621: // Snow.
                return 406;
            case 622: // Snow.
                return 406;
            case 701: // Atmosphere.
                return 500;
            case 711: // Atmosphere.
                return 500;
            case 721: // Atmosphere.
                return 502;
            case 731: // Atmosphere.
                return 503;
            case 741: // Atmosphere.
                return 501;
            case 751: // Atmosphere.
                return 503;
            case 761: // Atmosphere.
                return 504;
            case 762: // Atmosphere.
                return 504;
            case 771: // Atmosphere.
                return 210;
            case 781: // Atmosphere.
                return 212;
            case 800: // Clear_sky.
                return 100;
            case 801: // Clouds.
                return 102;
            case 802: // Clouds.
                return 103;
            case 803: // Clouds.
                return 101;
            case 804: // Clouds.
                return 104;
        }
        // Default for every id not listed in the switch.
        return 999;
    }
}
