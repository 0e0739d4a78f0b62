/*
 * Runs the band's firmware update as a poll loop. onCreateView reads the whole image into memory,
 * starts the connection and posts step. step then calls proceed every STEP_MS until end or fail
 * stops it. proceed is a small state machine on status: in ServiceDiscovering it waits for the
 * update service and writes the start request, and in DataTransferring it writes one slice per
 * tick. A write that writeCharacteristic refuses is retried on the next tick, so nothing advances
 * until the bytes are accepted.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amiccomupdator.Ble.BleManager;
import com.amiccomupdator.Ble.BleService;
import com.amiccomupdator.Utils;
import com.amiccomupdator.Uuid;
import com.amiccomupdator.UuidManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The firmware transfer of OtaAmiccomupdatorStartActivity: it connects the updater to the band,
 * waits for the band's code-update service, sends the start request with the image's line count
 * and then the image downloaded to OtaAmiccomupdatorActivity.ota_doc_url in 20-byte writes,
 * showing the progress. At the end it sends smartwristband3.ACTION_NOTIFY_UPdateOTAEND, on which
 * OtaAmiccomupdatorActivity reconnects the band, and closes. Back is locked while it runs.
 */
public class OtaAmiccomupdatorStartUpdate extends Fragment {
	/**
	 * Static, so it can be read without a reference to this fragment; it is true from a successful
	 * file read until end, fail or onDestroy.
	 */
	public static boolean lockBackPressed = false;
	/**
	 * Bytes per data write, and the last write carries only the remainder: a 1010-byte image goes
	 * out as 50 writes of 20 and one of 10.
	 */
	private static final int CHUNK = 20;
	private static final int LINE = 16;
	private static final long STEP_MS = 20;
	private static final long DISCOVERY_TIMEOUT_MS = 15000;

	private final BleService bleService = new BleService();
	private final Handler handler = new Handler();
	private procedureStatus status = procedureStatus.Normal;
	private byte[] image;
	/**
	 * Counts only the bytes the band's stack has accepted, so it is also the offset of the next
	 * slice to send.
	 */
	private int sent;
	private long startTime;
	private BluetoothGattCharacteristic codeRequest;
	private TextView tvOtaState;
	private ProgressBar pbOta;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			proceed();
		}
	};

	public static OtaAmiccomupdatorStartUpdate newInstance(String name, String address) {
		OtaAmiccomupdatorStartUpdate fragment = new OtaAmiccomupdatorStartUpdate();
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putString("address", address);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ota_update, container, false);
		String name = getArguments().getString("name");
		String address = getArguments().getString("address");
		((TextView) view.findViewById(R.id.tvOtaDevice)).setText(name + "\n" + address);
		// Looked up before the file is read, because fail writes to it when the read throws.
		tvOtaState = (TextView) view.findViewById(R.id.tvOtaState);
		pbOta = (ProgressBar) view.findViewById(R.id.pbOta);
		try {
			File file = new File(OtaAmiccomupdatorActivity.ota_doc_url);
			image = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			int read = 0;
			while (read < image.length) {
				read += in.read(image, read, image.length - read);
			}
			in.close();
		} catch (IOException e) {
			// The locks were never taken and no step is posted, so the update stops here with only
			// the failure message.
			fail();
			return view;
		}
		lockBackPressed = true;
		OtaAmiccomupdatorActivity.intoUpdate = true;
		status = procedureStatus.ServiceDiscovering;
		startTime = SystemClock.uptimeMillis();
		tvOtaState.setText(R.string.ota_update_connecting);
		bleService.getBleManager().connect(getActivity(), address);
		handler.postDelayed(step, STEP_MS);
		return view;
	}

	private void proceed() {
		BleManager manager = bleService.getBleManager();
		if (status == procedureStatus.ServiceDiscovering) {
			Uuid uuid = new UuidManager(getActivity()).get();
			BluetoothGattService service = manager.getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());
			if (service == null) {
				if (SystemClock.uptimeMillis() - startTime > DISCOVERY_TIMEOUT_MS) {
					fail();
					return;
				}
			} else {
				codeRequest = service.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
				// Rounded up to whole lines: 1000 bytes give (1000 + 15) / 16 = 63 lines, sent
				// high byte first as 0x00 0x3F.
				int lines = (image.length + LINE - 1) / LINE;
				codeRequest.setValue(Utils.Update_Code_Start_Request_Command_7Bytes((byte) 0,
						new byte[] { (byte) (lines >> 8), (byte) lines }, (byte) 0));
				// Only an accepted start request moves on to the data; a refused one is rebuilt
				// and written again on the next tick.
				if (manager.writeCharacteristic(codeRequest)) {
					status = procedureStatus.DataTransferring;
					tvOtaState.setText(R.string.ota_update_sending);
				}
			}
		} else if (status == procedureStatus.DataTransferring) {
			// Checked before slicing, so an empty image ends at once and the progress division
			// never sees a length of zero.
			if (sent == image.length) {
				end();
				return;
			}
			codeRequest.setValue(Arrays.copyOfRange(image, sent, Math.min(sent + CHUNK, image.length)));
			if (manager.writeCharacteristic(codeRequest)) {
				// Uses the same bound as the slice, so sent lands exactly on image.length after
				// the last, shorter write.
				sent = Math.min(sent + CHUNK, image.length);
				// A whole-number percentage, e.g. 500 of 1000 bytes gives 50.
				pbOta.setProgress(sent * 100 / image.length);
			}
		}
		handler.postDelayed(step, STEP_MS);
	}

	private void end() {
		status = procedureStatus.ProcedureEnd;
		unlock();
		tvOtaState.setText(R.string.ota_update_done);
		getActivity().sendBroadcast(new Intent("smartwristband3.ACTION_NOTIFY_UPdateOTAEND"));
		getActivity().finish();
	}

	private void fail() {
		status = procedureStatus.Normal;
		unlock();
		tvOtaState.setText(R.string.ota_update_failed);
	}

	private void unlock() {
		lockBackPressed = false;
		OtaAmiccomupdatorActivity.intoUpdate = false;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(step);
		// Releases both flags even when the fragment goes away in the middle of a transfer.
		unlock();
		super.onDestroy();
	}
}
