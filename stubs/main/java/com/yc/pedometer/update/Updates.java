/*
 * Stand-in for the band SDK's firmware updater. It asks the firmware server for the newest firmware
 * of the band's model (a form POST method=bracelet.firmwareupgrade to
 * https://api.server.example:8081/firmware/<model>, the app's own firmware check, answered with
 * {"updateInfo":{"versionCode","fwUrl","updateTips":{"default",...}}}), downloads the image and
 * hands it to the band through the app's BluetoothLeService ("send" packets in the app's control
 * format: 0xF5 0x01 0x0D data chunks, then 0xF5 0x01 0x0E with the new 12-character version).
 * The update ends when the band reports that version. Progress goes to the handler the caller
 * sets: 102 downloading / finished, 103 with arg1 = percent sent.
 */
package com.yc.pedometer.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yc.pedometer.sdk.OnServerCallbackListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Updates {
	private static final String SERVER = "https://api.server.example:8081/firmware/";
	private static final int CHUNK = 14;
	private static Updates instance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnServerCallbackListener listener;
	private Handler progressHandler;
	private BroadcastReceiver versionReceiver;
	private String serverVersion;
	private String serverUrl;
	private boolean updating = false;

	private Updates(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized Updates getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new Updates(context);
		}
		return instance;
	}

	/** Listens for the band's version reports, which end an update. */
	public void registerBroadcastReceiver() {
		if (versionReceiver != null) {
			return;
		}
		versionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String version = intent.getStringExtra("extra");
				if (updating && version != null && version.equals(serverVersion)) {
					updating = false;
					sendProgress(102, 100);
				}
			}
		};
		context.registerReceiver(versionReceiver, new IntentFilter("smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION"));
	}

	public void setOnServerCallbackListener(OnServerCallbackListener listener) {
		this.listener = listener;
	}

	public void setHandler(Handler handler) {
		this.progressHandler = handler;
	}

	/**
	 * Asks the server, on a thread, for the newest firmware of the band whose 12-character version
	 * is given. Returns 1 while asking, 2 when the version has no model to ask for. The listener
	 * is called on the main thread either way.
	 */
	public int accessServerersionStatus(final String fwVer) {
		clearUpdateSetting();
		if (fwVer == null || fwVer.length() != 12) {
			callBack(0);
			return 2;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				try {
					JSONObject info = new JSONObject(new String(fetch(SERVER + fwVer.substring(4, 8), "method=bracelet.firmwareupgrade"), "UTF-8"))
							.getJSONObject("updateInfo");
					serverVersion = info.getString("versionCode");
					serverUrl = info.getString("fwUrl");
					code = 1;
				} catch (Exception e) {
					serverVersion = null;
					serverUrl = null;
				}
				callBack(code);
			}
		}).start();
		return 1;
	}

	/** 1 when the server holds a newer version than the band's, else 0. */
	public int getBLEVersionStatus(String fwVer) {
		if (serverVersion == null || fwVer == null || serverVersion.length() < 9 || fwVer.length() < 9) {
			return 0;
		}
		return serverVersion.substring(8).compareTo(fwVer.substring(8)) > 0 ? 1 : 0;
	}

	public String getServerBtImgVersion() {
		return serverVersion;
	}

	public void clearUpdateSetting() {
		serverVersion = null;
		serverUrl = null;
		updating = false;
	}

	/** Downloads the server's image and sends it to the band. */
	public void startUpdateBLE() {
		final String url = serverUrl;
		final String version = serverVersion;
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendProgress(102, 0);
				byte[] image;
				try {
					image = fetch(url, null);
				} catch (Exception e) {
					// the dialog is closed: 103 marks the update as begun, 102 then ends it
					sendProgress(103, 0);
					sendProgress(102, 0);
					return;
				}
				updating = true;
				for (int i = 0; i < image.length; i += CHUNK) {
					int n = Math.min(CHUNK, image.length - i);
					byte[] data = new byte[n];
					System.arraycopy(image, i, data, 0, n);
					sendToBand(0x0D, data);
					sendProgress(103, (i + n) * 100 / image.length);
				}
				try {
					sendToBand(0x0E, version.getBytes("US-ASCII"));
				} catch (java.io.UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}).start();
	}

	private void sendToBand(int cmd, byte[] data) {
		byte[] bs = new byte[data.length + 4];
		bs[0] = (byte) 0xf5;
		bs[1] = 0x01;
		bs[2] = (byte) cmd;
		System.arraycopy(data, 0, bs, 3, data.length);
		int bcc = 0;
		for (int i = 2; i < bs.length - 1; i++) {
			bcc ^= bs[i];
		}
		bs[bs.length - 1] = (byte) bcc;
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".BluetoothLeService");
		intent.putExtra("cmd", "send");
		intent.putExtra("params", bs);
		context.startService(intent);
	}

	private void sendProgress(int what, int percent) {
		if (progressHandler != null) {
			progressHandler.sendMessage(Message.obtain(progressHandler, what, percent, 0));
		}
	}

	private void callBack(final int code) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.OnServerCallback(code);
				}
			}
		});
	}

	/** GET url, or POST the form when one is given. */
	private static byte[] fetch(String url, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(5000);
		try {
			if (form != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.getOutputStream().write(form.getBytes("UTF-8"));
			}
			if (con.getResponseCode() != 200) {
				throw new java.io.IOException("HTTP " + con.getResponseCode());
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			con.disconnect();
		}
	}
}
