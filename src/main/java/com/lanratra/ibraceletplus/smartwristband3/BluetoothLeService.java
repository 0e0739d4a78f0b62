/*
 * Every GATT callback is reposted onto a main-thread Handler, so the link fields, the write queue
 * and the flags are only ever touched on one thread. A link comes up in steps: connect opens GATT,
 * onConnectionStateChange starts service discovery, and onServicesDiscovered enables
 * notifications. Only the successful descriptor write sets state 2, after which write accepts
 * packets. Packets go out one at a time, each after the previous onCharacteristicWrite, and
 * onPacket parses each notification, stores its data and sends the matching broadcast; linkDown
 * resets all per-link state whenever the link ends.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.lanratra.ibraceletplus.smartwristband3.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.yc.pedometer.utils.GlobalVariable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

/**
 * The only code that talks to the band, over Android's BLE API. Screens start it with a "cmd"
 * extra; it scans, keeps one GATT link, writes the packets built by WriteCommandToBLE, reads what
 * the band notifies, keeps the link state in running data "cur_ble_state" (0 disconnected,
 * 1 connecting, 2 connected; 4 connect failed and 5 send failed are only broadcast), stores what
 * the band reports, and announces each event with a "smartwristband3.*" broadcast.
 */
public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";
	/**
	 * The band's service holds a notify characteristic for its answers and a write characteristic
	 * for commands.
	 */
	public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Client Characteristic Configuration descriptor; writing to it is what makes the
	 * band send notifications.
	 */
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Uses the main looper, so GATT callbacks that arrive on binder threads run in order on one
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Packets accepted by write but not yet sent; only one is in flight at a time, marked by
	 * writing.
	 */
	private final LinkedList<byte[]> writeQueue = new LinkedList<byte[]>();
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeCharacteristic;
	/**
	 * The band this service links to; it survives a closing disconnect and is cleared only by an
	 * unbinding setDeviceInfo, and onPacket ignores notifications while it is null.
	 */
	private String address;
	private boolean scanning = false;
	private boolean writing = false;
	/**
	 * versionRead means the band's version arrived on this link, authPending that an auth command
	 * is waiting for it, and syncing that a history sync is running; linkDown clears all three.
	 */
	private boolean versionRead = false;
	private boolean authPending = false;
	private boolean syncing = false;
	/** The band refused the first packet of the personal info write now being acknowledged. */
	private boolean personalInfo2Refused = false;
	/** While the link is up, the signal and the battery are read again every 10 s. */
	private final Runnable readAgain = new Runnable() {
		@Override
		public void run() {
			gatt.readRemoteRssi();
			write(WriteCommandToBLE.control(WriteCommandToBLE.BATTERY, new byte[0]));
			// Reposts itself; the removeCallbacks call in linkDown is what ends the cycle.
			handler.postDelayed(this, 10000);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Null on a device without Bluetooth; scan and connect then do nothing.
		adapter = BluetoothAdapter.getDefaultAdapter();
		// no link exists when the service starts, whatever an earlier run left
		IBraceletplusSQLiteHelper.addRunningData(BaseActivity.iBraceletplusHelper, "cur_ble_state", "0");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY restart can deliver a null Intent, which this check skips.
		if (intent != null && intent.getStringExtra("cmd") != null) {
			onCommand(intent.getStringExtra("cmd"), intent);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops scanning and closes the link, which also sets state 0 and ends a running sync with
		// its error broadcast.
		scan(false);
		disconnect(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void onCommand(String cmd, Intent intent) {
		Log.i(TAG, "cmd " + cmd);
		if (cmd.equals("scan")) {
			scan(intent.getBooleanExtra("enable", false));
		} else if (cmd.equals("connect")) {
			connect(intent.getStringExtra("address"), intent.getBooleanExtra("autoConnect", false));
		} else if (cmd.equals("disconnect")) {
			disconnect(intent.getBooleanExtra("close", true));
		} else if (cmd.equals("setDeviceInfo")) {
			String bound = intent.getStringExtra("address");
			// A different or absent bound address drops the old link and forgets it; the same
			// address in other letter case keeps it, so "aa:bb" against "AA:BB" changes nothing.
			if (address != null && (bound == null || !bound.equalsIgnoreCase(address))) {
				disconnect(true);
				address = null;
			}
			broadcast(new Intent("smartwristband3.ACTION_NOTIFY_UPDATED_BINDED_DEVICE"));
		} else if (cmd.equals("send")) {
			byte[] packet = intent.getByteArrayExtra("params");
			// The caller supplies the raw packet; a refused write is reported the same way as a
			// failed settings or sensor command.
			if (!write(packet)) {
				sendFailed(packet);
			}
		} else if (cmd.equals("auth")) {
			// Answers 200 at once if the version was already read on this link; otherwise it asks
			// for the version and the DEVICE_INFO reply answers later, or answers 500 when no band
			// is connected.
			if (versionRead) {
				broadcast(new Intent("smartwristband3.ACTION_NOTIFY_AUTH_DEVICE").putExtra("error_code", 200));
			} else if (write(WriteCommandToBLE.control(WriteCommandToBLE.DEVICE_INFO, new byte[0]))) {
				authPending = true;
			} else {
				broadcast(new Intent("smartwristband3.ACTION_NOTIFY_AUTH_DEVICE").putExtra("error_code", 500));
			}
		} else if (cmd.equals("syncSportsHistory")) {
			// The stored time is in ms, so dividing by 1000 gives the seconds sent to the band as
			// four big-endian bytes; with nothing stored, 0 is sent.
			long since = Long.parseLong(run(lastReadKey(), "0")) / 1000;
			// syncing stays true until the last history record arrives or linkDown runs.
			syncing = write(WriteCommandToBLE.control(WriteCommandToBLE.SYNC_HISTORY, int32((int) since)));
			if (!syncing) {
				broadcast(new Intent("smartwristband3.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_ERROR"));
			}
		} else if (cmd.equals("getHealth")) {
			// The day travels as a single byte.
			write(WriteCommandToBLE.control(WriteCommandToBLE.HEALTH, new byte[]{(byte) intent.getIntExtra("day", 0)}));
		} else if (cmd.equals("setpersonalinfo")) {
			String birthday = run("Birthday", "1990-01-01");
			// Age counts years only, the birthday's first four characters against the current
			// year, so month and day play no part.
			int age = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4));
			int goal = Integer.parseInt(run("goal_step", "5000"));
			// Seconds since the epoch, sent below as four parts, high first.
			int now = (int) (System.currentTimeMillis() / 1000);
			// the sedentary, auto sleep, do-not-disturb and heart-test settings go first, in a
			// packet of their own (the personal info packet is full); the personal info's ack ends the write
			writeSetting(WriteCommandToBLE.SETTING_PERSONAL_INFO_2, flag("Enable_Idle", "false"),
					Integer.parseInt(run("Idle_Interval", "60")), Integer.parseInt(run("Idle_Start_Hour", "9")),
					Integer.parseInt(run("Idle_End_Hour", "18")), flag("Enable_Auto_Sleep", "true"),
					Integer.parseInt(run("Auto_Sleep_Start_Hour", "22")), Integer.parseInt(run("Auto_Sleep_End_Hour", "7")),
					flag("Enable_AaronLi_Mode", "false"), Integer.parseInt(run("AaronLi_Start_Hour", "22")),
					Integer.parseInt(run("AaronLi_End_Hour", "7")), flag("Enable_Auto_Heart_Test", "false"),
					Integer.parseInt(run("Auto_Heart_Test_Interval", "10")));
			// Height and stride are truncated and weight is rounded, so "60,5" becomes 60.5 and
			// then 61; goal and now are passed as right-shifted parts, high first, so goal 5000
			// gives 5000 >> 8 = 19.
			writeSetting(WriteCommandToBLE.SETTING_PERSONAL_INFO,
					(int) Float.parseFloat(run("Height", "170")),
					Math.round(Float.parseFloat(run("Weight", "60").replace(",", "."))),
					Integer.parseInt(run("Gender", "1")), age,
					(int) Float.parseFloat(run("StepStride", "45")), goal >> 8, goal,
					Integer.parseInt(run("Screen_Show_Time", "5")), flag("Turnthewrist_switch", "true"),
					flag("Heart_Alarm", "false"), Integer.parseInt(run("Heart_Alarm_text", "180")),
					Integer.parseInt(run("Heart_Alarm_text_min", "40")), Integer.parseInt(run("DistanceUnit", "0")),
					now >> 24, now >> 16, now >> 8, now);
		} else if (cmd.equals("setparams")) {
			writeSetting(WriteCommandToBLE.SETTING_PARAMS, flag("Enable_Anti_Lost", "false"),
					flag("righthand_wear_switch", "false"), flag("Enable_MOTOR_SHOCK", "true"),
					Integer.parseInt(run("P_CHOOSE_DATE_MODE", "0")));
		} else if (cmd.equals("SendFF")) {
			writeSetting(WriteCommandToBLE.SETTING_FIRST_SCREEN, Integer.parseInt(run("FIRSTSCREEN", "0")),
					Integer.parseInt(run("P_DEVICE_COLOR_BRIGHTNESS_LEVEL", "3")));
		} else if (cmd.equals("setThreshold")) {
			int type = intent.getIntExtra("type", 2);
			// Type 2 writes the blood pressure alarm and any other type the heart rate alarm; both
			// send a high value split over two entries and a low value in one.
			if (type == 2) {
				int sys = Integer.parseInt(run("BloodPressure_SYS", "140"));
				writeSetting(WriteCommandToBLE.SETTING_THRESHOLD, type, flag("BloodPressure_Alarm", "false"),
						sys >> 8, sys, Integer.parseInt(run("BloodPressure_DIA", "60")));
			} else {
				int high = Integer.parseInt(run("Heart_Alarm_text", "180"));
				writeSetting(WriteCommandToBLE.SETTING_THRESHOLD, type, flag("Heart_Alarm", "false"),
						high >> 8, high, Integer.parseInt(run("Heart_Alarm_text_min", "40")));
			}
		} else if (cmd.equals("setAlarm")) {
			int id = intent.getIntExtra("alarm_id", 1);
			// slot 4 keeps its time under keys ending in "_1"
			String end = id == 4 ? "_1" : "";
			String key = "Enable_Alarm_" + id + "_Clock";
			int days = 0;
			for (int i = 0; i < 7; i++) {
				// Bit i stands for period i + 1; unset periods default to on for the first five,
				// so a fresh alarm gets days = 0b0011111 = 31.
				if (Boolean.valueOf(run(key + "_Period_" + (i + 1), i < 5 ? "true" : "false"))) {
					days |= 1 << i;
				}
			}
			writeSetting(WriteCommandToBLE.SETTING_ALARM, id, flag(key, "false"),
					Integer.parseInt(run(key + "_Hour" + end, "7")), Integer.parseInt(run(key + "_Minute" + end, "0")),
					Integer.parseInt(run(key + "_Smart_Alarm" + end, "0")), days);
		} else if (cmd.equals("setCustomUi")) {
			String[] pages = {"step", "bicycle", "heart", "bloodpressure", "cal", "distance", "weather"};
			// String.split drops trailing empty strings, so "15_11_10_" gives three ids; at most
			// 16 are sent after the page mask.
			String[] sports = run("Customize_Ui_sport", "15_11_10_").split("_");
			int[] values = new int[1 + Math.min(sports.length, 16)];
			for (int i = 0; i < pages.length; i++) {
				// Bit i of the first value is page i of the list above, and each page is on by
				// default.
				values[0] |= flag("Customize_Ui_" + pages[i], "true") << i;
			}
			for (int i = 1; i < values.length; i++) {
				// An empty stored list splits into one empty string, which is sent as 0.
				values[i] = sports[i - 1].length() == 0 ? 0 : Integer.parseInt(sports[i - 1]);
			}
			writeSetting(WriteCommandToBLE.SETTING_CUSTOM_UI, values);
		} else if (cmd.equals("checkReminder")) {
			writeSetting(WriteCommandToBLE.SETTING_REMINDER, flag("Enable_female_remider", "false"),
					Integer.parseInt(run("female_reminder_State", "1")));
		}
	}

	private void scan(boolean enable) {
		BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		// Asking for the current mode again is ignored, so starting twice never registers the
		// callback twice; getBluetoothLeScanner returns null while Bluetooth is off.
		if (scanner == null || enable == scanning) {
			return;
		}
		scanning = enable;
		if (enable) {
			scanner.startScan(scanCallback);
		} else {
			scanner.stopScan(scanCallback);
		}
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// The advertised name is preferred and the device's cached name is the fallback; the
			// extra may still be null.
			String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
			if (name == null) {
				name = result.getDevice().getName();
			}
			Intent intent = new Intent("smartwristband3.SCANDEVICEDATA_BROADCAST");
			intent.putExtra("device_name", name);
			intent.putExtra("device_mac_address", result.getDevice().getAddress());
			intent.putExtra("device_rssi", result.getRssi());
			broadcast(intent);
		}
	};

	private void connect(String to, boolean autoConnect) {
		if (to == null || adapter == null) {
			return;
		}
		// For the same band with a live GATT object, that object is reused and reconnected only
		// when the stored state is 0, so a link that is connecting or up is left alone.
		if (gatt != null && to.equalsIgnoreCase(address)) {
			if (getState() == 0) {
				setState(1);
				gatt.connect();
			}
			return;
		}
		// Any other address first closes the old link, so at most one GATT object exists.
		disconnect(true);
		address = to;
		setState(1);
		gatt = adapter.getRemoteDevice(to).connectGatt(this, autoConnect, gattCallback);
	}

	/** close: also release the link, so the next connect starts afresh. */
	private void disconnect(boolean close) {
		if (gatt == null) {
			return;
		}
		gatt.disconnect();
		// Without close, the GATT object stays and the disconnect callback later runs linkDown.
		// With close, the object is dropped here, so its callbacks no longer match gatt and
		// linkDown must run now.
		if (close) {
			gatt.close();
			gatt = null;
			linkDown(false);
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Callbacks from a closed or replaced link are ignored.
					if (g != gatt) {
						return;
					}
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						g.discoverServices();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						if (status == 133) {
							// the phone's Bluetooth stack failed (GATT_ERROR)
							broadcast(new Intent("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.ACTION_GATT_STACK_ERROR"));
						}
						// Counts as a failed connect (state 4) only when the link was still
						// connecting and the status is not success; a drop from state 2 just
						// becomes 0.
						linkDown(status != BluetoothGatt.GATT_SUCCESS && getState() == 1);
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothGattService service = g == gatt ? g.getService(SERVICE_UUID) : null;
					if (service == null) {
						return;
					}
					// Notifications are enabled locally first and then on the band through the
					// descriptor; the link is not usable until that write is acknowledged.
					writeCharacteristic = service.getCharacteristic(WRITE_UUID);
					BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
					g.setCharacteristicNotification(notify, true);
					BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					g.writeDescriptor(descriptor);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A failed descriptor write leaves the state at 1, so write keeps refusing
					// packets.
					if (g != gatt || status != BluetoothGatt.GATT_SUCCESS) {
						return;
					}
					// notifications are on: the link is ready
					setState(2);
					g.readRemoteRssi();
					// The first queued packets ask for the version and the battery; readAgain then
					// repeats the signal and battery reads every 10 s.
					write(WriteCommandToBLE.control(WriteCommandToBLE.DEVICE_INFO, new byte[0]));
					write(WriteCommandToBLE.control(WriteCommandToBLE.BATTERY, new byte[0]));
					handler.postDelayed(readAgain, 10000);
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Any completion frees the slot and sends the next queued packet.
					if (g == gatt) {
						writing = false;
						writeNext();
					}
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			// Copied now because the characteristic's value can change with the next notification
			// before the handler runs.
			final byte[] packet = characteristic.getValue().clone();
			handler.post(new Runnable() {
				@Override
				public void run() {
					onPacket(packet);
				}
			});
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, final int rssi, int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					broadcast(new Intent("smartwristband3.RSSIDATA_BROADCAST").putExtra("rssi", rssi));
				}
			});
		}
	};

	private void linkDown(boolean failed) {
		// The sync error and failure state 4 are broadcast before setState(0), so listeners see
		// the cause before the disconnected state.
		handler.removeCallbacks(readAgain);
		writeQueue.clear();
		writing = false;
		writeCharacteristic = null;
		versionRead = false;
		authPending = false;
		if (syncing) {
			syncing = false;
			broadcast(new Intent("smartwristband3.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_ERROR"));
		}
		if (failed) {
			broadcastState(4);
		}
		setState(0);
	}

	/** Queues a packet for the band; false when no band is connected. */
	private boolean write(byte[] packet) {
		// State 2 is set only after notifications are enabled, so no packet goes out before the
		// band can answer.
		if (gatt == null || writeCharacteristic == null || getState() != 2) {
			return false;
		}
		writeQueue.add(packet);
		if (!writing) {
			writeNext();
		}
		return true;
	}

	private void writeNext() {
		byte[] packet = writeQueue.poll();
		if (packet == null) {
			return;
		}
		writeCharacteristic.setValue(packet);
		// writeCharacteristic returns false when the stack refuses the write, for example while
		// another operation is pending; then every queued packet is dropped and state 5 is
		// broadcast once.
		writing = gatt.writeCharacteristic(writeCharacteristic);
		if (!writing) {
			writeQueue.clear();
			broadcastState(5);
		}
	}

	/** A packet that could not be written: the state says so, and a settings write fails. */
	private void sendFailed(byte[] packet) {
		broadcastState(5);
		// Settings packets start with 0x94 and carry their command in byte 1; control packets
		// carry theirs in byte 2, the same layout onPacket parses.
		if ((packet[0] & 0xff) == 0x94) {
			settingResult(packet[1] & 0xff, false);
		} else if (packet[2] == WriteCommandToBLE.RATE_TEST || packet[2] == WriteCommandToBLE.BLOOD_PRESSURE_TEST) {
			broadcast(new Intent("smartwristband3.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR")
					.putExtra("sensorType", packet[2] == WriteCommandToBLE.RATE_TEST ? 1 : 2));
		}
	}

	/**
	 * Builds the settings packet and reports a refused write through sendFailed, the same way a
	 * refused ack is reported.
	 */
	private void writeSetting(int command, int... values) {
		byte[] packet = WriteCommandToBLE.settings(command, values);
		if (!write(packet)) {
			sendFailed(packet);
		}
	}

	/** The broadcasts each screen waits for after a settings write. */
	private void settingResult(int command, boolean ok) {
		// The ack of the first personal packet is only remembered, and the second decides, so a
		// refusal of either one makes the whole personal info write fail.
		switch (command) {
			case WriteCommandToBLE.SETTING_PERSONAL_INFO_2:
				personalInfo2Refused = !ok;
				return;
			case WriteCommandToBLE.SETTING_PERSONAL_INFO:
				if (ok && !personalInfo2Refused) {
					broadcast(new Intent("smartwristband3.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS"));
				} else {
					broadcast(new Intent("smartwristband3.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR"));
					broadcast(new Intent("smartwristband3.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR"));
					broadcast(new Intent("HeartSetActivity_ERROR"));
				}
				break;
			case WriteCommandToBLE.SETTING_PARAMS:
			case WriteCommandToBLE.SETTING_FIRST_SCREEN:
				if (!ok) {
					broadcast(new Intent("smartwristband3.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR"));
				}
				break;
			case WriteCommandToBLE.SETTING_ALARM:
				if (ok) {
					broadcast(new Intent("smartwristband3.ACTION_NOTIFY_BLE_SET_ALARM_SUCCESS"));
				}
				break;
			case WriteCommandToBLE.SETTING_CUSTOM_UI:
				broadcast(new Intent(ok ? "smartwristband3.ACTION_NOTIFY_SAVE_UPDATE_customize_UI_SUCCESS"
						: "smartwristband3.ACTION_NOTIFY_SAVE_UPDATE_customize_UI_ERROR"));
				break;
			case WriteCommandToBLE.SETTING_THRESHOLD:
				broadcast(new Intent(ok ? "HeartSetActivity_SUCCESS" : "HeartSetActivity_ERROR"));
				break;
		}
		// Any acknowledged write also sends SETTINGUPDATE_BROADCAST, except the first personal
		// packet, whose case returns early.
		if (ok) {
			broadcast(new Intent("smartwristband3.SETTINGUPDATE_BROADCAST"));
		}
	}

	/** A packet the band notified. */
	private void onPacket(byte[] p) {
		if (address == null) {
			return;
		}
		// Acks are exactly four bytes: 0x94, the command, a status where 0 means accepted, and the
		// checksum.
		if (p.length == 4 && (p[0] & 0xff) == 0x94 && WriteCommandToBLE.check(p) == p[3]) {
			settingResult(p[1] & 0xff, p[2] == 0);
			return;
		}
		// Data packets hold 0xf5, 0x01, the command, the payload and then the checksum, so a
		// 10-byte packet yields a 6-byte payload d.
		if (p.length < 4 || (p[0] & 0xff) != 0xf5 || p[1] != 0x01 || WriteCommandToBLE.check(p) != p[p.length - 1]) {
			Log.w(TAG, "bad packet");
			return;
		}
		byte[] d = new byte[p.length - 4];
		System.arraycopy(p, 3, d, 0, d.length);
		String mac = address.replace(":", "");
		switch (p[2]) {
			case WriteCommandToBLE.FUNCTIONS:
				// Three big-endian 32-bit words from payload offsets 0, 4 and 8.
				getSharedPreferences(GlobalVariable.SettingSP, 0).edit()
						.putInt(GlobalVariable.FUNCTION_SUPPORT_FIRST, int32(d, 0))
						.putInt(GlobalVariable.FUNCTION_SUPPORT_SECOND, int32(d, 4))
						.putInt(GlobalVariable.FUNCTION_SUPPORT_THIRD, int32(d, 8)).apply();
				break;
			case WriteCommandToBLE.DEVICE_INFO: {
				// Each byte becomes two hex digits, so {0x0A, 0xFF} gives "0AFF"; this is what
				// getDeviceVersion returns and what onHistoryRecord decodes.
				StringBuilder hex = new StringBuilder();
				for (byte b : d) {
					hex.append(String.format("%02X", b & 0xff));
				}
				IBraceletplusSQLiteHelper.addRunningData(BaseActivity.iBraceletplusHelper, "device_fw_" + mac, hex.toString());
				versionRead = true;
				Intent intent = new Intent("smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION");
				intent.putExtra("extra", new String(d, java.nio.charset.Charset.forName("US-ASCII")));
				intent.putExtra("fwVer", hex.toString());
				broadcast(intent);
				if (authPending) {
					authPending = false;
					broadcast(new Intent("smartwristband3.ACTION_NOTIFY_AUTH_DEVICE").putExtra("error_code", 200));
				}
				break;
			}
			case WriteCommandToBLE.BATTERY: {
				// The byte is read unsigned, from 0 to 255.
				int battery = d[0] & 0xff;
				IBraceletplusSQLiteHelper.addRunningData(BaseActivity.iBraceletplusHelper, "temp_battery_value", String.valueOf(battery));
				broadcast(new Intent("smartwristband3.BATTERYDATA_BROADCAST").putExtra("battery", battery));
				broadcast(new Intent(GlobalVariable.READ_BATTERY_ACTION).putExtra("get_ble_battery", battery));
				break;
			}
			case WriteCommandToBLE.SYNC_HISTORY:
				onHistoryRecord(d, mac);
				break;
			case WriteCommandToBLE.HEALTH: {
				String uid = run("userid", "");
				// day, sport index, sleep index, exercise minutes and target, aerobic minutes and target
				IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(BaseActivity.iBraceletplusHelper, d[1] & 0xff, d[2] & 0xff, 102, uid, mac);
				// Two-byte big-endian values at offsets 3, 5, 7 and 9; the type numbers 102, 103
				// and 105 are the ones getLastHealth reads.
				IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(BaseActivity.iBraceletplusHelper, int16(d, 3), int16(d, 5), 103, uid, mac);
				IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(BaseActivity.iBraceletplusHelper, int16(d, 7), int16(d, 9), 105, uid, mac);
				broadcast(new Intent("smartwristband3.ACTION_NOTIFY_HEALTH"));
				break;
			}
			case WriteCommandToBLE.RATE_TEST:
			case WriteCommandToBLE.BLOOD_PRESSURE_TEST:
				broadcast(new Intent("smartwristband3.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS")
						.putExtra("sensorType", p[2] == WriteCommandToBLE.RATE_TEST ? 1 : 2).putExtra("sensorState", d[0] & 0xff));
				break;
			case WriteCommandToBLE.CLEAR_DATA:
				// A payload byte of 0 means success; any other value sends nothing.
				if (d[0] == 0) {
					broadcast(new Intent("smartwristband3.ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS"));
				}
				break;
			case WriteCommandToBLE.RUNNING_DATA:
				// steps, metres, calories
				putRunningData(this, mac, int32(d, 0), int32(d, 4) / 1000f, int32(d, 8) / 1000f);
				break;
			case WriteCommandToBLE.SHAKE:
				broadcast(new Intent("smartwristband3.TAKE_PICTURE"));
				break;
			case WriteCommandToBLE.HEART_RATE: {
				Intent intent = new Intent("smartwristband3.ACTION_NOTIFY_SENSOR_DATA");
				intent.putExtra("sensorType", 1).putExtra("sensorData", d[0] & 0xff).putExtra("sensorState", d[1] & 0xff);
				broadcast(intent);
				broadcast(new Intent("smartwristband3.ACTION_NOTIFY_BLE_SYNC_HEART_GoogleFit")
						.putExtra("bpm", d[0] & 0xff).putExtra("timemillis", System.currentTimeMillis()));
				break;
			}
			case WriteCommandToBLE.BLOOD_PRESSURE: {
				Intent intent = new Intent("smartwristband3.ACTION_NOTIFY_SENSOR_DATA");
				// The first value takes two bytes and the second one byte, followed by the state.
				intent.putExtra("sensorType", 2).putExtra("sensorData", int16(d, 0)).putExtra("sensorDataMin", d[2] & 0xff)
						.putExtra("sensorState", d[3] & 0xff);
				broadcast(intent);
				break;
			}
		}
	}

	/**
	 * One history record: index and count, then the time in seconds, the type, steps, metres,
	 * calories and heart rate. A count of 0 means the band had nothing new.
	 */
	private void onHistoryRecord(byte[] d, String mac) {
		int index = int16(d, 0);
		int count = int16(d, 2);
		// The stored hex version is turned back into text to choose between the 60 and 600 passed
		// with each record and between the two finish broadcasts.
		boolean oneMinute = MatchUtil.IsOneMinute(SysUtils.hexStr2Str(run("device_fw_" + mac, "")));
		if (count > 0) {
			// The seconds are read unsigned through the long mask, so values past 2^31 stay
			// positive.
			long timestamp = int32(d, 4) & 0xffffffffL;
			Date date = new Date(timestamp * 1000);
			// Steps, metres and calories sit at payload offsets 9, 11 and 13 (two bytes each),
			// heart rate at 15 and type at 8 (one byte each); the zone is in "Z" form, such as
			// +0100.
			IBraceletplusSQLiteHelper.addSportHistoryData(BaseActivity.iBraceletplusHelper, run("userid", ""), mac,
					int16(d, 9), int16(d, 11), int16(d, 13), d[15] & 0xff,
					new SimpleDateFormat("Z", Locale.US).format(date), timestamp, d[8] & 0xff, oneMinute ? 60 : 600,
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date));
		}
		// Progress is (index + 1) x 100 / count, so record 4 of 10 reports 50 and an empty history
		// reports 100.
		broadcast(new Intent("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATETIME")
				.putExtra("progress", count == 0 ? 100 : (index + 1) * 100 / count));
		// Only the record with index count - 1, or an empty answer, finishes the sync.
		if (count > 0 && index + 1 < count) {
			return;
		}
		syncing = false;
		// The finish time is stored in ms; the next sync divides it by 1000.
		IBraceletplusSQLiteHelper.addRunningData(BaseActivity.iBraceletplusHelper, lastReadKey(), String.valueOf(System.currentTimeMillis()));
		broadcast(new Intent(oneMinute
				? "smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE"
				: "smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_NO_E07"));
		broadcast(new Intent("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH"));
		broadcast(new Intent("smartwristband3.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_GoogleFit"));
		// the day's health indices follow each sync
		write(WriteCommandToBLE.control(WriteCommandToBLE.HEALTH, new byte[1]));
	}

	/**
	 * Stores the day's totals of the band at mac (no colons) as running data and announces them;
	 * distance in km and calories in kcal, broadcast in m and cal as the screens expect.
	 */
	public static void putRunningData(Context context, String mac, int step, float distance, float calorie) {
		// Static so that screens can store step totals too; the keys carry the MAC without colons,
		// one set per band.
		IBraceletplusSQLiteHelper h = BaseActivity.iBraceletplusHelper;
		IBraceletplusSQLiteHelper.addRunningData(h, "temp_running_data_step" + mac, String.valueOf(step));
		IBraceletplusSQLiteHelper.addRunningData(h, "temp_running_data_distance" + mac, String.valueOf(distance));
		IBraceletplusSQLiteHelper.addRunningData(h, "temp_running_data_calorie" + mac, String.valueOf(calorie));
		IBraceletplusSQLiteHelper.addRunningData(h, "temp_running_data_timestamp" + mac,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		Intent intent = new Intent("smartwristband3.RUNNINGDATA_BROADCAST");
		intent.putExtra("stepCount", step);
		intent.putExtra("distanceCount", distance * 1000f);
		intent.putExtra("calorieCount", calorie * 1000f);
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}

	/**
	 * The state is read back from running data, which is how the screens' getState sees the same
	 * value.
	 */
	private int getState() {
		return Integer.parseInt(run("cur_ble_state", "0"));
	}

	private void setState(int state) {
		// Writing only on a change keeps listeners from seeing the same state twice.
		if (getState() == state) {
			return;
		}
		IBraceletplusSQLiteHelper.addRunningData(BaseActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(state));
		broadcastState(state);
	}

	private void broadcastState(int state) {
		broadcast(new Intent("smartwristband3.BLESTATECHANGED_BROADCAST").putExtra("state", state));
	}

	private void broadcast(Intent intent) {
		// setPackage keeps the broadcast inside this app.
		sendBroadcast(intent.setPackage(getPackageName()));
	}

	private String lastReadKey() {
		String mac = address == null ? "" : address.replace(":", "");
		// One last-read time per user and band; with no band, the MAC part is empty.
		return String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", run("userid", ""), mac);
	}

	private static String run(String key, String defaultValue) {
		return IBraceletplusSQLiteHelper.getRunningData(BaseActivity.iBraceletplusHelper, key, defaultValue);
	}

	private static int flag(String key, String defaultValue) {
		// Boolean.valueOf is true only for "true" in any letter case, so any other stored text
		// gives 0.
		return Boolean.valueOf(run(key, defaultValue)) ? 1 : 0;
	}

	private static int int16(byte[] d, int i) {
		// Big-endian and unsigned: {0x01, 0x2C} gives 300.
		return (d[i] & 0xff) << 8 | d[i + 1] & 0xff;
	}

	private static int int32(byte[] d, int i) {
		// Two 16-bit halves, high first; a value above 0x7FFFFFFF comes out negative, which
		// onHistoryRecord masks.
		return int16(d, i) << 16 | int16(d, i + 2);
	}

	private static byte[] int32(int v) {
		// The reverse direction: 300 gives {0x00, 0x00, 0x01, 0x2C}.
		return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}
}
