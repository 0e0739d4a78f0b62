/*
 * Screen for scanning for nearby BLE wristbands, picking one to bind and connect, disconnecting
 * the bound one, and triggering findBand on it. Scan results arrive as broadcasts and pass through
 * showDevices into BleDeviceNearbyItemList. The adapter renders that list as rows with signal
 * icons, and a row click moves the chosen item into BleDeviceConnectedItemList, stores it,
 * reconnects and finishes. The scaning and calling flags are shared between click handlers, the
 * receiver, lifecycle methods and a background animation thread. onCreate must run init (find
 * views, register the receiver) before starting the first 15 s scan, and onDestroy undoes the
 * registration.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItems;
import com.lanratra.ibraceletplus.smartwristband3.bean.ComparatorBleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnectDeviceNewActivity extends BleFragmentActivity {
	private String TAG = "DeviceActivity";
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * Source of nicknames; while it is null, the nickname lookups in showDevices and
	 * getConnectedListData are skipped.
	 */
	private BleDeviceItems items;
	/**
	 * The connected list holds at most one item, because every add is preceded by a clear. The
	 * nearby list is the same object the adapter renders. Both are matched by address, ignoring
	 * case.
	 */
	private List<BleDeviceItem> BleDeviceConnectedItemList,BleDeviceNearbyItemList;
	private listDeviceViewAdapter nearbyListAdapter = null;
	/**
	 * Written on the main thread and polled by the scaningBand thread; setting it false is what
	 * ends that thread's loop.
	 */
	protected boolean scaning = false;
	/**
	 * True while a findBand call is active; callBand only acts when the request differs from this
	 * flag.
	 */
	protected boolean calling = false;
	/**
	 * Holds only abortSearchingBand, armed 15 s after a scan starts;
	 * removeCallbacksAndMessages(null) cancels that pending stop.
	 */
	protected Handler scaningBandHandle = new Handler();
	private Handler searchingBandHandle = new Handler();
	private int[] searching_band_icon_set = {  R.drawable.searchband, R.drawable.searchband01,
			R.drawable.searchband02,R.drawable.searchband03};
	/**
	 * Five entries with the last frame repeated, so that frame stays up for two 200 ms ticks (400
	 * ms).
	 */
	private int[] scaning_band_icon_set = {  R.drawable.ble_searching_1, R.drawable.ble_searching_2,
			R.drawable.ble_searching_3,R.drawable.ble_searching_4,R.drawable.ble_searching_4};
	//以下页面所用控件
	ListView listView;		//扫描结果框
	private ImageView ivBleScan;
	LinearLayout llConnected;
	private TextView tvConnectState;
	TextView tvConnectedName,tvConnectedAddress;
	private ImageView btCallBand,btDisconnect;
	private static final int MSG_SCANING = 0;
	/**
	 * Receives frame indexes from the background scanning thread and applies them to ivBleScan on
	 * the thread that created the activity, because views may only be changed there.
	 */
	private Handler scaningDeviceAnimationHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int id = 0;
			if (msg.what == MSG_SCANING) {
				// obj is the Integer boxed from the index at the send below.
				id = (int) msg.obj;
				ivBleScan.setImageResource(scaning_band_icon_set[id]);
			}
			return true;
		}
	});
	/**
	 * Null whenever no animation thread is running; scanDevices checks it so a start creates at
	 * most one thread.
	 */
	private Thread mScanningThread;
	/**
	 * Runs on a background thread and sends a frame index every 200 ms, cycling 0,1,2,3,4,0. Its i
	 * survives between scans because the same Runnable instance is reused, so a new scan resumes
	 * mid-cycle.
	 */
	private Runnable scaningBand = new Runnable() {
		private int i = 0;
		@Override
		public void run() {
			while (scaning) {
				scaningDeviceAnimationHandler.obtainMessage(MSG_SCANING, i).sendToTarget();
				if (i < scaning_band_icon_set.length - 1) {
					i++;
				} else {
					i = 0;
				}
				// scanDevices(false) clears scaning before interrupting, so an interrupted sleep
				// is printed and the loop then exits.
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Runs on the main thread and reposts itself every 200 ms, cycling the four icons on
	 * btCallBand until searchingBandHandle's callbacks are removed.
	 */
	Runnable searchingBand = new Runnable() {
		private int i = 0;
		@Override
		public void run() {
			btCallBand.setImageResource(searching_band_icon_set[i]);
			if (i < searching_band_icon_set.length - 1) {
				i++;
			} else {
				i = 0;
			}
			searchingBandHandle.postDelayed(this, 200);
		}
	};
	/**
	 * Posted 15 s after a scan starts so that a scan ends on its own.
	 */
	Runnable abortSearchingBand = new Runnable() {
		private int i = 0;
		@Override
		public void run() {
			scanDevices(false);
		}
	};
	/**
	 * Carries only callBandRunnable, so removeCallbacks on it resets the 3 s timer.
	 */
	private Handler callBandHandler = new Handler();	//通过蓝牙找寻手环
	/**
	 * Ends the call; posted 3 s after a button press, so a call started by the press ends after 3 s.
	 */
	Runnable callBandRunnable = new Runnable() {
		@Override
		public void run() {
			callBand(false);
		}
	};
    // 广播接收器
     BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband3.BLESTATECHANGED_BROADCAST")) {
				// A missing extra defaults to 0, which onNotifyBleState shows as disconnected.
				int state = intent.getIntExtra("state",0);
				onNotifyBleState(state);    //蓝牙状态改变
			}else if(action.equals("smartwristband3.SCANDEVICEDATA_BROADCAST")){
				String name = intent.getStringExtra("device_name");
				String mac = intent.getStringExtra("device_mac_address");
				// A missing rssi defaults to 0, which getView draws as the strongest signal
				// because 0 > -50.
				int rssi = intent.getIntExtra("device_rssi",0);
				showDevices(name, mac, rssi);        // 加载搜索到的设备
			}else if (action.equals("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
				Resources resources =getResources();
				String errString = resources.getString(R.string.state_ble_stack_error);
				tvConnectState.setText(errString);
			}else if(action.equals("smartwristband3.ACTION_NOTIFY_AUTH_DEVICE")){
		    	intent.getIntExtra("error_code", 200);
		    }else if(action.equals("smartwristband3.ACTION_NOTIFY_UPDATED_BINDED_DEVICE")){
		    	onNotifyUpdatedBindedDevice();
		    }
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window feature must be requested before setContentView, hence this order.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);    // 无标题
		bStopService = false;
		setContentView(R.layout.connectdevice_newactivity);
        LinearLayout llMenu=(LinearLayout)findViewById(R.id.llMenu);
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ConnectDeviceNewActivity.this.finish();
            }
        });

		// Shown when location is off and checkAndroid6 is true. The neutral button opens location
		// settings, falls back to general settings if no activity handles that, and swallows a
		// second failure.
		if (!SysUtils.gpsIsOpen(this) && SysUtils.checkAndroid6()) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.android_6_needs_location_title)
					.setMessage(R.string.android_6_needs_location_message)
					.setNeutralButton(R.string.android_6_needs_location_settings, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								intent.setAction(Settings.ACTION_SETTINGS);
								try {
									startActivity(intent);
								} catch (Exception e1) {
								}
							}
						}
					}).setPositiveButton(R.string.action_ok, null)
					.show();
		}

		BleDeviceConnectedItemList = new ArrayList<BleDeviceItem>();
		BleDeviceNearbyItemList = new ArrayList<BleDeviceItem>();
		
		listView = (ListView) findViewById(R.id.nearby_device_listView);
		nearbyListAdapter = new listDeviceViewAdapter(this, BleDeviceNearbyItemList);
		// 0 matches the adapter's DEVICE_NEARBY constant.
		nearbyListAdapter.setType(0);
		listView.setAdapter(nearbyListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					searchingBandHandle.removeCallbacksAndMessages(null);
					BleDeviceItem device=null;
					// 通过ViewHolder获取mac地址
					String mac = ((ViewHolder) view.getTag()).mac;
					//把之前连接的list放进搜索列表
					if(BleDeviceConnectedItemList.size()==1){
						BleDeviceNearbyItemList.add(BleDeviceConnectedItemList.get(0));
					}
					
					// An explicit iterator allows removing the match during the walk without a
					// ConcurrentModificationException.
					for(Iterator<BleDeviceItem> iterator=BleDeviceNearbyItemList.iterator();iterator.hasNext();){   
						BleDeviceItem candidate=iterator.next(); 
			            if(candidate.getBleDeviceAddress().equalsIgnoreCase(mac)){
			            	BleDeviceConnectedItemList.clear();
			            	BleDeviceConnectedItemList.add(candidate);		//要连接的设备放入connected列表中
			            	iterator.remove();									//该设备要从nearby移除
			            	device = candidate;
			            	break;
			            }
					}
					// Null when the tapped address is no longer in the nearby list; nothing else
					// changes in that case.
					if(device==null){
						Log.w("BLE service","connect item is null");
						return;
					}
					// Order: drop the current link, store the new device, stop any call, then
					// reconnect to the new address.
					disconnect(true);
					IBraceletplusSQLiteHelper.insertDeviceInfoData(MainActivity.iBraceletplusHelper,
							device.getBleDeviceName(),device.getBleDeviceAddress(),"power watch");
					callBand(false);
					reconnectBleDevice(device.getBleDeviceAddress(),false);
					nearbyListAdapter.notifyDataSetChanged();
					if (llConnected != null) {
						llConnected.setVisibility(View.GONE);
						String devicename= device.getBleDeviceName();
						String btname = devicename;
						String mac_address = device.getBleDeviceAddress();
						// Example: "AA:BB:CC:DD:EE:FF" splits into six parts, so tmp[4]+tmp[5] is
						// "EEFF" and "Band" becomes "Band(EEFF)". Names already containing "(" are
						// left as they are.
						String[] tmp = mac_address.split(":");
						if(!device.getBleDeviceName().contains("(")){
							btname = devicename+"("+tmp[4]+tmp[5]+")";
						}
						tvConnectedName.setText(btname);
						tvConnectedAddress.setText(device.getBleDeviceAddress());
					}
					// The activity closes right after reconnect is requested, so connection
					// progress is not shown on this screen.
					ConnectDeviceNewActivity.this.finish();
					return;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("BLE service","ble connect ble device: excption");
				} 
			}
		});
		
		init();    // 初始化控件

        // scaning starts false, so the first branch runs: clear the list, arm the 15 s stop, then
        // start scanning below.
        if(!scaning){
            BleDeviceNearbyItemList.clear();
            nearbyListAdapter.notifyDataSetChanged();
            scaning = true;
            scaningBandHandle.postDelayed(abortSearchingBand,15000L);
        }
        else{
            scaning = false;
            scaningBandHandle.removeCallbacksAndMessages(null);
            ivBleScan.setImageResource(R.drawable.ble_searching_1);
        }
		scanDevices(scaning);
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		scanDevices(false);
		callBand(false);
		callBandHandler.removeCallbacks(callBandRunnable);
		super.onDestroy();
	}
	
	/*******************按钮打开蓝牙扫描的动画********************/
	private void scanDevices(boolean enable) {
		scanLeDevice(enable);
		if (enable) {
			BleDeviceNearbyItemList.clear();
			nearbyListAdapter.notifyDataSetChanged();
			scaning = true;
			if (mScanningThread == null) {
				mScanningThread = new Thread(scaningBand);
				mScanningThread.start();
			}
		} else {
			scaning = false;
			if (mScanningThread != null) {
				mScanningThread.interrupt();
				mScanningThread = null;
			}
			scaningBandHandle.removeCallbacksAndMessages(null);
			ivBleScan.setImageResource(R.drawable.ble_searching_1);
		}
	}
	/**
	 * Acts only on a change of state. Enable while idle calls findBand(3), sets calling and starts
	 * the icon cycle after 200 ms. Disable while calling calls findBand(0), clears calling, stops
	 * the cycle and restores the icon. Repeated calls with the same value do nothing.
	 */
	private void callBand(boolean enable) {
		if (!calling) {
			if (enable){
				findBand(3);
				calling = true;
				searchingBandHandle.postDelayed(searchingBand,200);
			}
		}else{
			if (!enable) {
				findBand(0);
				calling = false;
				searchingBandHandle.removeCallbacksAndMessages(null);	//in main thread
				btCallBand.setImageResource(R.drawable.searchband);	
			}
		}
	}
	/*************** 初始化 **********************/
	private void init() {
		Log.i(TAG, "init");
		tvConnectState = (TextView) findViewById(R.id.tvConnectState);
		ivBleScan = (ImageView) findViewById(R.id.ivBleScan);		//加载搜索动画
		ivBleScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle as at the end of onCreate, so a tap during a scan stops it early.
				if (!scaning) {
					BleDeviceNearbyItemList.clear();
					nearbyListAdapter.notifyDataSetChanged();
					scaning = true;
					scaningBandHandle.postDelayed(abortSearchingBand,15000L);		//重新搜索，过一个周期后关闭搜索
				} else {
					scaning = false;
					scaningBandHandle.removeCallbacksAndMessages(null);
					ivBleScan.setImageResource(R.drawable.ble_searching_1);
				}
				scanDevices(scaning);
			}
		});

		llConnected = (LinearLayout) findViewById(R.id.llConnected);
		tvConnectedName = (TextView) findViewById(R.id.tvConnectedName);
		tvConnectedAddress = (TextView) findViewById(R.id.tvConnectedMac);
		btCallBand = (ImageView) findViewById(R.id.btCallBand);
		btDisconnect = (ImageView) findViewById(R.id.btDisconnect);

		btCallBand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press toggles the call and restarts the 3 s timer. If the press turned the
				// call off, the later callBand(false) does nothing.
				callBand(!calling);
				callBandHandler.removeCallbacks(callBandRunnable);
				callBandHandler.postDelayed(callBandRunnable, 3000);
			}
		});

		btDisconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the call animation, clears the stored binding, drops the link, empties the
				// connected list and blanks the device info, in that order.
				searchingBandHandle.removeCallbacksAndMessages(null);
				IBraceletplusSQLiteHelper.deleteDeviceInfoData(MainActivity.iBraceletplusHelper,"");
				disconnect(true);
				BleDeviceConnectedItemList.clear();
				llConnected.setVisibility(View.GONE);
				setDeviceInfo("", "");
				callBand(false);			//终止定位手环的动画任务和动作
			}
		});
		getConnectedListData();    //加载已绑定的设备数据
		// The stored state is kept as a string with "0" as default. Integer.valueOf throws
		// NumberFormatException if the stored text is not numeric.
		String curState = IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper,"cur_ble_state",String.valueOf(0));
		onNotifyBleState(Integer.valueOf(curState).intValue());
		IntentFilter filter=new IntentFilter();
		filter.addAction("smartwristband3.BLESTATECHANGED_BROADCAST");		//添加各种广播意图，即可在广播方法中获取
		filter.addAction("smartwristband3.SCANDEVICEDATA_BROADCAST");
		filter.addAction("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.ACTION_GATT_STACK_ERROR");
		filter.addAction("smartwristband3.ACTION_NOTIFY_AUTH_DEVICE");
		filter.addAction("smartwristband3.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
		// The flag overload exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from other
		// apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);    // 注册监听器
		} else {
			registerReceiver(receiver, filter);    // 注册监听器
		}
	}
	//收到扫描广播后显示设备
	private void showDevices(String name, String deviceAddress, int rssi) {
		if (name != null) {
			String deviceName = name.trim();
			String btName = "";
			if (items != null) {
				for (Map.Entry<Integer, BleDeviceItem> entry : items.getAllItems().entrySet()) {
					BleDeviceItem item = entry.getValue();
					if (item.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
						btName = item.getNickname();
					}
				}
			}
			boolean isExist = false;
			for (BleDeviceItem item : BleDeviceNearbyItemList) {
				if (item.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
					item.setRssi(rssi);
					isExist = true;
					break;
				}
			}
			for (BleDeviceItem item : BleDeviceConnectedItemList) {
				if (item.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
					item.setRssi(rssi);
					isExist = true;
					break;
				}
			}
			if (isExist == false) {
				BleDeviceItem info = new BleDeviceItem(deviceName,deviceAddress, btName, "",rssi,"power watch");
				BleDeviceNearbyItemList.add(info);
				Collections.sort(BleDeviceNearbyItemList, new ComparatorBleDeviceItem());
				nearbyListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 获取当前绑定设备
	 * **/
	protected void onNotifyUpdatedBindedDevice() {
		Log.i(TAG, "onNotifyUpdatedBindedDevice");
		getConnectedListData();
	}

	/****************************** 蓝牙状态改变  ***********************************/

	public void onNotifyBleState(int state){
		Resources resources =getResources();
		String stateText = resources.getString(R.string.state_disconnected);
		switch(state){
		case 0:
			callBand(false);			//终止定位手环的动画任务和动作
			searchingBandHandle.removeCallbacksAndMessages(null);	//in main thread
			stateText = resources.getString(R.string.state_disconnected);
			btCallBand.setImageResource(R.drawable.searchband_disable);
			btCallBand.setClickable(false);
			break;
		case 1:
			callBand(false);			//终止定位手环的动画任务和动作
			stateText = resources.getString(R.string.state_connecting);
			btCallBand.setImageResource(R.drawable.searchband_disable);
			btCallBand.setClickable(false);
			break;
		case 2:
			stateText = resources.getString(R.string.state_connected);
			btCallBand.setImageResource(R.drawable.searchband);
			btCallBand.setClickable(true);
			startAuthDeviceThread();	//蓝牙连接成功后，开始设备认证
			break;
		case 3:
			stateText = resources.getString(R.string.state_connected_completed);
			btCallBand.setImageResource(R.drawable.searchband);
			btCallBand.setClickable(true);
			break;
		case 4:
			callBand(false);			//终止定位手环的动画任务和动作
			stateText = resources.getString(R.string.state_connected_failed);
			btCallBand.setImageResource(R.drawable.searchband);
			btCallBand.setClickable(true);
			break;
		case 5:
			stateText = resources.getString(R.string.state_send_data_failed);
			btCallBand.setImageResource(R.drawable.searchband);
			btCallBand.setClickable(true);
			break;
		default:
			llConnected.setVisibility(View.GONE);
			break;
		}
		tvConnectState.setText(stateText);
	}
   /*****************加载已连接过的 保存在本地中的 设备数据  **********************************/

    public boolean getConnectedListData() {
    	Log.i(TAG, "getConnectedListData");
    	
    	BleDeviceConnectedItemList.clear();
    	BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(MainActivity.iBraceletplusHelper);
    	String mac_address = item.getBleDeviceAddress();
    	if(mac_address!=null){
    		String btname = item.getBleDeviceName();
    		String mac = item.getBleDeviceAddress();
    		String alisaname = "";
    		if(items!=null){
    			for (Map.Entry<Integer, BleDeviceItem> entry : items.getAllItems().entrySet()) {
    				BleDeviceItem ble_item = entry.getValue();
    				if (ble_item.getBleDeviceAddress().equalsIgnoreCase(mac)) {
    					alisaname = ble_item.getNickname();
    					break;
    				}
    			}
    		}
    		// An empty alias means no nickname matched, so the stored name is kept.
    		if(alisaname.length()>0){
    			item.setBleDeviceName(alisaname);
    			btname = alisaname;
    		}
    		BleDeviceConnectedItemList.add(item);
    		if (llConnected != null) {
    			llConnected.setVisibility(View.GONE);
    			// tmp[4] and tmp[5] need an address with at least six colon-separated parts, or an
    			// ArrayIndexOutOfBoundsException is thrown.
    			String[] tmp = mac_address.split(":");
    			if(!item.getBleDeviceName().contains("(")){
    				btname = btname+"("+tmp[4]+tmp[5]+")";
    			}
    			tvConnectedName.setText(btname);
    			tvConnectedAddress.setText(item.getBleDeviceAddress());
    		}
    		return true;
    	}else{
    		if (llConnected != null) {
    			llConnected.setVisibility(View.GONE);
    		}
    		return false;
    	}
    }

	/**
	 * Renders the list passed to it, here the same object as BleDeviceNearbyItemList, so edits to
	 * that list appear after notifyDataSetChanged.
	 */
	class listDeviceViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
		private List<BleDeviceItem> itemList;
		private LayoutInflater layoutInflater;
		Context context;
		private static final int DEVICE_NEARBY = 0;
		private int type;
		protected AnimationDrawable adCallBand;

		public listDeviceViewAdapter(Context context, List<BleDeviceItem> itemList) {
			this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
			this.itemList = itemList;
		}

		public int getCount() {
			return this.itemList.size();
		}

		/**
		 * Returns the boxed position, not the device; the click handler reads the address from the
		 * row's ViewHolder instead.
		 */
		public Object getItem(int position) {
			return Integer.valueOf(position);
		}

		public long getItemId(int position) {
			return position;
		}

		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		int count = 0;

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			final BleDeviceItem tmpItem = this.itemList.get(pos);
			int rssi = tmpItem.getRssi();
			ViewHolder holder = null;
			view = this.layoutInflater.inflate(R.layout.fragment_device_listitem_text, null);
			holder = new ViewHolder();
			view.setTag(holder);
			holder.name = (TextView) view.findViewById(R.id.ItemTitle);
			holder.address = (TextView) view.findViewById(R.id.ItemDate);
			holder.rssi = (TextView) view.findViewById(R.id.ItemRssi);
			holder.signal = (ImageView) view.findViewById(R.id.ivSignal);
			
			((ImageView) view.findViewById(R.id.btConnect)).setTag(holder);

			// A nickname is shown as is; otherwise the name gets the same last-two-octets suffix
			// as in the click handler.
			if (tmpItem.getNickname() != null && !tmpItem.getNickname().isEmpty()) {
				holder.name.setText(tmpItem.getNickname());
			} else {
				String devicename= tmpItem.getBleDeviceName();
				String btname = devicename;
				String mac_address = tmpItem.getBleDeviceAddress();
				String[] tmp = mac_address.split(":");
				if(!tmpItem.getBleDeviceName().contains("(")){
					btname = devicename+"("+tmp[4]+tmp[5]+")";
				}
				holder.name.setText(btname);
			}
			holder.address.setText(tmpItem.getBleDeviceAddress());
			int icon = 0;
			holder.rssi.setText(String.valueOf(rssi));
			// Thresholds are strict: -60 gives signal3, and exactly -95 gives signal0 because -95
			// > -95 is false.
			if (rssi > -50) {
				icon = R.drawable.icon_signal4;
			} else if (rssi > -65) {
				icon = R.drawable.icon_signal3;
			} else if (rssi > -80) {
				icon = R.drawable.icon_signal2;
			} else if (rssi > -95) {
				icon = R.drawable.icon_signal1;
			} else {
				icon = R.drawable.icon_signal0;
			}
			holder.signal.setImageResource(icon);
			holder.mac = tmpItem.getBleDeviceAddress();
			return view;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		/**
		 * adapter中的item被选中时调用的方法
		 * **/
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	/**
	 * Per-row view references plus the row's address; mac is what the item click uses to find the
	 * device.
	 */
	private class ViewHolder {
		TextView name;
		TextView address;
		TextView rssi;
		String mac;
		ImageView signal;
	}
}
