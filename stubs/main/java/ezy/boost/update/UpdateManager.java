/*
 * Stand-in for czy1121's app updater (ezy.boost.update), which no package registry here serves:
 * a plain stand-in that checks the update URL as the library's default parser does. It GETs the
 * URL and reads the JSON (hasUpdate, versionCode, versionName, updateContent, url, optionally
 * inside "data"). A newer version than the installed one is offered in a dialog that opens its
 * url; a manual check tells when there is none or the check failed.
 */
package ezy.boost.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {

    private static final String TAG = "UpdateManager";

    public static Builder create(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private String url;
        private boolean manual;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setManual(boolean manual) {
            this.manual = manual;
            return this;
        }

        public void check() {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject info = null;
                    try {
                        info = fetch(url);
                    } catch (Exception e) {
                        Log.w(TAG, "update check failed: " + e);
                    }
                    final JSONObject result = info;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            show(result);
                        }
                    });
                }
            }).start();
        }

        private void show(JSONObject info) {
            if (info == null) {
                if (manual) {
                    Toast.makeText(context, "Update check failed", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Only hasUpdate and versionCode decide the outcome here. The library's own parser
            // also reads flags such as forced or ignorable updates, which this stub never looks
            // at.
            if (!info.optBoolean("hasUpdate") || info.optInt("versionCode") <= installedVersionCode()) {
                if (manual) {
                    Toast.makeText(context, "You have the latest version", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            final String apkUrl = info.optString("url");
            new AlertDialog.Builder(context)
                    .setTitle("New version " + info.optString("versionName"))
                    .setMessage(info.optString("updateContent"))
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The Update button only hands the url to an app that views it, such
                            // as a browser. The ezy.boost.update library instead downloads the
                            // package itself, showing its progress, and then starts the
                            // installation.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeButton("Later", null)
                    .show();
        }

        private int installedVersionCode() {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    static JSONObject fetch(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + con.getResponseCode());
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            return json.has("data") ? json.getJSONObject("data") : json;
        } finally {
            con.disconnect();
        }
    }
}
