/*
 * Stand-in for the keeprapid data-sync library (com.keeprapid.serverdataload), which no package
 * registry serves: a small replacement that sends one order to the member server. The order goes
 * out as the app's own requests do, as a JSON POST {"action_cmd", "seq_id", "version", "body"}, on
 * a worker thread; the answer's error_code and body are handed to the listener on the main
 * thread. When the server can't be reached or answers no JSON, the code is -1 and the body empty.
 */
package com.keeprapid.serverdataload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerDataLoad {

    public interface onSendOrderListener {
        void onSendOrderSuccess(int code, JSONObject body) throws Exception;
    }

    /** What a finished order gives back. */
    static final class Answer {
        final int code;
        final JSONObject body;

        Answer(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    protected static final String TAG = "ServerDataLoad";
    static final String API_VERSION = "1";
    private static boolean log;

    protected final Context context;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private onSendOrderListener onSendOrderListener;

    public ServerDataLoad(Context context) {
        this.context = context;
    }

    public static void setLog(boolean enabled) {
        log = enabled;
    }

    public void setOnSendOrderListener(onSendOrderListener listener) {
        this.onSendOrderListener = listener;
    }

    /** Sends action_cmd with body to url on a worker thread and reports the answer on the main thread. */
    public void sendOrderThread(final String url, final String actionCmd, final JSONObject body) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Answer answer = sendOrder(url, actionCmd, body);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onSendOrderListener == null) {
                            return;
                        }
                        try {
                            onSendOrderListener.onSendOrderSuccess(answer.code, answer.body);
                        } catch (Exception e) {
                            Log.w(TAG, actionCmd + " listener failed", e);
                        }
                    }
                });
            }
        }).start();
    }

    /** Sends one order and waits for the answer. */
    static Answer sendOrder(String url, String actionCmd, JSONObject body) {
        HttpURLConnection con = null;
        try {
            JSONObject order = new JSONObject();
            order.put("action_cmd", actionCmd);
            order.put("seq_id", String.valueOf(System.currentTimeMillis()));
            order.put("version", API_VERSION);
            order.put("body", body);
            if (log) {
                Log.i(TAG, "request " + url + ": " + order);
            }
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = con.getOutputStream();
            out.write(order.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while (in != null && (n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            String text = buffer.toString("UTF-8");
            if (log) {
                Log.i(TAG, "response " + actionCmd + ": " + text);
            }
            JSONObject json = new JSONObject(text);
            int code = Integer.parseInt(String.valueOf(json.get("error_code")));
            JSONObject answerBody = json.optJSONObject("body");
            return new Answer(code, answerBody == null ? new JSONObject() : answerBody);
        } catch (Exception e) {
            Log.w(TAG, actionCmd + " failed: " + e);
            return new Answer(-1, new JSONObject());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
