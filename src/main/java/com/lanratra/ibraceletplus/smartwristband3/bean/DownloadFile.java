/*
 * doInBackground runs the blocking HttpDownload call on a worker thread, and AsyncTask hands its
 * result to onPostExecute on the main thread, which sends exactly one of the two broadcasts.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.lanratra.ibraceletplus.smartwristband3.util.HttpDownload;

/**
 * Downloads a firmware file in the background, then broadcasts
 * smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS or ..._ERROR.
 */
public class DownloadFile extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final String url;
    private final String filePath;

    public DownloadFile(Context context, String url, String filePath) {
        // Keeps the application context, so the running task holds no reference to a screen.
        this.context = context.getApplicationContext();
        this.url = url;
        this.filePath = filePath;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return HttpDownload.download(url, filePath);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Intent intent = new Intent(success ? "smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"
                : "smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
