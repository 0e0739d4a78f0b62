/*
 * Runs the wristband firmware upgrade screen. It loads the paired device's name and address from
 * the local database and asks the band for its firmware version. It then checks a server for a
 * newer image, downloads it, and hands the upgrade to the Updates helper or to its own BLE command
 * writes. The steps are chained by broadcasts handled in mUpdateReceiver and by handler messages,
 * and they share state through fields: bCheckFw gates version handling, status holds the server
 * check result, and progressDialog and operatingDialog show progress. Because progressDialog is
 * only created by downloadServerFwFile, the download and upgrade broadcast branches depend on a
 * download having been started first.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amiccomupdator.Ble.BleService;
import com.amiccomupdator.CallBack;
import com.amiccomupdator.Utils;
import com.amiccomupdator.Uuid;
import com.amiccomupdator.UuidManager;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.DownloadFile;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband3.widget.LoadingDialog;
import com.yc.pedometer.sdk.OnServerCallbackListener;
import com.yc.pedometer.update.Updates;
import com.yc.pedometer.utils.GlobalVariable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen activity that is also the click listener for its back and firmware buttons; scanning,
 * device info reads, disconnect and bStopService come from BleFragmentActivity, and GATT work goes
 * through bleService.
 */
public class OtaActivity extends BleFragmentActivity implements View.OnClickListener {

	/** EXTRAS_DEVICE_NAME. */
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";

	/** EXTRAS_DEVICE_ADDRESS. */
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	/** The write code request characteristic. */
	private BluetoothGattCharacteristic writeCodeChar;

	/** The OTA command characteristic. */
	private BluetoothGattCharacteristic cmdChar;

	/** The Constant EXTRA_FILE_URI. */
	public static final String EXTRA_FILE_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_URI";

	/** The Constant EXTRA_FILE_PATH. */
	public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_PATH";

	/** The Constant EXTRA_LOG_URI. */
	public static final String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_LOG_URI";

	/** The Constant EXTRA_DEVICE_ADDRESS. */
	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_ADDRESS";

	/** The Constant EXTRA_DEVICE_NAME. */
	public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_NAME";

	/** The Constant EXTRA_DATA. */
	public static final String EXTRA_DATA = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DATA";

	/** The Constant FILE_CHOOSER. */
	private static final int FILE_CHOOSER = 0;

	/** The update file path. */
	private static final String UPDATE_FILE_PATH = Environment.getExternalStorageDirectory() + "/updatehex.hex";

	/** The Constant TAG. */
	private static final String TAG = OtaActivity.class.getSimpleName();	

 	/** The Constant UUID_OTA. */
	private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");

	/** The Constant UUID_OTA_DATA. */
	private static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
	
	/** The Constant UUID_OTA_CMD. */
	private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
	
	/** The Constant UUID_OTA_STATUS. */
	private static final UUID UUID_OTA_STATUS = UUID.fromString("0000fa12-0000-1000-8000-00805f9b34fb");

	/** The user description. */
	private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    /**
     * Held in a Thread object, but autoUpdate only posts it to a Handler, so run executes on that
     * handler's looper and no new thread is started. It writes the update-start request to the OTA
     * command characteristic using a write that waits for the GATT response.
     */
    private Thread sendDisconnectReqOnFLOW1Thread = new Thread(new Runnable() {
		@Override
		public void run() {
			Log.w(TAG, "sendDisconnectReqOnFLOW1Thread");
			BluetoothGattService otaService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
			/* Write FW update cmd*/
			if(!onDestroyed) {
				BluetoothGattCharacteristic cmdChar = otaService.getCharacteristic(UUID_OTA_CMD);
				cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				cmdChar.setValue(Utils.Request_Update_Start());
				bleService.getBleManager().writeCharacteristic(cmdChar);
			}
		}
	}); 
    
    /**
     * Sends the abort alert request as a write without response; the service and characteristic
     * lookups are used directly, so the OTA service must already be discovered on the connected
     * device.
     */
    private void sendAbortAlertOnFLOW1Thread() {
		BluetoothGattService otaService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
		/* Write abort alert cmd*/

		BluetoothGattCharacteristic cmdChar = otaService.getCharacteristic(UUID_OTA_CMD);
		cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		cmdChar.setValue(Utils.Request_Abort_Alert());
		bleService.getBleManager().writeCharacteristic(cmdChar);	
	}
    


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.ota);

		// initDb must run before init, because init reads the stored device through
		// iBraceletplusHelper, which initDb creates.
		initDb();
		init();
		
		// A caller can skip the button flow by passing startUpdate true, with the new version in
		// newFwVer and the download address in fwUrl.
		Intent intent = getIntent();
		startUpdate = intent.getBooleanExtra("startUpdate", false);
		newFwVer = intent.getStringExtra("newFwVer");
		startUpdateFwUrl = intent.getStringExtra("fwUrl");
		if (startUpdate) {

			operatingDialog = new LoadingDialog(this);
			operatingDialog.setTips(getResources().getString(R.string.action_upgrade_firmware_reading_device_info));
			operatingDialog.setCanceledOnTouchOutside(false);
			operatingDialog.show();

			// Set so that a later device version broadcast is handled by the receiver instead of
			// being ignored.
			bCheckFw = true;
			// runOnUiThread runs the action at once when it is called on the UI thread, as it is
			// from onCreate, so the download starts before onCreate returns.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					downloadServerFwFile(startUpdateFwUrl);
				}
			});
		}
	}

	/**
	 * Replaces operatingDialog with a new non-cancelable loading dialog showing the given tip; a
	 * dialog already held in the field is not dismissed here.
	 */
	private void showDialog(String tip) {
		operatingDialog = new LoadingDialog(getActivity());
		operatingDialog.setTips(tip);
		operatingDialog.setCanceledOnTouchOutside(false);
		operatingDialog.show();
	}

	/**
	 * Inits the db.
	 */
	private void initDb() {
		// Opens version 1 of the database; the helper sits in a static field, so every onCreate
		// replaces it and it stays reachable after this activity is gone.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "smartwristband3.db", null, 1);

		// Updates comes from getInstance, so the listener and handler set on it are cleared in
		// onDestroy to stop callbacks into a finished activity.
		updates = Updates.getInstance(getApplicationContext());
		updates.registerBroadcastReceiver();
		updates.setOnServerCallbackListener(new OnServerCallbackListener() {

			// Called when the server check begun in startGetFirmwareUpgradeInfoThread finishes.
			// The loading dialog is hidden through handler, which was created on the main thread.
			// When status is 2, or getBLEVersionStatus returns anything but 1, only the no-update
			// toast appears; the code argument is only logged.
			@Override
			public void OnServerCallback(int code) {
				Log.i(TAG, "OnServerCallback " + code);
				handler.post(new Runnable() {
					@Override
					public void run() {
						operatingDialog.hide();
					}
				});
				if (status != 2) {
					int bleStatus = updates.getBLEVersionStatus(fwVer);
					Log.i(TAG, "getBLEVersionStatus " + bleStatus);

					if (bleStatus == 1)
					{
						AlertDialog alertDialog = new AlertDialog.Builder(OtaActivity.this)
								.setMessage(getString(R.string.new_firmware_version) + " " + updates.getServerBtImgVersion())
								.setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {

										handler.post(new Runnable() {
											@Override
											public void run() {
												operatingDialog.setTips(getString(R.string.upgrade_new_firmware_version_file_proceeding));
												operatingDialog.show();
											}

										});

										// Before starting, stores the device name followed by "V"
										// under img_local_version_name in the SettingSP
										// preferences, then passes this activity's handler to
										// Updates so its progress messages reach handleMessage.
										SharedPreferences mSharedPreferences;
										mSharedPreferences = getSharedPreferences(GlobalVariable.SettingSP, Context.MODE_PRIVATE);
										SharedPreferences.Editor mEditor = mSharedPreferences.edit();
										mEditor.putString("img_local_version_name", IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceName() + "V");
										mEditor.apply();

										updates.setHandler(handler);
										updates.startUpdateBLE();
									}
								}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Cancelling drops the update settings Updates was holding
										// for this offer.
										updates.clearUpdateSetting();
									}
								}).show();
					} else {
						Toast.makeText(getActivity(), R.string.no_update_firmware, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), R.string.no_update_firmware, Toast.LENGTH_LONG).show();
				}
			}
		});

		// Requests the band's battery level; the reply comes back as READ_BATTERY_ACTION, and the
		// receiver stores it as temp_battery_value.
		writeCommandToBLE.sendToReadBLEBattery();
	}
		
	/**
	 * Copies the first file listed under the "fw" asset folder to UPDATE_FILE_PATH, deleting any
	 * earlier copy first. IOExceptions are swallowed, so a failed copy leaves the file missing or
	 * incomplete without any message.
	 */
	private void copyFile() {
		{
			String[] value = null;
			InputStream input = null;
			File file = null;
			try {
				value = getAssets().list("fw");
				input = getAssets().open("fw/" + value[0]);
				file = new File(UPDATE_FILE_PATH);
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				inputstreamtofile(input, file);
				input.close();
				System.out.println("升级文件大小 ： " + file.length());
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Streams in 8 KB chunks until read returns -1, writing only the bytes actually read each
	 * time, then closes both the output and the input stream.
	 */
	private void inputstreamtofile(InputStream ins, File file) throws IOException {
		OutputStream os = new FileOutputStream(file);
		int bytesRead = 0;
		byte[] buffer = new byte[8192];
		while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
			os.write(buffer, 0, bytesRead);
		}
		os.close();
		ins.close();
	}

	/**
	 * Initializes the views and registers the broadcast receiver.
	 */
	private void init() {
		// The stored device name and address are reused later: deviceAddress is matched against
		// scan results and passed to connect.
		BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		deviceName = deviceItem.getBleDeviceName();
		deviceAddress = deviceItem.getBleDeviceAddress();
	
		final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	 	

		// Every action listed here is handled in mUpdateReceiver; registration here is balanced by
		// unregisterReceiver in onDestroy, so the receiver lives exactly as long as the activity.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("smartwristband3.BLESTATECHANGED_BROADCAST");
		intentFilter.addAction("smartwristband3.service.ota.updateiii");
		intentFilter.addAction("smartwristband3.SCANDEVICEDATA_BROADCAST");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
		//监听
		intentFilter.addAction(GlobalVariable.READ_BATTERY_ACTION);
		//注册
		registerReceiver(mUpdateReceiver, intentFilter);

		// The "walknote" preferences hold the "fw" string that onActivityResult compares with the
		// bundled firmware file name.
		share = super.getSharedPreferences("walknote", Context.MODE_PRIVATE);
		re_return = (LinearLayout) findViewById(R.id.return_back);
		re_return.setOnClickListener(this);
		tv_fw = (TextView) findViewById(R.id.tv_fw);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		tv_hw = (TextView) findViewById(R.id.tv_hw);
		but_sle_firmware = (Button) findViewById(R.id.but_sle_firmware);
		but_sle_firmware.setOnClickListener(this);
		but_upgrade_firmware = (Button) findViewById(R.id.but_upgrade_firmware);
		but_upgrade_firmware.setOnClickListener(this);
		tv_usable_fw = (TextView) findViewById(R.id.tv_usable_fw);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar_file);
		share.getString("fw", "");

		// The labels start with only their headings; the firmware label gets its version once the
		// device reports one.
		tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n");
		tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n");
	}

	@Override
	protected void onDestroy() {
		// Cleanup order matters: unregistering stops new broadcasts, removeCallbacksAndMessages
		// cancels pending work such as the delayed startOtaService, and detaching from the shared
		// Updates instance stops its callbacks and progress messages.
		unregisterReceiver(mUpdateReceiver);
		handler.removeCallbacksAndMessages(null);
		updates.setOnServerCallbackListener(null);
		updates.setHandler(null);
		if (operatingDialog != null) {
			operatingDialog.dismiss();
		}
		super.onDestroy();
	}

	/** The ota. */

	private int otabut = 0;

	/** The share. */
	private SharedPreferences share = null;

	/** The filename. */
	private String filename;

	/** The but_sle_firmware. */
	private Button but_sle_firmware;

	/** The but_upgrade_firmware. */
	private Button but_upgrade_firmware;

	/** The tv_msg. */
	private TextView tv_msg;

	/** The tv_fw. */
	private TextView tv_fw;

	/** The tv_hw. */
	private TextView tv_hw;

	/** The re_return. */
	private LinearLayout re_return;

	/** The tv_usable_fw. */
	private TextView tv_usable_fw;

	/** The m progress bar. */
	private ProgressBar mProgressBar;

	/** The progress dialog. */
	private static ProgressDialog progressDialog;

	protected int deviceVerion = 0; // 设备对应hw
	/**
	 * Full version string reported by the device; the server comparison reads it from index 8 on,
	 * and the screen shows its last three characters.
	 */
	protected String fwVer;
	protected String newFwVer;// 服务器最新版本

	protected boolean bOtaSuccess = false;
	private boolean bCheckFw = false;

	/**
	 * Set by handler message 103 and by checkOTAcmd and startUpgrade, cleared by message 102;
	 * checkFile also uses it to pick the OTA image layout over the 3- or 7-byte layout.
	 */
	private boolean isOTA = false;

	/** The header length. */
	private int head;

	/** The update file. */
	private File file;

	/** The filedata. */
	private byte[] filedata;

	private byte[] updateData;

	private int counter_7Bytes; // the frame number of packages sent for "7bytes"
								// type.
	private int[] updateCount;

	private int currentBlock;
	/**
	 * Number of address blocks declared in an OTA image header, read by checkFile from bytes 16 to
	 * 19.
	 */
	private long blockSize;
	/**
	 * Per block, the offset in the image file where that block's data begins.
	 */
	private int[] startHead;
	/**
	 * Per block, the 3-byte target address taken from the image header.
	 */
	private List<byte[]> startAddress;
	private boolean file1HasBeenSelected = false;
	private boolean file2HasBeenSelected = false;
	private byte counter_3Bytes;
	/**
	 * Set by autoUpdate when neither file is selected; the next startUpgrade then takes the
	 * reCheck path and clears it.
	 */
	private boolean flagForDisconnectATime = false;
	private byte[] currentAddress; // the address to be sent in each frame.
	/** The head end. */
	private static final byte[] HEAD_END = { 'H', 'E', 'A', 'D', '_', 'E', 'N', 'D' };

	private static final byte[] OTA_DATA = { 'O', 'T', 'A', '_', 'D', 'A', 'T', 'A' };

	private static final byte[] OTA_CMD = { 'O', 'T', 'A', '_', 'C', 'M', 'D' };

	private static final byte[] OTA_STATUS = { 'O', 'T', 'A', '_', 'S', 'T', 'A', 'T', 'U', 'S' };

	/**
	 * The three status pairs are only compared with OTAstatus in autoUpdate and startUpgrade.
	 */
	private static final byte[] STATUS_0 = { 0x01, 0x00 };

	private static final byte[] STATUS_1 = { 0x02, 0x00 };

	private static final byte[] STATUS_2 = { 0x02, 0x01 };

	/**
	 * Lowercase prefixes compared with the part of the image file name before its first
	 * underscore, so "OTA_band.bin" gives "ota".
	 */
	private static final String OTA_HEAD = "ota";

	private static final String OS_HEAD = "os";

	private static final String AP_HEAD = "app";
	
	/**
	 * Eight-digit binary strings compared with the zero-padded binary form of the image's first
	 * byte in checkFile.
	 */
	private static final String OS_COMMAND_FORMAT_3BYTES = "00000000";
	
	private static final String AP_COMMAND_FORMAT_3BYTES = "00000001";
	
	private static final String OS_COMMAND_FORMAT_7BYTES = "00000100";
	
	private static final String AP_COMMAND_FORMAT_7BYTES = "00000101";
	
	/**
	 * Set by checkFile only when the first byte matches one of the four formats; otherwise it
	 * keeps its previous value, which starts as null.
	 */
	private String CodeType;
	
	/**
	 * checkOTAcmd sets this to 1; startUpgrade's branches behave differently when it is 2.
	 */
	private int OTAmode = 1;
	
	private boolean firstDisconnectOnFLOW1 = false;
	
	private boolean sentDisconnectReqOnFLOW1 = false;
	
	private int UpdateDone = 0;
	
	private int OneBinUpdateDone = 0;
	
	/**
	 * Starts as STATUS_0; autoUpdate only sends its command when it equals STATUS_1 or STATUS_2.
	 */
	private byte[] OTAstatus = STATUS_0;
	
	private boolean firstConnect = true;
	
	private boolean onDestroyed = false;
	
	private boolean dontActivelyReconnFromClient = false;
	
	private boolean serviceDiscoverCountDown = false;

	private boolean startUpdate = false;
	private String startUpdateFwUrl;
	
	/**
	 * Armed when the download succeeds; the first scan result for deviceAddress clears it, so only
	 * one connect is scheduled per download.
	 */
	protected boolean bStartOtaScaning = false;	
	protected int otaTryTimes = 0;
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	private String deviceName;
	private String deviceAddress;
	/**
	 * Created with the activity; its BLE manager performs every connect, descriptor read, notify
	 * and write in this class.
	 */
	private BleService bleService = new BleService();
	private Updates updates;
	private LoadingDialog operatingDialog;

	/**
	 * Shows the firmware upgrade progress reported by the updater.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Log.i(TAG, "handleMessage " + what);
			if (what == 103) {
				operatingDialog.setTips(getString(R.string.upgrade_new_firmware_version_file_proceeding) + msg.arg1 + "%");
				isOTA=true;
			} else if (what == 102) {
				if (isOTA) {
	                operatingDialog.hide();
					isOTA=false;
				} else {
					operatingDialog.setTips(getString(R.string.download_new_firmware_version_file_proceeding));
				}
			} else if (what == 100) {
				operatingDialog.setTips(getString(R.string.state_connecting));
			}
		}

	};

	//服务端相关
	protected String firmwareFilename;
	protected int phoneBattery;
	/**
	 * Starts at 2 and is replaced by accessServerersionStatus; OnServerCallback considers an
	 * update only when it is not 2.
	 */
	private int status = 2;

	/**
	 * The update receiver.
	 */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband3.SCANDEVICEDATA_BROADCAST")) {

				String deviceName = intent.getStringExtra("device_name");
				String deviceMacAddress = intent.getStringExtra("device_mac_address");
				int deviceRSSI = intent.getIntExtra("device_rssi", 0);
				Log.i(TAG, String.format("scan device[%1$s] address[%2$s] rssi[%3$d]", deviceName, deviceMacAddress, deviceRSSI));
				if (deviceName != null && deviceMacAddress != null) {
					// Acts only while an OTA scan is armed and only for the stored address,
					// compared ignoring case. Scanning stops first, and the connect waits 5
					// seconds on handler, so onDestroy can still cancel it.
					if ((bStartOtaScaning == true) && (deviceMacAddress.equalsIgnoreCase(deviceAddress))) {
						Log.w(TAG, String.format("fetch ota device[%1$s] address[%2$s] rssi[%3$d]", deviceName, deviceMacAddress,
								deviceRSSI));
						bStartOtaScaning = false;						
						scanDevices(false);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Log.e(TAG, "start ota service");
								startOtaService();
							}
						}, 5000);
					}
				}
			} else if ("smartwristband3.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT".equals(action)) {
				// On scan timeout, the dialog's OK button stops scanning.
				AlertDialog dialog = new AlertDialog.Builder(OtaActivity.this).setMessage(R.string.device_conn_error)
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									scanDevices(false);
							}
						}).show();
			} 
			
			// This broadcast connects to the stored device at once, without the scan step.
			if(action.equals("smartwristband3.service.ota.updateiii"))
			{
				System.err.println("update device...");
				startOtaService();
			}
			
			if (action.equals("smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION")) {
				// One-shot gate: bCheckFw is set by the button or the startUpdate path and cleared
				// here, so later version broadcasts are ignored until the next request.
				if (!bCheckFw)
					return;
				bCheckFw = false;

				fwVer = intent.getStringExtra("extra");
				// Shows "V" plus the last three characters, so a version ending in "105" is shown
				// as "V105".
				String showVer = "V" + fwVer.substring(fwVer.length() - 3);
				tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + showVer);

				// Without a network the loading dialog is closed and only an error alert is shown;
				// no server check is made.
				if (!SysUtils.isNetworkAvailable(OtaActivity.this)) {
					operatingDialog.hide();
					operatingDialog.dismiss();
					new AlertDialog.Builder(OtaActivity.this).setMessage(R.string.app_network_error_not_available).setPositiveButton(R.string.action_ok, null).show();
					return;
				}			
				startGetFirmwareUpgradeInfoThread(fwVer);
			} 
			else if (action.equals("smartwristband3.BLESTATECHANGED_BROADCAST")) {
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			} 
			else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION")) {
				int errorCode = intent.getIntExtra("errorCode", 0);
				String firmwareVer = intent.getStringExtra("firmwareVer");
				String updateTips = intent.getStringExtra("updateTips");

				// Versions are compared by replacing each character from index 8 on with its
				// decimal character code and joining the codes. For example, suffix "V12" gives
				// 86, 49, 50, so 864950. A string of 8 characters or fewer gives an empty string,
				// which fails to parse and counts as 0, and a long suffix overflows int and also
				// becomes 0.
				char[] cFw = firmwareVer.toCharArray();
				String iFw = "";
				for (int i = 8; i < cFw.length; i++) {
					iFw += String.valueOf((int) cFw[i]);
				}
				final String url = intent.getStringExtra("url");

				char[] cFwL = fwVer.toCharArray();
				String iFwL = "";
				for (int i = 8; i < cFwL.length; i++) {
					iFwL += String.valueOf((int) cFwL[i]);
				}
				int iServerFirmware, iLocalFirmware;
				try {
					iServerFirmware = Integer.valueOf(iFw);
				} catch (NumberFormatException e) {
					iServerFirmware = 0;
					e.printStackTrace();
				}

				try {
					iLocalFirmware = Integer.valueOf(iFwL);
				} catch (NumberFormatException e) {
					iLocalFirmware = 0;
					e.printStackTrace();
				}

				// The minimum is the same encoding applied to "V000", which gives 86484848.
				char[] cMinFw = "V000".toCharArray();
				String iMinFw = "";
				for (int i = 0; i < cMinFw.length; i++) {
					iMinFw += String.valueOf((int) cMinFw[i]);
				}
				int iMinFirmware = 0;
				try {
					iMinFirmware = Integer.valueOf(iMinFw);
				} catch (NumberFormatException e) {
					iMinFirmware = 0;
					e.printStackTrace();
				}

				// An upgrade is offered only when errorCode is 0, the server number is greater and
				// the local number is at least the minimum. Server "V12" (864950) against local
				// "V11" (864949) is offered, and a longer suffix gives a larger number, so "V10"
				// (864948) beats "V9" (8657).
				if (errorCode == 0 && iServerFirmware > iLocalFirmware && iLocalFirmware >= iMinFirmware) {
					// Keeps the server version from index 8 on.
					newFwVer = firmwareVer.substring(8);

					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(OtaActivity.this)
							.setMessage(updateTips).setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									downloadServerFwFile(url);
								}
							}).setNegativeButton(R.string.action_cancel, null);

					builder.show();
				} else {
					String showFw = fwVer.substring(8);
					new android.app.AlertDialog.Builder(OtaActivity.this)
							.setMessage(String.format(getResources().getString(R.string.cur_firmware_version_is_newest), showFw))
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}

			} else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS")) {
				// Download succeeded: the try counter and success flag are reset, the OTA scan is
				// armed, and scanning is stopped and restarted so that the scan branch can find
				// the band and connect.
				progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_success));
				otaTryTimes = 0;
				bOtaSuccess = false;
				bStartOtaScaning = true;
				scanDevices(false);
				scanDevices(true);			
			} 
			else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR")) {
				progressDialog.hide();
				Toast.makeText(getApplicationContext(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
			} 
			else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START")) {
				String message = intent.getStringExtra("message");
			} 
			else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING")) {
				int percent = intent.getIntExtra("percent", 0);
				int byteRate = intent.getIntExtra("byteRate", 0);
				int elapsedTime = intent.getIntExtra("elapsedTime", 0);

				// Shows the reported percent on the horizontal progress bar and switches the
				// message to the upgrade text.
				progressDialog.setProgress(percent);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
			} 
			else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS")) {
				int percent = intent.getIntExtra("percent", 0);
				int byteRate = intent.getIntExtra("byteRate", 0);
				int elapsedTime = intent.getIntExtra("elapsedTime", 0);

				progressDialog.setProgress(percent);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
				progressDialog.hide();
			} 
			else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR")) {
				int percent = intent.getIntExtra("percent", 0);
				int byteRate = intent.getIntExtra("byteRate", 0);
				int elapsedTime = intent.getIntExtra("elapsedTime", 0);
				String errStr = intent.getStringExtra("errStr");

				progressDialog.setProgress(percent);
				// The error text, elapsed time and byte rate are combined by generateDisplayMsg
				// before the dialog is hidden.
				progressDialog.setMessage(generateDisplayMsg(errStr, elapsedTime, byteRate));
				progressDialog.hide();
			} else if (action.equals(GlobalVariable.READ_BATTERY_ACTION)) {
				// Stores the reported battery level as text, or 0 when the extra is missing.
				IBraceletplusSQLiteHelper.addRunningData(null, "temp_battery_value", String.valueOf(intent.getIntExtra("get_ble_battery", 0)));
			}
		}
	};
	
	/**
	 * Created on the main thread; the startOta flag is only logged, and every message calls
	 * startUpgrade. checkOTAcmd sends it with a 5 second delay.
	 */
	Handler startOtaHandler =new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean startOta = bundle.getBoolean("startOta");
			Log.i(TAG, "startOtaHandler result:" + startOta);
			startUpgrade();
			return true;
		}
	});
	
	/**
	 * Runs on the main thread with the server text from firmwareUpgradeRunnable. It reads
	 * updateInfo.versionCode, fwUrl and updateTips, then re-sends them as
	 * ACTION_NOTIFY_SERVER_FIRMWARE_VERSION for mUpdateReceiver to handle. Any parse or cast
	 * failure is only printed and no broadcast is sent, and the message always counts as handled.
	 */
	Handler firmwareUpgradeHandler =new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String result = bundle.getString("result");
			String deviceFwVer = bundle.getString("deviceFwVer");
			Log.i(TAG, "upgrade result:" + result);
			try {
				try {
					JSONObject jsonObjectResult = new JSONObject(result);
					JSONObject jsonObjectUpdateInfo = jsonObjectResult.getJSONObject("updateInfo");
					String versionCode = (String) jsonObjectUpdateInfo.get("versionCode");
					String fwUrl =(String) jsonObjectUpdateInfo.get("fwUrl");
					JSONObject jsonObjectUpdateTips = jsonObjectUpdateInfo.getJSONObject("updateTips");
					String defaultTips = (String) jsonObjectUpdateTips.get("default");
					
					String appLang = getResources().getString(R.string.app_lang);

					String updateTips = null;
					// The tips follow the app language key from app_lang; isNull is true both when
					// that key is absent and when it holds null, and in either case the default
					// text is used.
					if(!jsonObjectUpdateTips.isNull(appLang))
					{
						updateTips = (String) jsonObjectUpdateTips.get(appLang);
					}
					else
					{
						updateTips = defaultTips;
					}

					// Always 0 here, so broadcasts sent from this handler pass the receiver's
					// errorCode check.
					int errorCode = 0;

					Log.w(TAG, "ble auth result : " + errorCode);
					Intent intent = new Intent("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
					intent.putExtra("errorCode", errorCode);
					intent.putExtra("firmwareVer", versionCode);
					intent.putExtra("updateTips", updateTips);
					intent.putExtra("url", fwUrl);
					intent.putExtra("deviceFwVer", deviceFwVer);
					sendBroadcast(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				} 
				return true;
			} catch (Throwable e) {
				throw e;
			}
		}
	});

	/**
	 * On notify ble state.
	 * 
	 * @param state
	 *            the state
	 */	
	public void onNotifyBleState(int state)
	{
		
	}

	/**
	 * Connects to the stored device address using the base context; called from the delayed scan
	 * match and from the updateiii broadcast.
	 */
	public void startOtaService()
	{
		Log.w(TAG, "startOtaService");
		bleService.getBleManager().connect(getBaseContext(), deviceAddress);
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.return_back:
			finish();
			break;

		// Shows the loading dialog and asks the band for its info; bCheckFw is set so the version
		// broadcast that follows is handled once.
		case R.id.but_sle_firmware: // Button 0
			Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "temp_battery_value", String.valueOf(0)));
			//显示圈圈
			showDialog(getString(R.string.action_upgrade_firmware_reading_device_info));
			readDeviceInfo();
			bCheckFw = true;
			break;
			
		case R.id.but_upgrade_firmware: // Button 2
			// Starts the upgrade with whatever file and filedata currently hold.
			startUpgrade();
			break;

		default:
			break;
		}
	}

	@Override
	public  void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult( requestCode, resultCode, data);
		// Result code 11 compares the first bundled "fw" asset name, minus its extension, with the
		// stored "fw" string as text. "V106.bin" against "V105" gives a positive compareTo, so the
		// button offers the update; equal or lower disables it. Because the comparison is by
		// character, "V99" counts as newer than "V100".
		if (resultCode == 11) {
			String message = share.getString("fw", "");

			tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + message);

			String[] file_name_now;

			try {
				file_name_now = getResources().getAssets().list("fw");
			} catch (IOException e) {
				return;
			}

			if (file_name_now != null) {
				filename = file_name_now[0];

				String filenamenow = filename.substring(0, filename.lastIndexOf("."));
				if (filenamenow.compareTo(message) > 0) {
					otabut = 1;
					but_sle_firmware.setText(getResources().getString(R.string.butt_update));
				} else {
					but_sle_firmware.setText(getResources().getString(R.string.no_update_firmware));
					but_sle_firmware.setEnabled(false);
				}
				// The available version label cuts the asset name at its first dot.
				tv_usable_fw.setText(getResources().getString(R.string.new_firmware_version) + "\n" + file_name_now[0]
						.substring(0, file_name_now[0].indexOf(".")));
			} else {
				tv_usable_fw.setText(getResources().getString(R.string.no_update_firmware));
			}
		}
	}
	/**
	 * Disconnects first, then downloads into the firmware folder on external storage under a fixed
	 * file name. When createSDCardDir returns a zero-length path, no download starts and no
	 * progress dialog is created.
	 */
	private void downloadServerFwFile(String fwUrl) {
		disconnect(true);
		String dirName1 = SysUtils.createSDCardDir("/smartwristband3/firmware");
		if (dirName1.length() != 0) {
			String filePath = dirName1 + "/" + "OTA_XXX_XXX_VFFF.bin";

			DownloadFile downFile = new DownloadFile(this, fwUrl, filePath);
			downFile.execute();

			// Horizontal style, so the percent values from the upgrade broadcasts show as a bar;
			// it cannot be dismissed by touching outside.
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(R.string.upgrade_new_firmware_version);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}
	

	/**
	 * Joins the message, seconds and byte rate on separate lines; ("Error", 12, 340) gives
	 * "Error", "12 s" and "340 Bps" on three lines.
	 */
	private static String generateDisplayMsg(String firwmareUpdateMsg, int elapsedTime, int byteRate) {
		StringBuilder builder = new StringBuilder();

		builder.append(firwmareUpdateMsg);
		builder.append("\n");
		builder.append(elapsedTime);
		builder.append(" s\n");
		builder.append(byteRate);
		builder.append(" Bps");

		return builder.toString();
	}
	
	/**
	 * firmware升级请求
	 */
	private String firmwareUpgrade(String fw) {
		String response = "";
		try {
			String productCode = "";
			if(fw.length() == 12)
				productCode = fw.substring(4, 8);
			else
				productCode = "";
			String url = getString(R.string.fw_upgrade_xml);
			url = String.format(url, productCode);
			HttpPost request = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
			request.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			response = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * 获取固件更新信息 升级线程
	 */
	class firmwareUpgradeRunnable implements Runnable {
		String fw;
		
		firmwareUpgradeRunnable(String fw) {
			this.fw=fw;
		}

		@Override
		public void run() {
			String response = firmwareUpgrade(fw);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", response);
			bundle.putString("deviceFwVer", fw);
			msg.setData(bundle);
			firmwareUpgradeHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Works on the caller's thread and starts no thread: status gets the value from
	 * accessServerersionStatus, and the result arrives later through OnServerCallback.
	 * operatingDialog must already exist, as it does on both the button and startUpdate paths.
	 */
	public void startGetFirmwareUpgradeInfoThread(String fwVersion) {
		Log.i(TAG, "startGetFirmwareUpgradeInfoThread " + fwVersion);
		status = updates.accessServerersionStatus(fwVersion);
		Log.i(TAG, "accessServerersionStatus " + status);
		operatingDialog.setTips(getString(R.string.device_fw_check));
	}

	/**
	 * Creates the time stamp.
	 * 
	 * @return the string
	 */
	public String createTimeStamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return sdf.format(new Date());
	}
	
	
	/**
	 * Reads the user description of the OTA command characteristic to find out
	 * whether the device is in OTA mode.
	 */
	private void checkOTAcmd(BluetoothGattService mBleOTAService) {
		
		final BluetoothGattCharacteristic cmd = mBleOTAService
				.getCharacteristic(UUID_OTA_CMD);
		if (cmd != null) {
			OTAmode = 1;
			bleService.getBleManager().readDescriptor(cmd.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION),

					new CallBack() {
						@Override
						public void callBack(BluetoothGattDescriptor userDescription, int ret) {
							if (ret == 0) {
								byte[] userDesValue = userDescription.getValue();

								if (Arrays.equals(userDesValue, (OTA_CMD))) {
									isOTA = true;
									showOTAuUID();									
									invalidateOptionsMenu();
									bleService.getBleManager().indicateCharacteristic(cmd);
									Log.e(TAG, "Device is OTA");
									Message msg = new Message();
									Bundle bundle = new Bundle();
									bundle.putBoolean("startOta", true);
									msg.setData(bundle);
									startOtaHandler.sendMessageDelayed(msg, 5000);
								} else {
									check3byteUUID();
								}
							} else {
								checkOTAcmd(mBleOTAService);
							}
						}
					});
		} else {
			check3byteUUID();
		}
	}

	/**
	 * When OTAstatus is STATUS_1 or STATUS_2 and both files are selected, it rechecks the image
	 * and writes the customer version request to the command characteristic, advancing progress by
	 * one. When neither file is selected, it only sets flagForDisconnectATime so the next
	 * startUpgrade takes the reCheck path.
	 */
	public void autoUpdate() {
		
		if ((Arrays.equals(OTAstatus, STATUS_1)
				|| Arrays.equals(OTAstatus, STATUS_2))
				&& file1HasBeenSelected && file2HasBeenSelected) {
			Log.w(TAG, "autoUpdate");
			checkFile(file, filedata);
			cmdChar = bleService.getBleManager().getSupportedGattService(UUID_OTA).getCharacteristic(UUID_OTA_CMD);
			cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			cmdChar.setValue(Utils.Request_Customer_Version());			
			if (bleService.getBleManager().writeCharacteristic(cmdChar)) {
				Log.i(TAG, "Write first command: successful");}
			else
				{Log.i(TAG, "Write first command: failed");
	
			}
			progressDialog.setProgress(progressDialog.getProgress() + 1);
			currentAddress = new byte[3];
		} else if ((Arrays.equals(OTAstatus, STATUS_1)
				|| Arrays.equals(OTAstatus, STATUS_2)) && !file1HasBeenSelected
				&& !file2HasBeenSelected) {
			Log.i(TAG, "Program will resend 0x0900 first");
			flagForDisconnectATime = true;
		}

		// In OTA mode 1, before the first disconnect, the update-start request is sent after a 2
		// second countdown with 1 second ticks; sentDisconnectReqOnFLOW1 records that it was
		// scheduled.
		if (OTAmode == 1 && !firstDisconnectOnFLOW1) {
			
			/* Send the update start request after a 2 second countdown */
        	sentDisconnectReqOnFLOW1 = true;
        	CountDownTimer mCountDownTimer = new CountDownTimer(2000, 1000){

    			@Override
    			public void onFinish() {
    				// new Handler() binds to the looper of the thread running onFinish, which is
    				// the thread that created the timer.
    				new Handler().post(sendDisconnectReqOnFLOW1Thread);
    			}

    			@Override
    			public void onTick(long millisUntilFinished) {
    			}
    			
    		};
    		mCountDownTimer.start();
    	}	
	}

	/**
	 * checkFile runs first with the previous isOTA value, and isOTA is then set to true, so the
	 * OTA command branch below is the one that runs. Nothing happens unless both file and filedata
	 * are set.
	 */
	private void startUpgrade() {

		Log.w(TAG, "startUpgrade");
		checkFile(file, filedata);
		isOTA = true;
		if (file != null && filedata != null)
		{
			if (isOTA == false){
				Log.i(TAG, "Device is 3bytes or 7bytes");
				Uuid uuid = new UuidManager(this).get();
	
			BluetoothGattService service = bleService.getBleManager()
					.getSupportedGattService(
							uuid.getUUID_UPDATE_CODE_SERVICE());
			writeCodeChar = service
					.getCharacteristic(uuid
							.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
	
			// The 3-byte formats send a fixed start request; the 7-byte formats pass the image's
			// first byte, bytes 1 and 2 as the line count, and byte 3.
			if (CodeType.equals(OS_COMMAND_FORMAT_3BYTES)
					|| CodeType.equals(AP_COMMAND_FORMAT_3BYTES)) {
				writeCodeChar.setValue(Utils
						.Update_Code_Start_Request_Command_3Bytes());
			} else if (CodeType.equals(OS_COMMAND_FORMAT_7BYTES)				
					|| CodeType.equals(AP_COMMAND_FORMAT_7BYTES)) {
				
				byte[] totalLine = { filedata[1], filedata[2] };
				writeCodeChar
						.setValue(Utils
								.Update_Code_Start_Request_Command_7Bytes(
										filedata[0], totalLine,
										filedata[3]));
			}
			writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			BluetoothGattCharacteristic respCharacteristic = service
					.getCharacteristic(uuid
							.getUUID_RESP_INDICATION_CHARACTERISTIC());
			// enable the response characteristic, then write the start request
			bleService.getBleManager().notifyCharacteristic(
					respCharacteristic, true, new CallBack() {
						@Override
						public void callBack(BluetoothGattDescriptor descriptor, int type) {
							bleService
									.getBleManager()
									.writeCharacteristic(
											writeCodeChar);
						}
					});
			} else {
				Log.i(TAG, "Device is OTA");
				BluetoothGattService otaService = bleService.getBleManager().getSupportedGattService(UUID_OTA);
	            StringBuilder stringBuilder = new StringBuilder(cmdChar.getValue().length);
		
				if (cmdChar != null) {
					cmdChar = otaService.getCharacteristic(UUID_OTA_CMD);
		            cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		            cmdChar.setValue(Utils.Request_Customer_Version());
		            for(byte byteChar : cmdChar.getValue())
	                    stringBuilder.append(String.format("%02X ", byteChar));	
				}
				Log.i(TAG, "cmdChar: " + stringBuilder.toString());
				// && binds tighter than ||, so reCheck runs when (OTAmode is 2 and OTAstatus is
				// STATUS_0) or the flag is set. Otherwise the write runs when OTAmode is not 2 or
				// the status is STATUS_0; with OTAmode 1 and no flag it writes.
				if (OTAmode == 2 && Arrays.equals(OTAstatus, STATUS_0)||flagForDisconnectATime) {
					reCheck();
					flagForDisconnectATime = false;
				} else if (OTAmode != 2 || Arrays.equals(OTAstatus, STATUS_0)) {
					boolean result = bleService.getBleManager().writeCharacteristic(cmdChar);
					Log.e(TAG, "write characteristic : " + result);
					progressDialog.setProgress(progressDialog.getProgress()+1);
					currentAddress = new byte[3];
	            } 
				// After that branch the command is written again and progress advanced again, in
				// every case.
				Log.i(TAG, "Device is OTA");
				boolean result = bleService.getBleManager().writeCharacteristic(cmdChar);
				Log.e(TAG, "write characteristic : " + result);
				progressDialog.setProgress(progressDialog.getProgress()+1);
				currentAddress = new byte[3];
			}
		}
	}

	

	/**
	 * Posts an empty runnable to the UI thread, so nothing on screen changes.
	 */
	private void showOTAuUID() 
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
			}
		});

	}

	/**
	 * Looks for the update code service and checks its response and write-request characteristics,
	 * returning quietly at the first one missing or with the wrong properties. It takes no further
	 * action after the checks.
	 */
	private void check3byteUUID() {
		Log.w(TAG, "check3byteUUID");
		Uuid uuid = new UuidManager(this).get();
		
		BluetoothGattService service = null;
		for (int i = 0; i < bleService.getBleManager().getSupportedGattServices().size(); i++) {
			if (bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(uuid.getUUID_UPDATE_CODE_SERVICE())) {
				service = bleService.getBleManager().getSupportedGattServices().get(i);
				break;
			}
		}

		if (service == null) {
			return;
		}

		BluetoothGattCharacteristic respCharacteristic = null;
		for (int i = 0; i < service.getCharacteristics().size(); i++) {
			if (service.getCharacteristics().get(i).getUuid().equals(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC())) {
				respCharacteristic = service.getCharacteristics().get(i);
				break;
			}
		}

		if (respCharacteristic == null) {
			return;
		}

		// Properties must match exactly: a response characteristic with NOTIFY and READ has 0x12,
		// not 0x10, and is rejected.
		if (respCharacteristic.getProperties() != BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
			return;
		}

		BluetoothGattCharacteristic writeCodeRequestCharacteristic = null;
		for (int i = 0; i < service.getCharacteristics().size(); i++) {
			if (service.getCharacteristics().get(i).getUuid().equals(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC())) {
				writeCodeRequestCharacteristic = service.getCharacteristics().get(i);
				break;
			}
		}

		if (writeCodeRequestCharacteristic == null) {
			return;
		}

		// The write-request characteristic must have exactly WRITE plus WRITE_NO_RESPONSE (0x08 +
		// 0x04 = 0x0C) and nothing else.
		if (writeCodeRequestCharacteristic.getProperties() != (BluetoothGattCharacteristic.PROPERTY_WRITE + BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
			return;
		}
	}	

	private void checkFile(File file, byte[] filedata)
	{
		Log.w(TAG, "checkFile");
		if (filedata != null && filedata.length > 0)
		{
			progressDialog.setProgress(0);
			// The file name is lowercased and split on underscores, and its first part picks the
			// image layout.
			String[] binName = file.getName().toLowerCase().split("_");

			if (isOTA == false) 
			{
				if (binName[0].toLowerCase().equals(OS_HEAD)
						|| binName[0].toLowerCase().equals(AP_HEAD)) 
				{
					// 1~2 binary size
					Integer.parseInt(String.format("%02x", filedata[1]) + String.format("%02x", filedata[2]), 16);

					// The first byte becomes an 8-digit binary string: 0x05 gives "101", padded to
					// "00000101", the app 7-byte format when the name starts with "app". For a
					// negative byte, "%02x" on a Byte gives two digits such as "ff", which leads
					// to "11111111" and matches no format.
					String str = Integer.toBinaryString(Integer.parseInt(String.format("%02x", filedata[0]), 16));
					int len = str.length();
					int j = 8 - len;

					if (j > 0) 
					{
						for (int t = 0; t < j; t++) 
						{
							str = "0" + str;
						}
					}
					if (binName[0].equals(OS_HEAD))
                    {
                        if (str.equals(OS_COMMAND_FORMAT_3BYTES))
                        {
                            CodeType = OS_COMMAND_FORMAT_3BYTES;
                        }
                        else if (str.equals(OS_COMMAND_FORMAT_7BYTES))
                        {
                            CodeType = OS_COMMAND_FORMAT_7BYTES;
                        }
                    }
					else if (binName[0].equals(AP_HEAD))
					{
						if (str.equals(AP_COMMAND_FORMAT_3BYTES))
						{
							CodeType = AP_COMMAND_FORMAT_3BYTES;
						}
						else if (str.equals(AP_COMMAND_FORMAT_7BYTES))
						{
							CodeType = AP_COMMAND_FORMAT_7BYTES;
						}
					}
					
					Log.i(TAG, "code type: " + CodeType);
					file.length();
					counter_3Bytes = 1;
					counter_7Bytes = 1;
					// Resets counters, header length and the 16-byte frame buffer, and sets the
					// progress maximum to the whole file length.
					head = 4;
					updateData = new byte[16];
					progressDialog.setProgress(0);
					progressDialog.setMax(this.filedata.length);
					Log.e(TAG, "progress dialog set max: " + this.filedata.length);
				}

			} 
			else {/* heade */
				if (binName[0].toLowerCase().equals(OTA_HEAD)) {
					// Get number of used block
					blockSize = Long.parseLong(String.format("%02x", filedata[16])
							+ String.format("%02x", filedata[17])
							+ String.format("%02x", filedata[18])
							+ String.format("%02x", filedata[19]), 16);

					Log.i(TAG, "blockSize " + blockSize);

					// With blockSize 2, the HEAD_END marker is expected at offset 36 (2*8+20), and
					// block data offsets are shifted by binSize 44 (2*8+28).
					int fileCheckSumOffset = (int) blockSize * 8 + 20;
					int binSize = (int) blockSize * 8 + 28;
					int headerData = 22; // the first starting address of a
											// block
					int sumBlockSize = 0;
					if (fileCheckSumOffset > 0 && fileCheckSumOffset < filedata.length) 
					{
						byte[] check = new byte[8];
						for (int i = 0; i < 8; i++) 
						{
							check[i] = filedata[fileCheckSumOffset + i];
						}
						if (!Arrays.equals(check, HEAD_END)) {
							return;
						}
						startAddress = new ArrayList<byte[]>();
						startHead = new int[(int) blockSize];
						updateCount = new int[(int) blockSize];
						// Each 8-byte table entry, starting at offset 22, holds a 3-byte start
						// address, a 3-byte end address and 2 skipped bytes. For start 0x001000
						// and end 0x0010FF, the count is (0x10FF - 0x1000 + 1) / 16 = 16 frames.
						for (int i = 0; i < blockSize; i++) {
							
							byte[] temp = new byte[3];
							temp[0] = filedata[headerData++];
							temp[1] = filedata[headerData++];
							temp[2] = filedata[headerData++];
							startAddress.add(temp);
							updateCount[i] = (
									Integer.parseInt(String.format("%02x", filedata[headerData++]) + String.format("%02x", filedata[headerData++]) + String.format("%02x", filedata[headerData++]), 16) 
									- 
									Integer.parseInt(String.format("%02x", filedata[headerData - 6]) + String.format("%02x", filedata[headerData - 5]) + String.format("%02x", filedata[headerData - 4]), 16) 
									+ 
									1) / 16;
							
							
							// The file offset of a block is its start address plus binSize, so
							// start 0x1000 with binSize 44 gives 4140.
							startHead[i] = Integer.parseInt(String.format("%02x", filedata[headerData - 6])
									+ String.format("%02x", filedata[headerData - 5])
									+ String.format("%02x", filedata[headerData - 4]), 16) + binSize;
							Log.i(TAG, "startAddress " + Utils.byteArray2String(temp) + " startHead " + startHead[i] + " updateCount " + updateCount[i]);
							headerData += 2;
						}
						currentBlock = 0;
						updateData = new byte[16];
						for (int t : updateCount) {
							sumBlockSize += t;
						}						
						progressDialog.setProgress(0);
						// The maximum counts two steps per block, every frame, and four more: two
						// blocks of 16 and 32 frames give 4 + 48 + 4 = 56.
						progressDialog.setMax((int) (blockSize * 2) + sumBlockSize + 4);
						Log.e(TAG,"progress dialog set max: "+ sumBlockSize +(int)(blockSize*2) +"4");
						
					}


				}

			}

		}
	}

	/**
	 * Fills an array as long as the file, looping until every byte is read. A missing file has
	 * length 0, so an empty array is returned; on other I/O errors the array comes back only
	 * partly filled.
	 */
	private byte[] read(File aFile) {

		Log.i(TAG, "File size: " + aFile.length());
		byte[] aInput;
		aInput = new byte[(int) aFile.length()];
		InputStream input = null;
		int read = 0;
		int numRead = 0;
		try {
			try {
				input = new BufferedInputStream(new FileInputStream(aFile));
				while (read < aInput.length) {
					numRead = input.read(aInput, read, aInput.length - read);
					if (numRead > 0) {
						read = read + numRead;
					}
				}
				Log.i(TAG, "Num bytes read: " + read);
			} finally {
				Log.i(TAG, "Closing input stream.");
				if (input != null) {
					input.close();
				}
			}
		} catch (FileNotFoundException ex) {
			Log.i(TAG, "File not found.");
		} catch (IOException ex) {
			Log.i(TAG, ex.toString());
		}
		return aInput;
	}
	
	/**
	 * Logs the request and passes it on to the inherited scanLeDevice; false stops scanning and
	 * true starts it.
	 */
	private void scanDevices(boolean enable)
	{
		Log.w(TAG, String.format("scan device %1$s", String.valueOf(enable)));		

		scanLeDevice(enable);
	}
	/**
	 * Has an empty body, so the reCheck path in startUpgrade only clears flagForDisconnectATime.
	 */
	private void reCheck() 
	{
	}
}
