/*
 * Every outgoing packet ends up as a byte array given to send, which starts BluetoothLeService
 * with it instead of writing to the band here. The convenience methods all go through sendControl
 * and control, so control framing and the check byte are built in one place. settings only builds
 * a packet, and the caller sends it with send.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.Charset;

/**
 * Builds the band's packets and sends them through BluetoothLeService ("send" with the bytes in
 * "params"). Two kinds, as MainActivity writes them:
 * control packets 0xF5 0x01 command [data] check, and 20-byte settings packets 0x94 command
 * data[2..18] check; the check byte is the XOR of the bytes from index 2 up to it.
 * The band answers with packets of the same kinds (see BluetoothLeService).
 */
public class WriteCommandToBLE {
	// control commands, app to band (the band answers 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09 with the same code)
	public static final int SHAKE_MODE_OFF = 0x00;
	public static final int SHAKE_MODE_ON = 0x01;
	public static final int FIND_BAND = 0x02;
	public static final int DEVICE_INFO = 0x03;
	public static final int BATTERY = 0x04;
	public static final int SYNC_HISTORY = 0x05;
	public static final int HEALTH = 0x06;
	public static final int RATE_TEST = 0x07;
	public static final int BLOOD_PRESSURE_TEST = 0x08;
	public static final int CLEAR_DATA = 0x09;
	public static final int TEXT = 0x0A;
	public static final int OFF_HOOK = 0x0B;
	// control packets the band sends of itself
	public static final int FUNCTIONS = 0x0C;
	public static final int RUNNING_DATA = 0x20;
	public static final int SHAKE = 0x21;
	public static final int HEART_RATE = 0x22;
	public static final int BLOOD_PRESSURE = 0x23;
	// settings commands (0x11, the sport mode, is MainActivity.startSport's); the band acknowledges
	// each with 0x94 command status check, status 0 for success
	public static final int SETTING_PERSONAL_INFO = 0x12;
	public static final int SETTING_PARAMS = 0x13;
	public static final int SETTING_ALARM = 0x14;
	public static final int SETTING_CUSTOM_UI = 0x15;
	public static final int SETTING_THRESHOLD = 0x16;
	public static final int SETTING_REMINDER = 0x17;
	/** The timed settings that setpersonalinfo writes before the personal info itself. */
	public static final int SETTING_PERSONAL_INFO_2 = 0x18;
	public static final int SETTING_FIRST_SCREEN = 0xFF;

	/**
	 * Used only to start the service, and kept for the object's lifetime.
	 */
	private final Context context;

	public WriteCommandToBLE(Context context) {
		this.context = context;
	}

	/** type: 0 an incoming call's caller, 3 an SMS, others the app's message type. */
	public void sendTextToBle(String text, int type) {
		// The type byte comes first, then the UTF-8 bytes: "Hi" as an SMS (type 3) becomes F5 01
		// 0A 03 48 49 08, because 0A^03^48^49 is 08.
		byte[] t = text.getBytes(Charset.forName("UTF-8"));
		byte[] data = new byte[t.length + 1];
		data[0] = (byte) type;
		System.arraycopy(t, 0, data, 1, t.length);
		send(control(TEXT, data));
	}

	public void sendOffHookCommand() {
		sendControl(OFF_HOOK);
	}

	public void openShakeMode() {
		sendControl(SHAKE_MODE_ON);
	}

	public void closeShakeMode() {
		sendControl(SHAKE_MODE_OFF);
	}

	public void deleteDevicesAllData() {
		sendControl(CLEAR_DATA);
	}

	/** 2 starts the heart-rate test, 3 stops it. */
	public void sendRateTestCommand(int command) {
		sendControl(RATE_TEST, command);
	}

	/** 1 starts the blood-pressure test, 0 stops it. */
	public void sendBloodPressureTestCommand(int command) {
		sendControl(BLOOD_PRESSURE_TEST, command);
	}

	public void sendToReadBLEBattery() {
		sendControl(BATTERY);
	}

	public void sendControl(int command, int... data) {
		// Each int keeps only its low byte, so 256 goes out as 0.
		byte[] bs = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			bs[i] = (byte) data[i];
		}
		send(control(command, bs));
	}

	public void send(byte[] packet) {
		Intent intent = new Intent(context, BluetoothLeService.class);
		intent.putExtra("cmd", "send");
		intent.putExtra("params", packet);
		context.startService(intent);
	}

	/**
	 * Four framing bytes surround data: control(BATTERY, new byte[0]) is F5 01 04 04, where the
	 * check is the command byte alone, and sendRateTestCommand(2) gives F5 01 07 02 05.
	 */
	public static byte[] control(int command, byte[] data) {
		byte[] bs = new byte[data.length + 4];
		bs[0] = (byte) 0xf5;
		bs[1] = 0x01;
		bs[2] = (byte) command;
		System.arraycopy(data, 0, bs, 3, data.length);
		bs[bs.length - 1] = check(bs);
		return bs;
	}

	/** values go to bytes 2.., each cut to its low byte. */
	public static byte[] settings(int command, int... values) {
		// The length is fixed at 20 and unused data bytes stay 0. values fits at most 17 entries
		// (bytes 2 to 18); an 18th is overwritten by the check, and more throw
		// ArrayIndexOutOfBoundsException.
		byte[] bs = new byte[20];
		bs[0] = (byte) 0x94;
		bs[1] = (byte) command;
		for (int i = 0; i < values.length; i++) {
			bs[2 + i] = (byte) values[i];
		}
		// Unlike a control packet, the command byte at index 1 is outside the check, which covers
		// only bytes 2 to 18.
		bs[19] = check(bs);
		return bs;
	}

	/** XOR of the bytes from index 2 up to the last, which holds the check. */
	public static byte check(byte[] bs) {
		// Bytes are sign-extended when XORed into the int, but the final cast keeps the low eight
		// bits, which equal the plain byte XOR; an array of three bytes or fewer gives 0.
		int bcc = 0;
		for (int i = 2; i < bs.length - 1; i++) {
			bcc ^= bs[i];
		}
		return (byte) bcc;
	}
}
