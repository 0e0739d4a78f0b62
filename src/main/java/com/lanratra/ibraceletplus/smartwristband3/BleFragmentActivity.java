/*
 * Adds band and phone control to every screen. Each method wraps a BluetoothLeService command in
 * an Intent, hands a packet to WriteCommandToBLE, or reads and writes running data through the
 * shared helper. No result comes back from these calls; screens listen for the service's
 * broadcasts instead, and bSetting and alMethod carry state between a request and its answer.
 * finishService and the static bStopService tie the shutdown of the link, the keep-alive service
 * and location updates to the closing of screens.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.yc.pedometer.info.StepOneDayAllInfo;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The screens' link to the band: each call becomes a command to BluetoothLeService, whose answers
 * come back as "smartwristband3.*" broadcasts.
 */
public class BleFragmentActivity extends BaseActivity {
	/** Set by finishService: a screen that closes afterwards stops the services too. */
	public static boolean bStopService = false;
	/** True from a settings write of this screen until CardFragment sees SETTINGUPDATE_BROADCAST. */
	public boolean bSetting = false;
	/** Band operations waiting to run, oldest first: each is a BluetoothLeService command. */
	public ArrayList<String> alMethod = new ArrayList<String>();
	public WriteCommandToBLE writeCommandToBLE = new WriteCommandToBLE(this);
	public SimpleDateFormat sdfHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	public Date dToday = new Date();

	/**
	 * Each GPS fix overwrites the stored coordinates as decimal strings; provider and status
	 * changes are ignored.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "latitude", String.valueOf(location.getLatitude()));
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "longitude", String.valueOf(location.getLongitude()));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	protected void onDestroy() {
		// bStopService is static, so once finishService has run, every screen destroyed afterwards
		// repeats the shutdown.
		if (bStopService) {
			finishService();
		}
		super.onDestroy();
	}

	/** The stored link state: 0 disconnected, 1 connecting, 2 connected. */
	public int getState() {
		// The service only stores whole numbers under this key; the default "0" covers a fresh
		// install.
		return Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", "0"));
	}

	/** The bound band's version as stored, hex-encoded. */
	public String getDeviceVersion() {
		return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "device_fw_" + getMacid(), "");
	}

	/** Results arrive as smartwristband3.SCANDEVICEDATA_BROADCAST. */
	public void scanLeDevice(boolean enable) {
		startService(command("scan").putExtra("enable", enable));
	}

	public void reconnectBleDevice(String address, boolean autoConnect) {
		// If the service already holds a link to this address, it reuses that link and reconnects
		// only from state 0.
		startService(command("connect").putExtra("address", address).putExtra("autoConnect", autoConnect));
	}

	/** close: also release the link (a later connect starts afresh); else only drop it. */
	public void disconnect(boolean close) {
		startService(command("disconnect").putExtra("close", close));
	}

	/** 3 starts the band's find alert, 0 stops it. */
	public void findBand(int mode) {
		writeCommandToBLE.sendControl(WriteCommandToBLE.FIND_BAND, mode);
	}

	/** The version arrives as smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION. */
	public void readDeviceInfo() {
		writeCommandToBLE.sendControl(WriteCommandToBLE.DEVICE_INFO);
	}

	/** Tells the service which band is bound; an empty address drops the link to the old one. */
	public void setDeviceInfo(String name, String address) {
		startService(command("setDeviceInfo").putExtra("name", name).putExtra("address", address));
	}

	public void setPersonalInfo() {
		// Raised before the command leaves, so the flag is already set by the time any answer can
		// arrive.
		bSetting = true;
		startService(command("setpersonalinfo"));
	}

	public void setCustomUi() {
		bSetting = true;
		startService(command("setCustomUi"));
	}

	public void setAlarm(int alarmId) {
		bSetting = true;
		startService(command("setAlarm").putExtra("alarm_id", alarmId));
	}

	public void sendStepAll(StepOneDayAllInfo info) {
		BluetoothLeService.putRunningData(this, getMacid(), info.step, info.distance, info.calories);
	}

	/** Queues a sync of the band's history. */
	public void addMethod() {
		// This only queues; nothing reaches the band until removeMethod runs it, and calling it
		// twice queues two syncs.
		alMethod.add("syncSportsHistory");
	}

	/** Runs the oldest queued operation. */
	public void removeMethod() {
		if (!alMethod.isEmpty()) {
			// One call starts one operation; an empty queue makes the call do nothing.
			startService(command(alMethod.remove(0)));
		}
	}

	/** Keeps the app alive in the foreground and links the bound band. */
	public void startKeepService(Bundle bd) {
		Intent intent = new Intent(this, KeepAliveService.class).putExtras(bd);
		// From API 26 on, a background start must go through startForegroundService.
		if (Build.VERSION.SDK_INT >= 26) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}
		String address = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress();
		// With no bound band there is no connection attempt; autoConnect lets the stack link up
		// when the band comes into range.
		if (address != null) {
			reconnectBleDevice(address, true);
		}
	}

	/** Keeps the phone's position up to date in running data ("latitude", "longitude"). */
	public void startGpsUploadThread() {
		startLocation(true);
	}

	public void startLocation(boolean enable) {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!enable) {
			manager.removeUpdates(locationListener);
			return;
		}
		// Updates come at most every 60 s and only after a move of at least 100 m; without
		// location permission, or on a phone with no GPS provider, only a warning is logged.
		try {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, locationListener);
		} catch (SecurityException e) {
			Log.w(TAG, "no location permission");
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "no GPS location");
		}
	}

	/** Stops the link and the keep-alive service before the app exits. */
	public void finishService() {
		bStopService = true;
		startLocation(false);
		// Stopping BluetoothLeService runs its onDestroy, which stops scanning and closes the
		// link.
		stopService(new Intent(this, BluetoothLeService.class));
		stopService(new Intent(this, KeepAliveService.class));
	}

	/** The band proves who it is: ACTION_NOTIFY_AUTH_DEVICE, error_code 200 once its version is read. */
	public void startAuthDeviceThread() {
		startService(command("auth"));
	}

	/** A server answer other than success or an expired login: the user is told its code. */
	public void process_authflag(JSONObject result) {
		// optString yields "" when the answer carries no error_code, so the message still shows.
		Toast.makeText(this, getString(R.string.band_server_refused, result.optString("error_code")), Toast.LENGTH_LONG).show();
	}

	/** Forgets the login before the login screen opens. */
	public void resetLocalUserInfo() {
		String[] keys = {"passport", "userid", "memberid", "username", "nickname"};
		for (String key : keys) {
			// The keys are blanked, not removed, so getUid returns "" afterwards.
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, key, "");
		}
	}

	/** Metres walked in step steps of the stored stride (cm). */
	public int calcDistance(int step) {
		// The stride is in cm with a default of 45: 1000 steps give 1000 x 45 / 100 = 450 m,
		// truncated to whole metres.
		float stride = Float.parseFloat(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "45"));
		return (int) (step * stride / 100);
	}

	/** Calories (cal, not kcal) of step steps: weight (kg) x distance (km) x 1.036 kcal. */
	public float calcCalorie2(int step) {
		// Decimal commas are turned into points, so "60,5" parses as 60.5.
		float weight = Float.parseFloat(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60").replace(",", "."));
		// Kilograms times metres times 1.036 gives cal: 60 kg and 1000 steps give 60 x 450 x 1.036
		// = 27972 cal, about 28 kcal.
		return weight * calcDistance(step) * 1.036f;
	}

	private Intent command(String cmd) {
		// Every service command is this Intent; onStartCommand dispatches on its "cmd" extra.
		return new Intent(this, BluetoothLeService.class).putExtra("cmd", cmd);
	}
}
