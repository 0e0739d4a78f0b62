/*
 * Fetches a URL with HttpURLConnection, either streaming the body into a file or decoding it as a
 * Bitmap, and separately reports whether the active network is Wi-Fi. Both fetches open through
 * the same helper with its timeouts, always disconnect in a finally block, and turn I/O failures
 * into false or null instead of exceptions. They do blocking network I/O, so they must run off the
 * main thread, where Android rejects network calls.
 */
package com.lanratra.ibraceletplus.smartwristband3.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads over HTTP, and the Wi-Fi check before large transfers. */
public class HttpDownload {

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Times are in milliseconds; a stalled server raises SocketTimeoutException, an
        // IOException, so callers see false or null.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        return conn;
    }

    /** Saves the file at url to filePath; false (and no file) when it can't be had. */
    public static boolean download(String url, String filePath) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            // Any status but 200, a 404 or a partial 206 alike, returns false before the output
            // file is opened, so nothing is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(filePath);
            // The inner finally closes both streams whether the copy finishes or throws midway.
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } catch (IOException e) {
            // Deletes the partial file a broken transfer leaves; a file already at filePath is
            // removed as well when opening or the status check fails.
            new File(filePath).delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The image at url, or null for a null url or when it can't be had. */
    public static Bitmap returnBitMap(String url) {
        if (url == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            InputStream in = conn.getInputStream();
            try {
                // An error status makes getInputStream throw, giving null; a body that is not an
                // image makes decodeStream itself return null.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null info; a connected mobile network is not Wi-Fi, so both give
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
