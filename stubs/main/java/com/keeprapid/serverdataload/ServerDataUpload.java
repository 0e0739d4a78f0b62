/*
 * Stand-in for the keeprapid data-sync library (com.keeprapid.serverdataload), which no package
 * registry serves: uploads fitness records to the member server (order "fitness_upload" with the
 * caller's parameters as body). beforeUpload is called at once; when the server took the
 * records, onUpload gets the ids it stored and the server's new sync key; afterUpload always ends
 * with the answer's code and body. All three run on the main thread.
 */
package com.keeprapid.serverdataload;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ServerDataUpload extends ServerDataLoad {

    public interface OnUploadListener {
        void beforeUpload();

        void onUpload(List<String> ids, int key);

        void afterUpload(int resultCode, JSONObject resultReturn);
    }

    static final String URL = "https://api.fitband.example:8081/fitness";

    private OnUploadListener listener;
    private JSONObject param = new JSONObject();

    public ServerDataUpload(Context context) {
        super(context);
    }

    public void setOnUploadListener(OnUploadListener listener) {
        this.listener = listener;
    }

    public void setUploadParam(JSONObject param) {
        this.param = param;
    }

    public void uploadFitness() {
        if (listener != null) {
            listener.beforeUpload();
        }
        final JSONObject body = param;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Answer answer = sendOrder(URL, "fitness_upload", body);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (answer.code == 200) {
                            JSONArray stored = answer.body.optJSONArray("ids");
                            List<String> ids = new ArrayList<String>();
                            for (int i = 0; stored != null && i < stored.length(); i++) {
                                ids.add(stored.optString(i));
                            }
                            listener.onUpload(ids, answer.body.optInt("sync_key"));
                        }
                        listener.afterUpload(answer.code, answer.body);
                    }
                });
            }
        }).start();
    }
}
