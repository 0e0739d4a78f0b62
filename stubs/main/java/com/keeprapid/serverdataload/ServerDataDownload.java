/*
 * Stand-in for the keeprapid data-sync library (com.keeprapid.serverdataload), which no package
 * registry serves: downloads one page of fitness records from the member server (order
 * "fitness_download" with the caller's parameters, sync_key and target_key among them, as body).
 * beforeDownload is called at once; the page's records go to onDownload, and when it accepts them
 * afterDownload gets the sync key the page reaches, all on the main thread. A failed download
 * reaches neither, so a caller that downloads again from afterDownload stops.
 */
package com.keeprapid.serverdataload;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerDataDownload extends ServerDataLoad {

    public interface OnDownloadListener {
        void beforeDownload();

        boolean onDownload(JSONArray jsonArray);

        void afterDownload(int sync_key);
    }

    static final String URL = "https://api.fitband.example:8081/fitness";

    private OnDownloadListener listener;
    private JSONObject param = new JSONObject();

    public ServerDataDownload(Context context) {
        super(context);
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    public void setDownloadParam(JSONObject param) {
        this.param = param;
    }

    public void downloadFitness() {
        if (listener != null) {
            listener.beforeDownload();
        }
        final JSONObject body = param;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Answer answer = sendOrder(URL, "fitness_download", body);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (answer.code != 200) {
                            Log.w(TAG, "fitness_download answered " + answer.code);
                            return;
                        }
                        JSONArray records = answer.body.optJSONArray("datalist");
                        if (listener.onDownload(records == null ? new JSONArray() : records)) {
                            listener.afterDownload(answer.body.optInt("sync_key"));
                        }
                    }
                });
            }
        }).start();
    }
}
