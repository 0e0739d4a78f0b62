/*
 * Drives an over-the-air firmware update for the paired wristband from a single screen. A button
 * (or the startUpdate intent extra) asks the device for its firmware version; the version arrives
 * by broadcast, and a background thread posts it to an update server. The reply returns through
 * firmwareUpgradeHandler as another broadcast, which compares versions and offers to download the
 * image. A finished download disconnects the wristband, binds the BleScanCallback service and
 * scans for the same address, then opens OtaAmiccomupdatorStartActivity, whose progress broadcasts
 * drive the static progressDialog. Many fields are static so the follow-on activities can read the
 * chosen device, connection mode and image path.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amiccomupdator.Ble.BleDevicesScanner;
import com.amiccomupdator.Ble.BleScanCallback;
import com.amiccomupdator.Ble.BleUtils;
import com.amiccomupdator.Log.AmiccomLogWriter;
import com.amiccomupdator.MainActivity;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.DownloadFile;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband3.widget.LoadingDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaAmiccomupdatorActivity extends BleFragmentActivity implements View.OnClickListener {
	protected static final String TAG = "OtaAmiccomupdatorActivity";
	/**
	 * The scan interval passed to BleDevicesScanner.setScanPeriod once the scan service is bound.
	 */
	public static final long scanTime = 14000;
	private static final long SCAN_PERIOD = 500;
	
	/**
	 * Values for CONNECTION_MODE. The scan listener sets it to NORMAL_CONNECTION_MODE only for an
	 * unbonded device; any other bond state leaves it UNKNOWN_CONNECTION_MODE.
	 */
	public static final int UNKNOWN_CONNECTION_MODE = -1;
	public static final int NORMAL_CONNECTION_MODE = 0;
	public static final int PAIRED_CONNECTION_MODE = 1;
	public static final int PAIRED_HID_CONNECTION_MODE = 2;
	
	public static AmiccomLogWriter Log = new AmiccomLogWriter();
	/**
	 * Static, and created only in downloadServerFwFile. The download and upgrade branches of the
	 * receiver dereference it, so they rely on a download having been started first.
	 */
	private static ProgressDialog progressDialog;
	
	public static BleDevicesScanner scanner;
	public static BleScanCallback bleScanCallback;
	public static boolean isPaired;
	/**
	 * Shared with the follow-on update activities: set by the scan listener to the rediscovered
	 * wristband before OtaAmiccomupdatorStartActivity is started.
	 */
	public static BluetoothDevice bleDevice;
	public static boolean pairedHIDModeConnected;
	public static int CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;
	public static int enterOnce;
	public static boolean logClosed;
	public static int disOnce = 1;
	public static boolean intoUpdate = false;
	/**
	 * Local path of the downloaded image, published statically once downloadServerFwFile has built
	 * it. It stays empty if the directory could not be created.
	 */
	public static String ota_doc_url = "";
	
	/**
	 * Devices matching deviceAddress that were seen while rescanning. Duplicates are skipped with
	 * contains() before adding.
	 */
	private static List<BluetoothDevice> reconnectedDeviceList = new ArrayList<BluetoothDevice>();
	public static SharedPreferences.Editor editor;
	public static SharedPreferences sharedPref;
	
	private TextView tv_msg, tv_fw, tv_hw, tv_usable_fw;
	private LoadingDialog operatingDialog;
	private Button but_sle_firmware, but_upgrade_firmware;
	private LinearLayout re_return;
	private BluetoothAdapter bluetoothAdapter;
	private String deviceName;
	private String deviceAddress;
	private ProgressBar mProgressBar;
	private boolean startUpdate = false;
	private String startUpdateFwUrl;
	private String serverFwUrl;
	/**
	 * Set when a version read is requested and cleared on the first GET_DEVICEVERSION reply, so a
	 * repeated reply does not start a second server query.
	 */
	private boolean bCheckFw = false;
	private SharedPreferences share = null;
	protected int phoneBattery;
	private ServiceConnection scanCallbackServiceConnection;

	protected String fwVer;
	protected String newFwVer;
	
	/**
	 * Every action listed in init() lands here on the main thread. The branches together form the
	 * check, download and flash sequence.
	 */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband3.SCANDEVICEDATA_BROADCAST")) {
				
			} else if (action.equals("smartwristband3.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT")) {
			} else if (action.equals("smartwristband3.service.ota.updateiii")) {

			} else if (action.equals("smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION")) {
				// A version reply is ignored unless a read was requested from this screen, which
				// is what created operatingDialog.
				if(operatingDialog == null) return;
				operatingDialog.hide();
				operatingDialog.dismiss();
				if(!bCheckFw) return;
				bCheckFw = false;
				fwVer = intent.getStringExtra("fwVer");
				// The reply must hold at least eight characters after decoding, because
				// substring(8) keeps only the part after an eight-character prefix for display.
				fwVer = fwVer.trim();
				fwVer = SysUtils.hexStr2Str(fwVer);
				String fwVer2 = fwVer.substring(8);
				tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + fwVer2);
				// Without network the device version is still shown, but no server query is made.
				if(!SysUtils.isNetworkAvailable(OtaAmiccomupdatorActivity.this)) {
					new AlertDialog.Builder(OtaAmiccomupdatorActivity.this)            
					.setMessage(R.string.app_network_error_not_available)
					.setPositiveButton(R.string.action_ok, null)
					.show();
					return;
				}
				if(fwVer.length() == 12) {
					String verB = fwVer.substring(4, 8);
				}
				// Hands the decoded version to a background thread, because the HTTP request must
				// not run on the main thread.
				startGetFirmwareUpgradeInfoThread(fwVer);
			} else if (action.equals("smartwristband3.BLESTATECHANGED_BROADCAST")) {
				int bleState = intent.getIntExtra("state", 0);
			} else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION")) {
				// Sent by firmwareUpgradeHandler. The url extra is not read here; the URL comes
				// from serverFwUrl, which the handler sets before broadcasting.
				int errorCode = intent.getIntExtra("errorCode", 0);
				String firmwareVer = intent.getStringExtra("firmwareVer");
				String updateTips = intent.getStringExtra("updateTips");
				// Versions are compared as the decimal char codes of the characters after the 8-char prefix
				char[] chars = firmwareVer.toCharArray();
				String serverVer = "";
				for(int i = 8; i < chars.length; i++) {
					serverVer += String.valueOf((int)chars[i]);
				}
				final String url = serverFwUrl;
				chars = fwVer.toCharArray();
				String deviceFwVer = "";
				for(int i = 8; i < chars.length; i++) {
					deviceFwVer += String.valueOf((int)chars[i]);
				}
				int iServerVer, iDeviceFwver;
				try {  
					// Long suffixes give char-code strings beyond int range, for example five
					// characters giving ten or more digits. Integer.valueOf then throws, and the
					// version is treated as 0.
					iServerVer = Integer.valueOf(serverVer);   
				} catch (NumberFormatException e) {  
					iServerVer = 0;
					e.printStackTrace();  
				} 
				try {  
					iDeviceFwver = Integer.valueOf(deviceFwVer);  
				} catch (NumberFormatException e) {  
					iDeviceFwver = 0;
					e.printStackTrace();  
				}
				// The floor version: 'V' is 86 and '0' is 48, so "V000" becomes "86484848", and
				// iFirstVer is 86484848.
				String firstVer = "V000";
				chars = firstVer.toCharArray();
				firstVer = "";
				for(int i = 0; i < chars.length; i++) {
					firstVer += String.valueOf((int)chars[i]);
				}
				int iFirstVer = 0;
				try {  
					iFirstVer = Integer.valueOf(firstVer);   
				} catch (NumberFormatException e) {  
					iFirstVer = 0;
					e.printStackTrace();  
				} 
				// An upgrade is offered only if the server is strictly newer and the device is at
				// or above the floor. A device whose suffix failed to parse (0) never gets the
				// offer. Example: device "V101" gives 86484948, server "V102" gives 86484950, so
				// the offer is shown.
				if(errorCode == 0 && url != null && (iServerVer > iDeviceFwver) && (iDeviceFwver >= iFirstVer)) {
					// Keeps the server version without its eight-character prefix, the same form
					// shown for the device version.
					newFwVer = firmwareVer.substring(8);
					new AlertDialog.Builder(OtaAmiccomupdatorActivity.this)
					.setTitle(R.string.app_info)            
					.setMessage(updateTips)
					.setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							downloadServerFwFile(url);
						}
					})
					.setNegativeButton(R.string.action_cancel, null)
					.show();
				} else {
					String curFwVer = fwVer.substring(8);
					new AlertDialog.Builder(OtaAmiccomupdatorActivity.this)
					.setTitle(R.string.app_info)            
					.setMessage(String.format(getResources().getString(
							R.string.cur_firmware_version_is_newest), curFwVer))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					})
					.show();
				}
			} else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS")) {
				// Reuses the dialog created by downloadServerFwFile and turns it from a download
				// indicator into the flashing progress dialog.
				progressDialog.setTitle(R.string.upgrade_new_firmware_version);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_success));
				progressDialog.setProgress(100);
				progressDialog.setCanceledOnTouchOutside(false);
				
				// The wristband has to be dropped and found again by scanning before the update
				// activity takes over. initializeScanner needs the adapter fetched just before it.
				disconnect(true);
				bluetoothAdapter = BleUtils.getBluetoothAdapter(getBaseContext());
				initializeScanner();
			} else if (action.equals("smartwristband3.ACTION_NOTIFY_UPdateOTAEND")) {
				new AlertDialog.Builder(OtaAmiccomupdatorActivity.this)
				.setTitle(R.string.app_info)            
				.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success))
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						OtaAmiccomupdatorActivity.this.finish();
					}
				})
				.show();
				// After a finished flash the old link is closed and the stored address is
				// reconnected, while the dialog's OK button finishes this activity.
				disconnect(false);
				reconnectBleDevice(deviceAddress, false);
			} else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR")) {
				progressDialog.hide();
				Toast.makeText(getApplicationContext(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
			} else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START")) {
				String message = intent.getStringExtra("message");
			} else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING")) {
				int percent = intent.getIntExtra("percent", 0);
				int byteRate = intent.getIntExtra("byteRate", 0);
				int elapsedTime = intent.getIntExtra("elapsedTime", 0);
				progressDialog.setProgress(percent);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
			} else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS")) {
				int percent = intent.getIntExtra("percent", 0);
				int byteRate = intent.getIntExtra("byteRate", 0);
				int elapsedTime = intent.getIntExtra("elapsedTime", 0);
				progressDialog.setProgress(percent);
				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
				progressDialog.hide();
			} else if (action.equals("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR")) {
			} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)){
				int level=intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);
				int scale=intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);
				// Integer percentage of the phone battery, for example level 45 of scale 100 gives
				// 45, and level 9 of scale 10 gives 90.
				phoneBattery = level*100/scale;
			}
		}
	};
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may show Toasts. It receives the raw server reply from firmwareUpgradeRunnable.
	 */
	Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				Bundle data = msg.getData();
				String result = data.getString("result");
				String deviceFwVer = data.getString("deviceFwVer");
				OtaAmiccomupdatorActivity.Log.i(TAG, "upgrade result:" + result);
				// An empty result (any failure in firmwareUpgrade) or a reply missing updateInfo,
				// versionCode, fwUrl or updateTips.default throws here, and the user sees the
				// no-update Toast instead.
				JSONObject jsonObject = new JSONObject(result);
				JSONObject updateInfo = jsonObject.getJSONObject("updateInfo");
				String versionCode = (String) updateInfo.get("versionCode");
				String fwUrl = (String) updateInfo.get("fwUrl");
				JSONObject updateTipsObj = updateInfo.getJSONObject("updateTips");
				String _default = (String) updateTipsObj.get("default");
				String lang = getResources().getString(R.string.app_lang);
				String updateTips;
				// Uses the tip keyed by the app's language resource, falling back to the default
				// tip when that key is absent or null.
				if(updateTipsObj.isNull(lang)) {
					updateTips = _default;
				} else { 
					updateTips = (String) updateTipsObj.get(lang);
				}
				// Always 0 here, so the receiver's errorCode test passes whenever the JSON parsed.
				int errorCode = 0;
				OtaAmiccomupdatorActivity.Log.i(TAG, "ble auth result : " + errorCode);
				// Must be stored before the broadcast, because the receiver reads serverFwUrl
				// rather than the url extra.
				serverFwUrl = fwUrl;
				Intent it = new Intent("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
				it.putExtra("errorCode", errorCode);
				it.putExtra("firmwareVer", versionCode);
				it.putExtra("updateTips", updateTips);
				it.putExtra("url", fwUrl);
				it.putExtra("deviceFwVer", deviceFwVer);
				sendBroadcast(it);
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.no_update_firmware, Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.no_update_firmware, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	});
	
	private boolean enteredUpdate = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.ota);

		// Activity-private preferences. The editor is static so that initialSomeImportantVariable
		// can reset the update flags from onDestroy.
		sharedPref = getPreferences(Context.MODE_PRIVATE);
		editor = sharedPref.edit();

		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "smartwristband3.db", null, 1);

		init();
		
		Intent intent = getIntent();
		startUpdate = intent.getBooleanExtra("startUpdate", false);
		newFwVer = intent.getStringExtra("newFwVer");
		startUpdateFwUrl = intent.getStringExtra("fwUrl");
		// Entered from elsewhere with a known image URL: the version check is skipped and the
		// download starts at once. bCheckFw is still set, so a later version reply is handled
		// normally.
		if(startUpdate) {
			operatingDialog = new LoadingDialog(this);
			operatingDialog.setTips(getResources().getString(
					R.string.action_upgrade_firmware_reading_device_info));
			operatingDialog.setCanceledOnTouchOutside(false);
			operatingDialog.show();
			bCheckFw = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					downloadServerFwFile(startUpdateFwUrl);
				} 
			});
		}
	}
	
	private void init() {
		// The stored wristband's name and address are what the rescan matches and what is passed
		// on to the update activity.
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		deviceName = bleDeviceItem.getBleDeviceName();
		deviceAddress = bleDeviceItem.getBleDeviceAddress();
		
		share = super.getSharedPreferences("walknote", MODE_PRIVATE);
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
		String fw = share.getString("fw", "");
		tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n");
		tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n");
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("smartwristband3.BLESTATECHANGED_BROADCAST");
		intentFilter.addAction("smartwristband3.service.ota.updateiii");
		intentFilter.addAction("smartwristband3.SCANDEVICEDATA_BROADCAST");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction("smartwristband3.ACTION_NOTIFY_UPdateOTAEND");
		// Registered here and unregistered in onDestroy, so init() must run only once per
		// instance.
		registerReceiver(mUpdateReceiver, intentFilter);
	}

	/**
	 * The wristband is disconnected first. If the firmware directory cannot be created, nothing is
	 * downloaded and no dialog appears.
	 */
	private void downloadServerFwFile(String url) {
		disconnect(true);
		String path = SysUtils.createSDCardDir("/smartwristband3/firmware");
		if(path.length() == 0) return;
		// Every download goes to the same fixed file name, so a new download reuses that path.
		path += "/OTA_XXX_XXX_VFFF.bin";
		ota_doc_url = path;
		new DownloadFile(OtaAmiccomupdatorActivity.this, url, path).execute();
		
		// Shown only after the download is started. The download-success and download-error
		// broadcasts update this dialog.
		progressDialog = new ProgressDialog(OtaAmiccomupdatorActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(R.string.upgrade_new_firmware_version);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_proceeding));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	
	private void startGetFirmwareUpgradeInfoThread(final String fwVer) {
		Thread threadGetFwUpgradeInfo = new Thread(new firmwareUpgradeRunnable(fwVer));
		threadGetFwUpgradeInfo.start();
	}
	
	/**
	 * Runs on its own thread. It passes both the server reply and the device version to the
	 * handler, because the handler rebroadcasts the version.
	 */
	class firmwareUpgradeRunnable implements Runnable {
		String fw;
		firmwareUpgradeRunnable(String fw) {
			this.fw = fw;
		}
		public void run() {
			String result = firmwareUpgrade(fw);
			Message message = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			data.putString("deviceFwVer", fw);
			message.setData(data);
			firmwareUpgradeHandler.sendMessage(message);
		}
	}

	/**
	 * Returns the response body, or an empty string if anything fails. Example: a 12-character
	 * version sends characters 4 to 7 as versionCode; any other length sends an empty code into
	 * the fw_upgrade_xml URL.
	 */
	private String firmwareUpgrade(String fw) {
		String result = "";
		try {
			String versionCode = "";
			if(fw.length() == 12) {
				versionCode = fw.substring(4, 8);  
			}
			String url = String.format(getString(R.string.fw_upgrade_xml), versionCode);
			HttpPost post = new HttpPost(url);
			List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
			parameterList.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameterList);
			post.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(post);
			HttpEntity httpEntity = httpResponse.getEntity();
			result = EntityUtils.toString(httpEntity, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Scanning starts only once the BleScanCallback service is bound, because the scanner needs
	 * the service object as its callback.
	 */
	private void initializeScanner() {
		Intent gattServiceIntent = new Intent(this, BleScanCallback.class);
		scanCallbackServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder service) {
				    OtaAmiccomupdatorActivity.Log.i(TAG, "onServiceConnected");
					bleScanCallback = ((BleScanCallback.LocalBinder) service).getService();
					BleScanCallback.BleServiceListener serviceListener = new BleScanCallback.BleServiceListener() {
						@Override
						public void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String key) {
							OtaAmiccomupdatorActivity.Log.i(TAG, "device.getAddress()= " + device.getAddress());
							// Matches the stored address without regard to case. Any other device
							// found in the scan is only logged.
							if (device.getAddress().equalsIgnoreCase(deviceAddress)) {
								if (!reconnectedDeviceList.contains(device)) {
									reconnectedDeviceList.add(device);
								}
								
								enteredUpdate = true;
								
								bleDevice = device;
								MainActivity.Log.i(TAG, "A device has been choice, name: " + device.getName()
										+ ", address: " + device.getAddress());
								isPaired = false;
								// Reset on every match. Only an unbonded device is marked
								// NORMAL_CONNECTION_MODE; any other bond state leaves it unknown.
								CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;
								int bondState = device.getBondState();
								if (bondState == BluetoothDevice.BOND_NONE)
									CONNECTION_MODE = NORMAL_CONNECTION_MODE;
								
								// enterOnce and the device statics are set before the next
								// activity is started, so that activity can read them.
								enterOnce = 0;
								Intent intent = new Intent(OtaAmiccomupdatorActivity.this,
										OtaAmiccomupdatorStartActivity.class);
								intent.putExtra("DEVICE_NAME", deviceName);
								intent.putExtra("DEVICE_ADDRESS", deviceAddress);
								startActivity(intent);
								// Stops further scan callbacks and closes the download dialog once
								// the target is found.
								scanner.stop();
								progressDialog.dismiss();
							}
						}
					};
					bleScanCallback.setServiceListener(serviceListener);
					scanner = new BleDevicesScanner(bluetoothAdapter, bleScanCallback);
					scanner.setScanPeriod(SCAN_PERIOD);
					scanner.start();
			}
	
			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				bleScanCallback = null;
			}
		};
		bindService(gattServiceIntent, scanCallbackServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_back:
			this.finish();
			return;
		case R.id.but_sle_firmware:
			{
				operatingDialog = new LoadingDialog(this);
				operatingDialog.setTips(getResources().getString(R.string.action_upgrade_firmware_reading_device_info));
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
				// bCheckFw is set after the read request is issued, and the version reply is
				// expected later as a GET_DEVICEVERSION broadcast.
				readDeviceInfo();
				bCheckFw = true;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Empties the shared list and replaces it with a fresh one.
	 */
	public static void clearReconnDeviceList() {
		reconnectedDeviceList.clear();
		reconnectedDeviceList = null;
		reconnectedDeviceList = new ArrayList<BluetoothDevice>();
	}
	
	/**
	 * Unlike the scan listener, this uses equals, so the address case must match. It scans the
	 * whole list even after a hit.
	 */
	public static boolean matchConnectedDeviceInNewList(String deviceAddress) {
		boolean addrMatching = false;
		int i = 0;
		for (i = 0; i < reconnectedDeviceList.size(); i++) {
			if (reconnectedDeviceList.get(i).getAddress().equals(deviceAddress)) {
				addrMatching = true;
			}
		}
		return addrMatching;
	}
	
	/**
	 * Joins the addresses with commas and trims the trailing one, for example two devices give
	 * "A,B". An empty list returns "".
	 */
	public static String getScannedDeviceListString() {
		BluetoothDevice dev;
		String devices = "";
		for (int i = 0; i < reconnectedDeviceList.size(); i++) {
			dev = reconnectedDeviceList.get(i);
			devices += dev.getAddress() + ",";
		}
		if (devices.length() > 0) {
			devices = devices.substring(0, devices.length() - 1);
		}
		return devices;
	}
	
	/**
	 * Resets four update flags in the activity's preferences to 0 when the screen is destroyed,
	 * committing after each write.
	 */
	private void initialSomeImportantVariable() {
		editor.putInt(getString(R.string.setting_modified), 0);
		editor.commit();
		editor.putInt(getString(R.string.updating_result), 0);
		editor.commit();
		editor.putInt(getString(R.string.first_disconnect_flag), 0);
		editor.commit();
		editor.putInt(getString(R.string.check_ota_loop), 0);
		editor.commit();
	}
	
	/**
	 * Back is blocked only while intoUpdate is set and the update screen reports lockBackPressed.
	 */
	public void onBackPressed() {
		if (!intoUpdate) {
			super.onBackPressed();
		} else {
			if (!OtaAmiccomupdatorStartUpdate.lockBackPressed) {
				super.onBackPressed();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		initialSomeImportantVariable();
		// The connection exists only if a download completed and initializeScanner ran, so
		// unbinding is skipped otherwise.
		if(scanCallbackServiceConnection != null) {
			unbindService(scanCallbackServiceConnection);
		}
		unregisterReceiver(mUpdateReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// On every return to the screen, the stored wristband is reconnected without the second
		// option.
		if(deviceAddress != null) {
			reconnectBleDevice(deviceAddress, false);
		}
	}
	
}
