/*
 * The band stand-in: a simulated wristband attached through Robolectric's Bluetooth shadows. It
 * advertises its name and address to LE scans, accepts the GATT connection (service 0xfff0,
 * write 0xfff2, notify 0xfff1), takes the packets the app writes and answers them by
 * notification in the app's packet format (control 0xF5 0x01 cmd data check, settings
 * 0x94 cmd data check acknowledged with 0x94 cmd status check). It also offers the AMICCOM
 * updater's code-update service (0xfb00, write 0xfb01, response 0xfb02): a start request
 * (0x02 ...) begins an image, later writes carry it, and the band restarts into it when it is next
 * connected, taking its version from the image's first 12 bytes. It holds its own state (version,
 * functions, battery, steps, history records, test readings) and records what the app sent.
 * Tests and the start set its fields or call its input methods, then StartedServices.settle().
 * Used by tests and the start, never by the app.
 */
package com.lanratra.ibraceletplus.smartwristband3.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class BandStandIn {
	public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID UPDATE_SERVICE = UUID.fromString("0000fb00-0000-1000-8000-00805f9b34fb");
	public static final UUID UPDATE_WRITE = UUID.fromString("0000fb01-0000-1000-8000-00805f9b34fb");
	public static final UUID UPDATE_RESPONSE = UUID.fromString("0000fb02-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final String name;
	public final String address;

	// what the band holds; tests and the start may change it
	/** 12 ASCII characters: 4 of vendor, 4 of model (chars 4-7), 4 of version ("V" + 3 digits). */
	public String version = "BANDE09_V090";
	/** The three function bit masks it reports; all functions by default. */
	public int[] functions = {0xffffffff, 0xffffffff, 0xffffffff};
	public int battery = 80;
	public int rssi = -60;
	public int steps, distance, calories;
	/** History records: {time in seconds, type, steps, metres, calories, heart rate}. */
	public final List<long[]> records = new ArrayList<>();
	public int heartRate = 72;
	public int systolic = 120, diastolic = 80;
	/** The health indices: sport, sleep, exercise minutes and target, aerobic minutes and target. */
	public int[] health = {80, 75, 45, 120, 20, 40};
	/** When set, settings writes are refused (status 1). */
	public boolean refuseSettings = false;

	// what the app sent
	public final List<byte[]> received = new ArrayList<>();
	/** The last settings packet per settings command (0x94 command ...). */
	public final Map<Integer, byte[]> settings = new HashMap<>();
	public int findMode = -1;
	public boolean shakeMode = false;
	public final List<String> texts = new ArrayList<>();
	public int offHooks = 0;
	public boolean heartTestRunning = false;
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	/** The image being received through the code-update service, installed at the next connection. */
	private final ByteArrayOutputStream updateImage = new ByteArrayOutputStream();
	private boolean updateStarted = false;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothDevice device;
	private final BluetoothAdapter adapter;
	private final ScanResult advertisement;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notify;
	private boolean connected = false;

	private BandStandIn(String name, String address) {
		this.name = name;
		this.address = address;
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setName(name);
		shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt newGatt) {
				accept(newGatt);
			}
		});
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		byte[] record = new byte[nameBytes.length + 5];
		record[0] = 2;
		record[1] = 0x01; // flags
		record[2] = 0x06;
		record[3] = (byte) (nameBytes.length + 1);
		record[4] = 0x09; // complete local name
		System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
		advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement);
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
		}
	}

	/** A band named "Band" at C8:0F:10:AA:BB:CC, advertising from now on. */
	public static BandStandIn attach() {
		return attach("Band", "C8:0F:10:AA:BB:CC");
	}

	public static BandStandIn attach(String name, String address) {
		return new BandStandIn(name, address);
	}

	public boolean isConnected() {
		return connected;
	}

	// input: what the band measures or does of itself

	/** Today's totals so far (steps, metres, calories in cal), sent at once when linked. */
	public void setSteps(int steps, int distance, int calories) {
		this.steps = steps;
		this.distance = distance;
		this.calories = calories;
		control(0x20, concat(int32(steps), int32(distance), int32(calories)));
	}

	/** A history record, sent with the next sync. */
	public void addRecord(long timeSeconds, int type, int steps, int metres, int calories, int heartRate) {
		records.add(new long[]{timeSeconds, type, steps, metres, calories, heartRate});
	}

	/** The wearer shakes the band (the remote camera's trigger). */
	public void shake() {
		control(0x21, new byte[0]);
	}

	/** A heart-rate reading; state 1 ends the test. */
	public void sendHeartRate(int bpm, int state) {
		control(0x22, new byte[]{(byte) bpm, (byte) state});
	}

	/** The link drops (the band goes out of range). */
	public void goAway() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (gatt != null && connected) {
					connected = false;
					gatt.disconnect();
				}
			}
		});
	}

	// the link

	private void accept(final BluetoothGatt newGatt) {
		ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
		if (updateStarted && updateImage.size() >= 12) {
			// the band restarted into the image it was sent
			version = new String(updateImage.toByteArray(), 0, 12, StandardCharsets.US_ASCII);
		}
		updateStarted = false;
		updateImage.reset();
		BluetoothGattService update = new BluetoothGattService(UPDATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		update.addCharacteristic(new BluetoothGattCharacteristic(UPDATE_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		update.addCharacteristic(new BluetoothGattCharacteristic(UPDATE_RESPONSE, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0));
		shadow.addDiscoverableService(update);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new Link());
		gatt = newGatt;
		// the band is in range: the link comes up a moment later, as on a phone
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (gatt == newGatt) {
					newGatt.connect();
				}
			}
		});
	}

	/** Sits between the GATT shadow and the app's callback: it sees what the app writes. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			connected = newState == BluetoothProfile.STATE_CONNECTED;
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			byte[] packet = characteristic.getValue().clone();
			app.onCharacteristicWrite(g, characteristic, status);
			if (UPDATE_WRITE.equals(characteristic.getUuid())) {
				receiveUpdate(packet);
			} else {
				receive(packet);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
			// The value the GATT shadow reports is dropped and the rssi field is passed on
			// instead, so tests set the signal strength. On a phone this callback carries the
			// strength that was measured.
			app.onReadRemoteRssi(g, rssi, status);
		}
	}

	private void receive(byte[] p) {
		received.add(p);
		if ((p[0] & 0xff) == 0x94 && p.length == 20 && check(p) == p[19]) {
			int command = p[1] & 0xff;
			settings.put(command, p);
			int status = refuseSettings ? 1 : 0;
			notifyApp(new byte[]{(byte) 0x94, (byte) command, (byte) status, (byte) status});
			return;
		}
		if (p.length < 4 || (p[0] & 0xff) != 0xf5 || p[1] != 0x01 || check(p) != p[p.length - 1]) {
			return;
		}
		byte[] d = new byte[p.length - 4];
		System.arraycopy(p, 3, d, 0, d.length);
		switch (p[2]) {
			case 0x00:
			case 0x01:
				shakeMode = p[2] == 0x01;
				break;
			case 0x02:
				findMode = d[0];
				break;
			case 0x03:
				// the functions first, so that the app knows them when the version arrives
				control(0x0C, concat(int32(functions[0]), int32(functions[1]), int32(functions[2])));
				control(0x03, version.getBytes(StandardCharsets.US_ASCII));
				break;
			case 0x04:
				control(0x04, new byte[]{(byte) battery});
				break;
			case 0x05: {
				long since = int32(d, 0) & 0xffffffffL;
				List<long[]> newer = new ArrayList<>();
				for (long[] r : records) {
					if (r[0] > since) {
						newer.add(r);
					}
				}
				if (newer.isEmpty()) {
					control(0x05, new byte[4]);
				}
				for (int i = 0; i < newer.size(); i++) {
					long[] r = newer.get(i);
					control(0x05, concat(int16(i), int16(newer.size()), int32((int) r[0]), new byte[]{(byte) r[1]},
							int16((int) r[2]), int16((int) r[3]), int16((int) r[4]), new byte[]{(byte) r[5]}));
				}
				break;
			}
			case 0x06:
				control(0x06, concat(new byte[]{d[0], (byte) health[0], (byte) health[1]}, int16(health[2]),
						int16(health[3]), int16(health[4]), int16(health[5])));
				break;
			case 0x07:
				heartTestRunning = d[0] == 2;
				control(0x07, new byte[]{(byte) (heartTestRunning ? 0 : 1)});
				if (heartTestRunning) {
					sendHeartRate(heartRate, 0);
				}
				break;
			case 0x08:
				if (d[0] == 1) {
					control(0x08, new byte[]{0});
					control(0x23, concat(int16(systolic), new byte[]{(byte) diastolic, 4}));
				}
				control(0x08, new byte[]{4});
				break;
			case 0x09:
				records.clear();
				steps = distance = calories = 0;
				control(0x09, new byte[]{0});
				break;
			case 0x0A:
				texts.add(new String(d, 1, d.length - 1, StandardCharsets.UTF_8));
				break;
			case 0x0B:
				offHooks++;
				break;
			case 0x0D:
				firmware.write(d, 0, d.length);
				break;
			case 0x0E:
				if (firmware.size() > 0) {
					version = new String(d, StandardCharsets.US_ASCII);
					firmware.reset();
					control(0x03, d);
				}
				break;
		}
	}

	/** A code-update write: a start request (0x02 and 6 bytes) begins a new image, later writes are its data. */
	private void receiveUpdate(byte[] p) {
		received.add(p);
		if (!updateStarted && p.length == 7 && p[0] == 0x02) {
			updateStarted = true;
			updateImage.reset();
		} else if (updateStarted) {
			updateImage.write(p, 0, p.length);
		}
	}

	private void control(int command, byte[] data) {
		byte[] p = new byte[data.length + 4];
		p[0] = (byte) 0xf5;
		p[1] = 0x01;
		p[2] = (byte) command;
		System.arraycopy(data, 0, p, 3, data.length);
		p[p.length - 1] = check(p);
		notifyApp(p);
	}

	private void notifyApp(final byte[] p) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					notify.setValue(p);
					app.onCharacteristicChanged(gatt, notify, p);
				}
			}
		});
	}

	private static byte check(byte[] p) {
		int bcc = 0;
		for (int i = 2; i < p.length - 1; i++) {
			bcc ^= p[i];
		}
		return (byte) bcc;
	}

	private static byte[] int16(int v) {
		return new byte[]{(byte) (v >> 8), (byte) v};
	}

	private static byte[] int32(int v) {
		return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	private static int int32(byte[] d, int i) {
		return (d[i] & 0xff) << 24 | (d[i + 1] & 0xff) << 16 | (d[i + 2] & 0xff) << 8 | d[i + 3] & 0xff;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
