/*
 * Runs a seven-page setup flow in a pager. The pages are a Bluetooth LE search, a list of nearby
 * devices to pick and connect, then gender, height, birth year, weight and daily step and sleep
 * goal pickers. Scan results arrive as broadcasts and feed showDevice, which keeps the nearby and
 * connected device lists behind the list adapter. Each picker is a scrolling ruler whose scroll
 * callback posts the centred value to its own Handler, which updates the label and writes the
 * value through IBraceletplusSQLiteHelper. Finishing the last page triggers onDestroy, which
 * normalises and records the stored weight and, when a passport value exists, uploads the profile
 * on a background thread.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItems;
import com.lanratra.ibraceletplus.smartwristband3.bean.ComparatorBleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband3.widget.NoScrollViewPager;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity listens to its own bottom buttons and to page changes. currentPager mirrors the
 * pager position and is changed both by the buttons and by onPageSelected, so the two always
 * agree.
 */
public class WizardActivity extends BleFragmentActivity implements
		OnClickListener, OnPageChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features requested after the content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wizardactivity);

		bStopService = false;
		// initView must run before initpager, because initpager ends with refreshBottomView, which
		// writes to pager_title, prev_tx, next_tx and start_search_tx.
		initView();
		initpager();
		checkAllPermission();
	}

	private void checkAllPermission() {
		// When location is off and SysUtils.checkAndroid6 holds, a dialog offers the location
		// settings. Cancel only dismisses it, and the permission request below runs either way.
		if (false == SysUtils.gpsIsOpen(this)) {
			if (SysUtils.checkAndroid6()) {
				new AlertDialog.Builder(this)
						.setMessage(R.string.android_6_needs_location_message)
						.setNegativeButton(R.string.action_cancel, null)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										try {
											startActivity(intent);
										} catch (ActivityNotFoundException e) {
											// Some devices have no screen for the location
											// settings action, so the same intent is retried with
											// the general settings screen; a second failure is
											// only logged.
											intent.setAction(Settings.ACTION_SETTINGS);
											try {
												startActivity(intent);
											} catch (Exception e1) {
												e1.printStackTrace();
											}
										}
									}
								}).show();
			}
		}

		/*
		 * On Android 6 and later the location permissions must be granted,
		 * otherwise Bluetooth scanning finds no devices.
		 */
		String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION };
		// Runtime permissions exist from API 23 on; below that nothing is requested here.
		if (Build.VERSION.SDK_INT >= 23) {
			ArrayList<String> permissionsToRequest = new ArrayList<String>();
			for (int i = 0; i < permissions.length; i++) {
				boolean granted = checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED;
				shouldShowRequestPermissionRationale(permissions[i]);
				if (!granted) {
					// need request permission
					permissionsToRequest.add(permissions[i]);
				}
			}

			// Only the missing permissions are requested, in one call with request code 0; when
			// both are already granted no system dialog appears.
			if (permissionsToRequest.size() > 0) {
				requestPermissions(
						permissionsToRequest
								.toArray(new String[permissionsToRequest.size()]),
						0);
			}
		}
	}

	private void initView() {
		prev_tx = (TextView) findViewById(R.id.prev_tx);
		next_tx = (TextView) findViewById(R.id.next_tx);
		start_search_tx = (TextView) findViewById(R.id.start_search_tx);
		pager_title = (TextView) findViewById(R.id.pager_title);
		start_search_tx.setOnClickListener(this);
		prev_tx.setOnClickListener(this);
		next_tx.setOnClickListener(this);

		// The linear interpolator makes the tip animation run at constant speed. scanDevices
		// starts it on ivScan while a scan runs and clears it when the scan stops.
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
	}

	private TextView prev_tx, next_tx, start_search_tx, pager_title;

	/**
	 * Sets the page title for the given index, relabels the prev button, then lets refreshView
	 * switch which buttons are visible.
	 */
	private void refreshBottomView(int curIndex) {
		switch (curIndex) {
		case 0:
			pager_title.setText(getResources().getString(
					R.string.wizard_add_device));
			break;
		case 1:
			pager_title.setText(getResources().getString(
					R.string.wizard_add_device));
			break;
		case 2:
			pager_title.setText(getResources().getString(
					R.string.setting_user_info_gender));
			break;
		case 3:
			pager_title.setText(getResources().getString(
					R.string.user_profile_height_title));
			break;
		case 4:
			pager_title.setText(getResources().getString(
					R.string.user_profile_birthday_title));
			break;
		case 5:
			pager_title.setText(getResources().getString(
					R.string.user_profile_weight_title));
			// Reaching the weight page (5) persists the birth year chosen on page 4. birthDay
			// stays null until the birthday ruler has reported a value, so nothing is written
			// before that; picking 1990 stores "1990-01-01".
			if (birthDay != null) {
				IBraceletplusSQLiteHelper.addRunningData(
						BleFragmentActivity.iBraceletplusHelper,
						"Birthday",
						String.valueOf(birthDay));
				Log.i("mytest", "add birthday :" + birthDay);
			}
			break;
		case 6:
			pager_title.setText(getResources().getString(R.string.goal_set));
			break;
		default:
			break;
		}
		// On the device list page (1) the prev button reads as search again; pressing it still
		// goes back one page, to page 0 where the search button lives.
		if (curIndex == 1) {
			prev_tx.setText(getResources().getString(
					R.string.wizard_start_search_again));
		} else {
			prev_tx.setText(getResources().getString(R.string.prev));
		}
		refreshView(curIndex);
	}

	/**
	 * Page 0 shows only the search button; every other page shows prev and next instead.
	 */
	private void refreshView(int curIndex) {
		if (curIndex != 0) {
			start_search_tx.setVisibility(View.GONE);
			prev_tx.setVisibility(View.VISIBLE);
			next_tx.setVisibility(View.VISIBLE);
		} else {
			start_search_tx.setVisibility(View.VISIBLE);
			prev_tx.setVisibility(View.GONE);
			next_tx.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.next_tx:
			// On the last page (6), next closes the wizard, which runs onDestroy's save and
			// upload; on any other page it advances one page.
			if (currentPager == 6) {
				finish();
			} else {
				currentPager = currentPager + 1;
				pager.setCurrentItem(currentPager);
			}

			break;
		case R.id.prev_tx:
			// prev never goes below page 0.
			if (currentPager > 0) {
				currentPager = currentPager - 1;
				pager.setCurrentItem(currentPager);
			}
			break;
		case R.id.start_search_tx:
			// The search button toggles scanning. Starting clears the nearby list and arms a 15 s
			// timeout that stops the scan. Stopping cancels that timeout and resets the scan icon
			// to its first frame.
			if (false == scaning) {
				BleDeviceNearbyItemList.clear();
				nearbyListAdapter.notifyDataSetChanged();

				// scaning is set before scanDevices, so the animation thread started there already
				// sees true and keeps looping instead of exiting at once.
				scaning = true;
				scaningBandHandle.postDelayed(abortSearchingBand, 15000);
			} else {
				scaning = false;
				scaningBandHandle.removeCallbacksAndMessages(null);
				ivBleScan.setImageResource(R.drawable.ble_searching_1);
			}
			scanDevices(scaning);
			// Whichever way the toggle went, NextingBand runs 3 s later, stops the scan and jumps
			// to the device list page.
			NextBandHandle.postDelayed(NextingBand, 3000);
			break;
		default:
			break;
		}

	}

	protected Handler NextBandHandle = new Handler();

	/**
	 * Stops scanning and shows page 1, so the user picks from whatever was found in the 3 s
	 * window.
	 */
	Runnable NextingBand = new Runnable() {

		@Override
		public void run() {
			scanDevices(false);
			currentPager = 1;
			pager.setCurrentItem(currentPager);
		}
	};
	private NoScrollViewPager pager;
	private int currentPager = 0;
	/**
	 * Holds the pages in pager order: start_scan, device_list, gender, height, birthday, weight,
	 * goal. getCount, the titles in refreshBottomView and the page bounds in onClick all rely on
	 * these seven entries in this order.
	 */
	private List<View> CardViewList;
	private View start_scan;
	private View device_list;
	private View step_stride;
	private View gender;
	private View height;
	private View birthday;
	private View weight;
	private View goal;
	private ImageView ivScan;

	/**
	 * Inflates every page up front, wires each one through its init_* method, then installs the
	 * adapter and the page listener.
	 */
	@SuppressLint("InflateParams")
	private void initpager() {
		CardViewList = new ArrayList<View>();
		pager = (NoScrollViewPager) findViewById(R.id.wizard_pager);
		pager.setNoScroll(true);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		start_scan = inflater.inflate(R.layout.pager_start_scan, null);

		device_list = inflater.inflate(R.layout.pager_device_list, null);
		step_stride = inflater.inflate(R.layout.pager_step_stride,
				null);
		gender = inflater.inflate(R.layout.pager_gender, null);
		height = inflater.inflate(R.layout.pager_height, null);
		birthday = inflater.inflate(R.layout.pager_birthday, null);
		weight = inflater.inflate(R.layout.pager_weight, null);
		goal = inflater.inflate(R.layout.pager_goal, null);

		// init_start_scan also registers the broadcast receiver that onDestroy unregisters, so it
		// must run exactly once per activity.
		init_start_scan(start_scan);
		init_device_list(device_list);
		init_step_stride(step_stride);
		init_gender(gender);
		init_height(height);
		init_birthday(birthday);
		init_weight(weight);
		init_goal(goal);

		// 把要滑动的View加入到数组里面

		CardViewList.add(start_scan);
		CardViewList.add(device_list);
		CardViewList.add(gender);
		CardViewList.add(height);
		CardViewList.add(birthday);
		CardViewList.add(weight);
		CardViewList.add(goal);
		// Page 0 is already current, so selecting it raises no page change; refreshBottomView is
		// therefore called directly to set the first title and buttons.
		pager.setAdapter(new MyPageAdapter());
		pager.addOnPageChangeListener(this);
		pager.setCurrentItem(currentPager);
		refreshBottomView(currentPager);
		// ivScan is looked up last, and scanDevices uses it, so no scan may start before initpager
		// has finished.
		ivScan = (ImageView) start_scan.findViewById(R.id.ivScan);
	}

	private listDeviceViewAdapter nearbyListAdapter = null;
	/**
	 * The connected list holds at most the one device chosen from the list. The nearby list holds
	 * every other device seen, and it is the list the adapter shows.
	 */
	private List<BleDeviceItem> BleDeviceConnectedItemList, BleDeviceNearbyItemList;

	private void init_device_list(View view) {
		ListView pager_nearby_device_listView = (ListView) view
				.findViewById(R.id.pager_nearby_device_listView);
		BleDeviceConnectedItemList = new ArrayList<BleDeviceItem>();
		BleDeviceNearbyItemList = new ArrayList<BleDeviceItem>();
		nearbyListAdapter = new listDeviceViewAdapter(this,
				BleDeviceNearbyItemList);
		nearbyListAdapter
				.setType(listDeviceViewAdapter.DEVICE_NEARBY);
		pager_nearby_device_listView.setAdapter(nearbyListAdapter);
		pager_nearby_device_listView
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {

							// The tapped row's ViewHolder carries the MAC that getView stored on
							// it.
							ViewHolder viewHolder = (ViewHolder) view.getTag();
							BleDeviceItem itemtemp = null;

							String mac = viewHolder.mac;
							// A previously chosen device is put back into the nearby list so it
							// can be picked again. The connected list itself is replaced below
							// only when the tapped MAC is found.
							if (BleDeviceConnectedItemList.size() == 1) {
								// move device infor to nearly list
								itemtemp = BleDeviceConnectedItemList.get(0);
								BleDeviceNearbyItemList.add(itemtemp);
							}
							itemtemp = null;
							// find this device in nearby list
							for (Iterator<BleDeviceItem> nearbyIterator = BleDeviceNearbyItemList
									.iterator(); nearbyIterator.hasNext();) {
								// MACs are compared ignoring case. The match becomes the single
								// connected device and leaves the nearby list through the
								// iterator, so the loop does not fail with a concurrent
								// modification.
								BleDeviceItem itemctd = nearbyIterator.next();

								if (itemctd.getBleDeviceAddress()
										.equalsIgnoreCase(mac)) {

									BleDeviceConnectedItemList.clear();
									BleDeviceConnectedItemList.add(itemctd);
									nearbyIterator.remove();
									itemtemp = itemctd;

									break;
								}

							}
							// No match means nothing is connected and the page stays as it is.
							if (itemtemp == null) {
								Log.w("BLE service", "connect item is null");
								return;
							}
							// connect to ble device
							disconnect(true);
							// Drops any current link, records the device's name and address with
							// the fixed type "power watch", then connects by address. Afterwards
							// the list redraws and the wizard moves to the gender page (2).
							IBraceletplusSQLiteHelper.insertDeviceInfoData(
									BaseActivity.iBraceletplusHelper,
									itemtemp.getBleDeviceName(),
									itemtemp.getBleDeviceAddress(),
									"power watch");
							reconnectBleDevice(itemtemp.getBleDeviceAddress(),
									false);

							nearbyListAdapter.notifyDataSetChanged();
							currentPager = 2;
							pager.setCurrentItem(currentPager);
						} catch (Exception e) {
							// Any failure while connecting is only logged, and the page does not
							// change.
							e.printStackTrace();
							Log.e("BLE service",
									"ble connect ble device: excption");

						}
					}
				});
	}

	/**
	 * Registers for the scan, state, stack-error and binding broadcasts, and keeps the search
	 * page's icon that the frame handler swaps.
	 */
	private void init_start_scan(View view) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband3.BLESTATECHANGED_BROADCAST");
		filter.addAction("smartwristband3.SCANDEVICEDATA_BROADCAST");
		filter.addAction("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.ACTION_GATT_STACK_ERROR");
		filter.addAction("smartwristband3.ACTION_NOTIFY_AUTH_DEVICE");
		filter.addAction("smartwristband3.ACTION_NOTIFY_UPDATED_BINDED_DEVICE");
		registerReceiver(receiver, filter);

		ivBleScan = (ImageView) view.findViewById(R.id.pager_ivBleScan);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int curIndex) {
		// Keeps currentPager in step with the pager however the page was changed, then refreshes
		// the title and buttons.
		currentPager = curIndex;
		refreshBottomView(currentPager);
	}

	/**
	 * Serves the prebuilt page views directly. Each page object is its own View, which is why
	 * isViewFromObject compares identity.
	 */
	class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return CardViewList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// 把当前View从父容器中移除掉
			ViewGroup vg = (ViewGroup) CardViewList.get(position).getParent();
			// A View can have only one parent, and addView throws while it still has one, so a
			// page left attached elsewhere is detached first.
			if (vg != null) {
				vg.removeView(CardViewList.get(position));
			}
			((ViewPager) container).addView(CardViewList.get(position));
			return CardViewList.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(CardViewList.get(position));
		}
	}

	/**
	 * When set, supplies nicknames by address for showDevice; while it is null, scan results keep
	 * their advertised names.
	 */
	private BleDeviceItems items;
	private ImageView ivBleScan;
	private ListView lvstride;
	protected Handler scaningBandHandle = new Handler();
	/**
	 * The 15 s timeout armed when a search starts; the search button removes it when the user
	 * stops the search first.
	 */
	Runnable abortSearchingBand = new Runnable() {

		@Override
		public void run() {
			scanDevices(false);
		}
	};

	/**
	 * Frames that scaningBand cycles on the search icon, one every 200 ms. The last drawable
	 * appears twice, so it is held for two ticks.
	 */
	private int[] scaning_band_icon_set = { R.drawable.ble_searching_1,
			R.drawable.ble_searching_2, R.drawable.ble_searching_3,
			R.drawable.ble_searching_4, R.drawable.ble_searching_4 };
	private Animation operatingAnim;
	/**
	 * True while a scan runs. The animation thread's loop and the search button's toggle both read
	 * it.
	 */
	protected boolean scaning = false;

	/**
	 * Receives the broadcasts registered in init_start_scan; only scan results change anything on
	 * screen.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (action
					.equals("smartwristband3.BLESTATECHANGED_BROADCAST")) {
				int mConnectionState = intent.getIntExtra("state", 0);
			} else if (action
					.equals("smartwristband3.SCANDEVICEDATA_BROADCAST")) {
				// Each scan result carries a name, a MAC and an RSSI; the RSSI defaults to 0 when
				// the extra is missing.
				String deviceName = intent.getStringExtra("device_name");
				String deviceAddress = intent
						.getStringExtra("device_mac_address");
				int deviceRssi = intent.getIntExtra("device_rssi", 0);
				showDevice(deviceName, deviceAddress, deviceRssi);
			} else if (action
					.equals("com.lanratra.ibraceletplus.smartwristband.bluetooth.le.ACTION_GATT_STACK_ERROR")) {
				WizardActivity.this.getResources().getString(
						R.string.state_ble_stack_error);
			} else if (action
					.equals("smartwristband3.ACTION_NOTIFY_AUTH_DEVICE")) {
				int error_code = intent.getIntExtra("error_code", 200);
			} else if (action
					.equals("smartwristband3.ACTION_NOTIFY_UPDATED_BINDED_DEVICE")) {

			}
		}
	};
	private TextView stride_tx;
	private TextView stride_unit, height_tx_unit;
	private TextView unit_metric;
	private TextView unit_us;
	private ArrayList<String> strideItemList, heightItemList;
	private ViewAdapter strideListAdapter, heightListAdapter;
	private int unit = 0;
	private ListView lvheight;
	private TextView height_tx;

	private HViewAdapter birthdayListAdapter;
	private TextView birthday_tx;
	private String birthDay;
	private ArrayList<String> birthdayItemList;
	private HViewAdapter weightListAdapter;
	private ArrayList<String> weightItemList;
	private TextView weight_tx;
	private TextView weight_unit_text;
	private HListView lvstep, lvsleep, lvbirthday, lvweight;
	private TextView step_tx, sleep_tx;
	private StepViewAdapter stepListAdapter;
	private ArrayList<String> stepItemList, sleepItemList;
	private SleepViewAdapter sleepListAdapter;
	private ImageView male_image, female_image;
	private TextView male_text, female_text;
	private Thread mScanningThread;

	/**
	 * Starts or stops the LE scan through scanLeDevice together with the icon-cycling thread and
	 * the rotating animation, then records the new state in scaning.
	 */
	private void scanDevices(boolean enable) {
		scanLeDevice(enable);
		if (enable) {
			// Only one animation thread is started; starting again while one exists keeps the
			// existing thread.
			if (mScanningThread == null) {
				mScanningThread = new Thread(scaningBand);
				mScanningThread.start();
			}
			ivScan.startAnimation(operatingAnim);

		} else {
			// The interrupt only cuts the current 200 ms sleep short. The thread ends once it sees
			// scaning false, which is set at the end of this method.
			if (mScanningThread != null) {
				mScanningThread.interrupt();
				mScanningThread = null;
			}
			ivScan.clearAnimation();
		}

		scaning = enable;

	}

	/**
	 * Created on the main thread, so frame indexes posted from the scanning thread are applied to
	 * ivBleScan on the UI thread.
	 */
	private Handler scaningDeviceAnimationHandler = new Handler(
			new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					if (msg.what == MSG_SCANING) {
						int resource = (Integer) msg.obj;
						ivBleScan.setImageResource(scaning_band_icon_set[resource]);
					}
					return true;
				}

			});
	private static final int MSG_SCANING = 0;

	/**
	 * Loops while scaning is true, sending the next frame index and then sleeping 200 ms; the
	 * index runs 0,1,2,3,4,0 and so on. Because index is a field of this one shared Runnable, a
	 * new thread resumes from the frame where the last one stopped.
	 */
	private Runnable scaningBand = new Runnable() {
		int index = 0;

		@Override
		public void run() {
			while (scaning) {
				scaningDeviceAnimationHandler.obtainMessage(MSG_SCANING,
						Integer.valueOf(index)).sendToTarget();
				if (index < (scaning_band_icon_set.length - 1)) {
					index = index + 1;
				} else {
					index = 0;
				}
				try {

					Thread.sleep(200);
				} catch (InterruptedException e) {
					// An interrupt only ends the sleep early; the loop condition alone decides
					// when to stop.
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Merges one scan result into the device lists. Results without a name are dropped before
	 * anything else happens.
	 */
	private void showDevice(String deviceName, String deviceAddress,
			int deviceRssi) {
		if (deviceName == null) {
			return;
		}
		deviceName = deviceName.trim();
		String nickname = "";
		// A stored nickname for the same address, compared ignoring case, replaces the name; if
		// several entries match, the last one wins.
		if (items != null) {

			for (Map.Entry<Integer, BleDeviceItem> entry : items.getAllItems()
					.entrySet()) {
				BleDeviceItem tempBleDeviceItem = entry.getValue();
				if (tempBleDeviceItem.getBleDeviceAddress().equalsIgnoreCase(
						deviceAddress)) {
					nickname = tempBleDeviceItem.getNickname();
				}
			}
		}
		// A device already in either list only has its RSSI updated. Only a new device triggers
		// notifyDataSetChanged, so an updated RSSI shows at the next redraw.
		boolean nearbyDevLock = false;
		for (BleDeviceItem item : BleDeviceNearbyItemList) {
			if (item.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
				item.setRssi(deviceRssi);
				nearbyDevLock = true;
				break;
			}
		}
		for (BleDeviceItem item : BleDeviceConnectedItemList) {
			if (item.getBleDeviceAddress().equalsIgnoreCase(deviceAddress)) {
				item.setRssi(deviceRssi);
				nearbyDevLock = true;
				break;
			}
		}
		// A new device is labelled with its nickname when it has one, otherwise with the trimmed
		// advertised name. The list is re-sorted with ComparatorBleDeviceItem after each
		// insertion.
		if (!nearbyDevLock) {
			BleDeviceItem newItem = null;
			if (nickname.length() > 0) {
				newItem = new BleDeviceItem(nickname, deviceAddress, nickname,
						"", deviceRssi, "power watch");
			} else {
				newItem = new BleDeviceItem(deviceName, deviceAddress,
						nickname, "", deviceRssi, "power watch");
			}

			BleDeviceNearbyItemList.add(newItem);
			Collections.sort(BleDeviceNearbyItemList,
					new ComparatorBleDeviceItem());
			nearbyListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Tapping an image stores Gender as "1" for male or "0" for female and restyles both options.
	 * The page first shows male, the default in genderDefult.
	 */
	private void init_gender(View view) {
		male_image = (ImageView) view.findViewById(R.id.male_image);
		female_image = (ImageView) view.findViewById(R.id.female_image);
		male_text = (TextView) view.findViewById(R.id.male_text);
		female_text = (TextView) view.findViewById(R.id.female_text);
		male_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				genderDefult = 1;
				refreshGenderView();
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"Gender", "1");
			}
		});
		female_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				genderDefult = 0;
				refreshGenderView();
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
						"Gender",
						String.valueOf(genderDefult));
			}
		});
		refreshGenderView();
	}

	/**
	 * 1 means male and 0 means female, the same values written to the store.
	 */
	private int genderDefult = 1;

	/**
	 * Highlights the chosen option with its pressed drawable and the accent colour, and greys out
	 * the other one.
	 */
	@SuppressLint("NewApi")
	private void refreshGenderView() {
		if (genderDefult == 1) {
			male_image.setBackground(getResources().getDrawable(
					R.drawable.male_press));
			female_image.setBackground(getResources().getDrawable(
					R.drawable.female_nopress));
			male_text.setTextColor(getResources().getColor(
					R.color.title_bar_bg_premier));
			female_text.setTextColor(getResources().getColor(
					R.color.main_gray_text));
		} else {
			male_image.setBackground(getResources().getDrawable(
					R.drawable.male_nopress));
			female_image.setBackground(getResources().getDrawable(
					R.drawable.female_press));
			male_text.setTextColor(getResources().getColor(
					R.color.main_gray_text));
			female_text.setTextColor(getResources().getColor(
					R.color.title_bar_bg_premier));
		}
	}

	/**
	 * Builds the vertical stride ruler with items 0 to 111 and the metric and US unit switches.
	 */
	private void init_step_stride(View view) {
		lvstride = (ListView) view.findViewById(R.id.lvstride);
		stride_tx = (TextView) view.findViewById(R.id.stride_tx);
		stride_unit = (TextView) view.findViewById(R.id.stride_unit);
		int lvstride_height = lvstride.getHeight();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		float scale = dm.density;
		strideItemList = new ArrayList<String>();
		for (int i = 0; i < 112; i++) {
			strideItemList.add(i + "");
		}
		lvstride.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The value reported is the middle visible row: with firstVisibleItem 30 and 7
				// rows visible it is item 30 + 3 = 33. Sending it as a message leaves the label
				// update and the database write to strideHandler.
				String num = strideItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message message = new Message();
				message.what = Stride_CHANGED;
				Bundle bundle = new Bundle();
				bundle.putString("stride", num);
				message.setData(bundle);
				strideHandler.sendMessage(message);
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}

		});
		// The adapter fixes its tick spacing from the unit when it is built, so a unit change has
		// to build a new one, as refreshUnit does.
		strideListAdapter = new ViewAdapter(this, strideItemList, unit, 0);
		lvstride.setAdapter(strideListAdapter);
		unit_metric = (TextView) view.findViewById(R.id.unit_metric);
		unit_us = (TextView) view.findViewById(R.id.unit_us);
		unit_metric.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshUnit(0);
			}
		});
		unit_us.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshUnit(1);
			}
		});
		refreshUnitView();
	}

	/**
	 * Saves the chosen unit (0 metric, 1 US) and reads it back, so unit reflects what was stored.
	 * It then rebuilds the stride and height adapters for the new tick spacing, resets their
	 * selections and sets the weight unit label.
	 */
	private void refreshUnit(int unittemp) {
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"DistanceUnit",
				String.valueOf(unittemp));
		unit = Integer
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper,
						"DistanceUnit", "0"));
		refreshUnitView();
		strideListAdapter = new ViewAdapter(this, strideItemList, unit, 0);
		lvstride.setAdapter(strideListAdapter);
		// setSelection puts the requested row at the top, while the handlers read the middle row;
		// subtracting 10 moves the requested value down toward that middle.
		lvstride.setSelection(Integer.parseInt("45") - 10);// default step stride
		heightListAdapter = new ViewAdapter(this, heightItemList, unit, 0);
		lvheight.setAdapter(heightListAdapter);
		lvheight.setSelection(Integer.parseInt("170") - 10);// default height

		if (unit == 0) {
			weight_unit_text.setText(getResources().getString(
					R.string.weight_unit_kg));
		} else {
			weight_unit_text.setText(getResources().getString(
					R.string.weight_unit_lb));
		}
	}

	/**
	 * Colours the active unit label with the accent colour and the other grey; a unit other than 0
	 * or 1 leaves both unchanged. It also resets the stride ruler's position.
	 */
	private void refreshUnitView() {
		switch (unit) {
		case 0:
			unit_metric.setTextColor(getResources().getColor(
					R.color.title_bar_bg_premier));
			unit_us.setTextColor(getResources()
					.getColor(R.color.main_gray_text));
			break;
		case 1:
			unit_metric.setTextColor(getResources().getColor(
					R.color.main_gray_text));
			unit_us.setTextColor(getResources().getColor(
					R.color.title_bar_bg_premier));
			break;
		default:
			break;
		}
		lvstride.setSelection(Integer.parseInt("45") - 10);// default step stride
	}

	/**
	 * Builds a vertical ruler of heights from 40 to 260, one item per step.
	 */
	private void init_height(View view) {
		lvheight = (ListView) view.findViewById(R.id.lvheight);
		height_tx = (TextView) view.findViewById(R.id.height_tx);
		height_tx_unit = (TextView) view.findViewById(R.id.height_tx_unit);
		heightItemList = new ArrayList<String>();
		int minheight = 40;
		int maxheight = 260;
		for (int i = minheight; i <= maxheight; i++) {
			heightItemList.add(i + "");
		}
		lvheight.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// A callback with no visible rows has no middle row, so it reports nothing.
				if (visibleItemCount == 0) {
					return;
				}
				String num = heightItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message message = new Message();
				message.what = height_CHANGED;
				Bundle bundle = new Bundle();
				bundle.putString("height", num);
				message.setData(bundle);
				heightHandler.sendMessage(message);
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}

		});
		// Tick labels are position + 40, so each tick shows the height held in its row.
		heightListAdapter = new ViewAdapter(this, heightItemList, unit, minheight);
		lvheight.setAdapter(heightListAdapter);

		// The stored height may be a decimal string, hence parseFloat and truncation; when nothing
		// is stored it defaults to 170.
		String heightString = IBraceletplusSQLiteHelper.getRunningData(null,
				"Height", "170");
		lvheight
				.setSelection((int) Float.parseFloat(heightString) - 50);// default
																	// height
	}

	/**
	 * Builds the horizontal birth-year ruler, whose items run from -7 to 157.
	 */
	private void init_birthday(View view) {
		lvbirthday = (HListView) view.findViewById(R.id.lvbirthday);
		birthday_tx = (TextView) view.findViewById(R.id.birthday_tx);

		// items are year offsets from 1900
		birthdayItemList = new ArrayList<String>();
		int minbirth = -7;
		int maxbirth = 157;
		for (int i = minbirth; i <= maxbirth; i++) {
			birthdayItemList.add(i + "");
		}
		lvbirthday.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The middle item's offset plus 1900 is the year sent; offset 90 gives 1990.
				String age = birthdayItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message message = new Message();
				message.what = birthday_CHANGED;
				Bundle bundle = new Bundle();
				age = String.valueOf(Integer.parseInt(age) + 1900);
				bundle.putString("birthday", age);
				message.setData(bundle);
				birthdayHandler.sendMessage(message);
			}

			@Override
			public void onScrollStateChanged(AbsHListView arg0, int arg1) {

			}

		});
		lvbirthday.setHeaderDividersEnabled(true);
		lvbirthday.setFooterDividersEnabled(true);
		// Ticks are labelled position + 1893, which is the year of each row because item 0 holds
		// -7.
		birthdayListAdapter = new HViewAdapter(this, birthdayItemList, 1900 + minbirth);
		lvbirthday.setAdapter(birthdayListAdapter);
		String birthdayString = IBraceletplusSQLiteHelper.getRunningData(null,
				"Birthday", "1990-01-01");
		// Only the year part of the stored yyyy-MM-dd value is used; 1990-01-01 gives
		// setSelection(90).
		lvbirthday.setSelection(Integer.parseInt(birthdayString.split("-")[0])
				- 1900);// default birthday year
	}

	/**
	 * Builds a horizontal weight ruler from 13 to 234. Its ticks are labelled with the same
	 * numbers, because HViewAdapter adds minweight to the position.
	 */
	private void init_weight(View view) {
		lvweight = (HListView) view.findViewById(R.id.lvweight);
		weight_tx = (TextView) view.findViewById(R.id.weight_tx);
		weight_unit_text = (TextView) view.findViewById(R.id.weight_unit_text);

		weightItemList = new ArrayList<String>();
		int minweight = 13;
		int maxweight = 234;
		for (int i = minweight; i <= maxweight; i++) {
			weightItemList.add(i + "");
		}
		lvweight.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (visibleItemCount == 0) {
					return;
				}
				String weight_temp = weightItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message message = new Message();
				message.what = weight_CHANGED;
				Bundle bundle = new Bundle();
				bundle.putString("weight",
						String.valueOf(Integer.parseInt(weight_temp) + 0));
				message.setData(bundle);
				weightHandler.sendMessage(message);
			}

			@Override
			public void onScrollStateChanged(AbsHListView arg0, int arg1) {

			}

		});
		lvweight.setHeaderDividersEnabled(true);
		lvweight.setFooterDividersEnabled(true);
		weightListAdapter = new HViewAdapter(this, weightItemList, minweight);
		lvweight.setAdapter(weightListAdapter);

		String weightString = IBraceletplusSQLiteHelper.getRunningData(null, "Weight", "60");
		// The stored weight may carry a decimal; the default of 60 gives setSelection(40).
		lvweight.setSelection((int) Float.parseFloat(weightString) - 20);// default weight
	}

	/**
	 * All the *_CHANGED codes are 0. That is enough because each Handler only receives the
	 * messages sent by its own ruler.
	 */
	public static final int step_CHANGED = 0;
	/**
	 * Shows the step goal and stores it as goal_step. A goal of 0 is shown but never stored.
	 */
	Handler stepHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int what = msg.what;
			switch (what) {
			case step_CHANGED:
				String num = bundle.getString("step");
				step_tx.setText(num);
				if (Integer.parseInt(num) >= 1) {
					IBraceletplusSQLiteHelper.addRunningData(
							BleFragmentActivity.iBraceletplusHelper,
							"goal_step", num);
				}
				break;
			}
			return true;
		}

	});

	/**
	 * Each sleep item stands for 10 minutes. Item 45 shows 7 hours 30 minutes (45 / 6 = 7, and 45
	 * % 6 = 3, times 10 = 30) and stores goal_sleep as 450; item 0 is shown but not stored.
	 */
	public static final int sleep_CHANGED = 0;
	Handler sleepHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int what = msg.what;
			switch (what) {
			case sleep_CHANGED:
				String sleep_mins = bundle.getString("sleep");
				int hour = Integer.parseInt(sleep_mins) / 6;
				int min = (Integer.parseInt(sleep_mins) % 6) * 10;
				sleep_tx.setText(hour
						+ getResources().getString(R.string.sleep_hour) + min
						+ getResources().getString(R.string.sleep_min));
				if (Integer.parseInt(sleep_mins) >= 1) {
					Log.i("mytest", "select P_GOAL_SLEEP :"
							+ String.valueOf(Integer.parseInt(sleep_mins) * 10));
					IBraceletplusSQLiteHelper.addRunningData(
							BleFragmentActivity.iBraceletplusHelper,
							"goal_sleep",
							String.valueOf(Integer.parseInt(sleep_mins) * 10));
				}
				break;
			}
			return true;
		}

	});

	/**
	 * Builds both goal rulers. The step ruler has items 0 to 106, so item 20 sends 10000 steps.
	 */
	private void init_goal(View view) {
		lvstep = (HListView) view.findViewById(R.id.lvstep);
		step_tx = (TextView) view.findViewById(R.id.step_tx);
		stepItemList = new ArrayList<String>();
		int minstep = 0;
		int maxstep = 106;
		for (int i = minstep; i <= (maxstep); i++) {
			stepItemList.add(i + "");
		}
		lvstep.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				String num = stepItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message message = new Message();
				message.what = step_CHANGED;
				Bundle bundle = new Bundle();
				// each item is 500 steps
				bundle.putString("step", String.valueOf(Integer.parseInt(num)
						* 500));
				message.setData(bundle);
				stepHandler.sendMessage(message);
			}

			@Override
			public void onScrollStateChanged(AbsHListView arg0, int arg1) {

			}

		});
		lvstep.setHeaderDividersEnabled(true);
		lvstep.setFooterDividersEnabled(true);
		stepListAdapter = new StepViewAdapter(this, stepItemList, 0);
		lvstep.setAdapter(stepListAdapter);

		// The stored or default step goal sets the starting row; 5000 gives (5000 - 3000) / 500 =
		// 4.
		int step = Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(null,
				"goal_step", String.valueOf(5000)));
		lvstep.setSelection((step - 3000) / 500);// default step goal

		lvsleep = (HListView) view.findViewById(R.id.lvsleep);
		sleep_tx = (TextView) view.findViewById(R.id.sleep_tx);
		sleepItemList = new ArrayList<String>();
		int minsleep = 0;
		int maxsleep = 152;
		// Sleep items run from 0 to 151, since the upper bound is excluded, which reaches 25 h 10
		// min in 10-minute steps.
		for (int i = minsleep; i < (maxsleep); i++) {
			sleepItemList.add(i + "");
		}
		lvsleep.setOnScrollListener(new AbsHListView.OnScrollListener() {

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				String sleep_mins = sleepItemList.get(firstVisibleItem
						+ visibleItemCount / 2);
				Message message = new Message();
				message.what = sleep_CHANGED;
				Bundle bundle = new Bundle();
				bundle.putString("sleep",
						String.valueOf(Integer.parseInt(sleep_mins) + 0));
				message.setData(bundle);
				sleepHandler.sendMessage(message);
			}

			@Override
			public void onScrollStateChanged(AbsHListView arg0, int arg1) {

			}

		});
		lvsleep.setHeaderDividersEnabled(true);
		lvsleep.setFooterDividersEnabled(true);
		sleepListAdapter = new SleepViewAdapter(this, sleepItemList, 0);
		lvsleep.setAdapter(sleepListAdapter);
		// Position 42 is the tick labelled 7 on the sleep ruler (42 / 6).
		lvsleep.setSelection(42);// default sleep goal
	}

	/**
	 * Draws the step ruler. Every 10th row is a long tick labelled position × 500 + startPoint,
	 * every 5th row a short tick and the rest plain ticks; position 20 shows a long tick labelled
	 * 10000.
	 */
	class StepViewAdapter extends BaseAdapter implements OnItemSelectedListener {
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		private LayoutInflater layoutInflater;
		Context local_context;
		int count = 0;
		private List<String> itemList;
		private int startPoint;
		protected AnimationDrawable adCallBand;

		public StepViewAdapter(Context context, List<String> stepItemList,
				int startPoint) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
			itemList = stepItemList;
			this.startPoint = startPoint;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View listitem = null;
			strideHolder callListStrideHolderB = null;
			if ((position % 10) == 0) {

				listitem = layoutInflater.inflate(R.layout.goal_scale_long,
						null);
				callListStrideHolderB = new strideHolder();
				callListStrideHolderB.stride_listitem_long_tx = (TextView) listitem
						.findViewById(R.id.stride_listitem_long_tx);
				callListStrideHolderB.stride_listitem_long_tx.setText(""
						+ ((position * 500) + startPoint));
			} else if ((position % 5) == 0) {
				listitem = layoutInflater
						.inflate(R.layout.goal_scale_short, null);
			} else {
				listitem = layoutInflater.inflate(R.layout.goal_scale, null);
			}

			return listitem;
		}

		private class strideHolder {
			public TextView stride_listitem_long_tx;
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}

	/**
	 * Draws the sleep ruler at 6 rows per hour. Every 6th row is a long tick labelled with the
	 * hour (position / 6) and every 3rd row a short half-hour tick; position 42 is labelled 7 and
	 * position 45 is short.
	 */
	class SleepViewAdapter extends BaseAdapter implements
			OnItemSelectedListener {
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		private LayoutInflater layoutInflater;
		Context local_context;
		int count = 0;
		private List<String> itemList;
		private int startPoint;
		protected AnimationDrawable adCallBand;

		public SleepViewAdapter(Context context, List<String> stepItemList,
				int startPoint) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
			itemList = stepItemList;
			this.startPoint = startPoint;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View listitem = null;
			strideHolder callListStrideHolderB = null;
			if ((position % 6) == 0) {
				listitem = layoutInflater.inflate(R.layout.goal_scale_long,
						null);
				callListStrideHolderB = new strideHolder();
				callListStrideHolderB.stride_listitem_long_tx = (TextView) listitem
						.findViewById(R.id.stride_listitem_long_tx);
				callListStrideHolderB.stride_listitem_long_tx.setText(""
						+ ((position) / 6));
			} else if ((position % 3) == 0) {
				listitem = layoutInflater
						.inflate(R.layout.goal_scale_short, null);
			} else {
				listitem = layoutInflater.inflate(R.layout.goal_scale, null);
			}

			return listitem;
		}

		private class strideHolder {
			public TextView stride_listitem_long_tx;
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}

	/**
	 * The tick type depends on the value position + startPoint rather than the row: multiples of
	 * 10 get a labelled long tick and multiples of 5 a short tick. On the weight ruler, position 7
	 * is 20 and gets a long tick labelled 20.
	 */
	class HViewAdapter extends BaseAdapter implements OnItemSelectedListener {
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		private LayoutInflater layoutInflater;
		Context local_context;
		int count = 0;
		private List<String> itemList;
		private int startPoint;
		protected AnimationDrawable adCallBand;

		public HViewAdapter(Context context, List<String> stepItemList,
				int startPoint) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
			itemList = stepItemList;
			this.startPoint = startPoint;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View listitem = null;
			strideHolder callListStrideHolderB = null;
			if (((position + startPoint) % 10) == 0) {

				listitem = layoutInflater.inflate(
						R.layout.listitem_scale_long, null);
				callListStrideHolderB = new strideHolder();
				callListStrideHolderB.stride_listitem_long_tx = (TextView) listitem
						.findViewById(R.id.stride_listitem_long_tx);
				callListStrideHolderB.stride_listitem_long_tx
						.setText((position + startPoint) + "");
			} else if (((position + startPoint) % 5) == 0) {
				listitem = layoutInflater.inflate(
						R.layout.listitem_scale_short, null);
			} else {
				listitem = layoutInflater.inflate(R.layout.listitem_scale, null);
			}

			return listitem;
		}

		private class strideHolder {
			public TextView stride_listitem_long_tx;
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}

	/**
	 * Draws a vertical ruler whose spacing comes from the unit: Denominator is 10 for metric and
	 * 12 for US. Long labelled ticks fall on its multiples and short ticks on half of it, 5 or 6;
	 * with unit 1, 72 is long and 66 is short.
	 */
	class ViewAdapter extends BaseAdapter implements OnItemSelectedListener {
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		private LayoutInflater layoutInflater;
		Context local_context;
		int count = 0;
		private List<String> itemList;
		private int unit = 0;
		private int Denominator;
		private int start = 0;

		protected AnimationDrawable adCallBand;

		public ViewAdapter(Context context, List<String> stepItemList, int unit,
				int start) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
			itemList = stepItemList;
			this.unit = unit;
			this.start = start;
			switch (unit) {
			case 0:
				Denominator = 10;
				break;
			case 1:
				Denominator = 12;
				break;
			default:
				break;
			}
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private static final int DEVICE_NEARBY = 0;

		private class strideHolder {
			public TextView stride_listitem_long_tx;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View listitem = null;
			strideHolder callListStrideHolderB = null;
			if (((position + start) % Denominator) == 0) {

				listitem = layoutInflater.inflate(
						R.layout.stride_listitem_long, null);
				callListStrideHolderB = new strideHolder();
				callListStrideHolderB.stride_listitem_long_tx = (TextView) listitem
						.findViewById(R.id.stride_listitem_long_tx);
				callListStrideHolderB.stride_listitem_long_tx
						.setText(String.valueOf((position + start)));
			} else if (((position + start) % (Denominator / 2)) == 0) {
				listitem = layoutInflater.inflate(
						R.layout.stride_listitem_short, null);
			} else {
				listitem = layoutInflater.inflate(
						R.layout.stride_listitem_scale, null);
			}

			return listitem;
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}

	public static final int Stride_CHANGED = 0;
	/**
	 * Metric shows the stride as it is and stores it unchanged. US shows feet and inches (70 gives
	 * 5 feet 10 inches) and stores num / CommonAttributes.CM2INCH rounded half-up to one decimal.
	 * Only positive values are stored, so row 0 is never saved.
	 */
	Handler strideHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int what = msg.what;
			switch (what) {
			case Stride_CHANGED:
				String num = bundle.getString("stride");
				if (unit == 0) {
					stride_tx.setText(num);
					stride_unit.setVisibility(View.VISIBLE);
					stride_unit.setText(getResources().getString(
							R.string.setting_user_info_stepstride_tip2));
				} else {
					stride_tx.setText(Integer.parseInt(num) / 12
							+ getResources().getString(
									R.string.height_unit_feet)
							+ Integer.parseInt(num) % 12
							+ getResources().getString(
									R.string.height_unit_inch));
					stride_unit.setVisibility(View.INVISIBLE);
					// If the value cannot be parsed, num keeps its original text and is stored as
					// it is.
					try {

						float numl = Float.valueOf(num)
								/ CommonAttributes.CM2INCH;
						BigDecimal b = new BigDecimal(numl);
						num = String.valueOf(b.setScale(1, BigDecimal.ROUND_HALF_UP)
								.doubleValue());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

				}
				if (Float.parseFloat(num) > 0) {
					Log.i("mytest", "select stride :" + num);
					IBraceletplusSQLiteHelper.addRunningData(
							BaseActivity.iBraceletplusHelper,
							"StepStride", num);
				}
				break;
			default:
				break;
			}
			return true;
		}

	});
	public static final int height_CHANGED = 0;
	/**
	 * Applies the same display rule to height: metric as it is, US as feet and inches (68 gives 5
	 * feet 8 inches). In US mode it stores num / CommonAttributes.CM2INCH rounded to one decimal
	 * as Height, and only positive values are stored.
	 */
	Handler heightHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int what = msg.what;
			switch (what) {
			case height_CHANGED:
				String num = bundle.getString("height");
				height_tx.setText(num);
				if (unit == 0) {
					height_tx.setText(num);
					height_tx_unit.setVisibility(View.VISIBLE);
					height_tx_unit.setText(getResources().getString(
							R.string.setting_user_info_stepstride_tip2));
				} else {
					height_tx.setText(Integer.parseInt(num) / 12
							+ getResources().getString(
									R.string.height_unit_feet)
							+ Integer.parseInt(num) % 12
							+ getResources().getString(
									R.string.height_unit_inch));
					height_tx_unit.setVisibility(View.INVISIBLE);
					float numl = Float.valueOf(num) / CommonAttributes.CM2INCH;
					BigDecimal b = new BigDecimal(numl);
					num = String.valueOf(b.setScale(1, BigDecimal.ROUND_HALF_UP)
							.doubleValue());

				}
				if (Float.valueOf(num) > 0) {
					Log.i("mytest", "select height :" + num);
					IBraceletplusSQLiteHelper.addRunningData(
							BaseActivity.iBraceletplusHelper,
							"Height", num);
				}

				break;
			default:
				break;
			}
			return true;
		}

	});

	public static final int birthday_CHANGED = 0;
	/**
	 * Shows the year and builds the date with month and day fixed at 01; the argument indexes put
	 * the third argument, the year, first. It only sets birthDay, and refreshBottomView writes it
	 * when the weight page appears.
	 */
	Handler birthdayHandler = new Handler(new Handler.Callback() {

		@SuppressLint("DefaultLocale")
		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int what = msg.what;
			switch (what) {
			case birthday_CHANGED:
				String num = bundle.getString("birthday");
				birthday_tx.setText(num);
				birthDay = String.format("%3$04d-%2$02d-%1$02d", 1, 1,
						Integer.parseInt(num));
				Log.i("mytest", "select birthday :" + birthDay);
				break;
			default:
				break;
			}
			return true;
		}

	});
	public static final int weight_CHANGED = 0;
	/**
	 * Metric stores the shown number as it is. US labels it lb and stores num /
	 * CommonAttributes.KG2LB rounded half-up to one decimal. A value that fails to parse becomes 0
	 * and is then not stored, because only positive values are written.
	 */
	Handler weightHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int what = msg.what;
			switch (what) {
			case weight_CHANGED:
				String num = bundle.getString("weight");
				weight_tx.setText(num);
				if (unit == 0) {
					weight_unit_text.setText(getResources().getString(
							R.string.weight_unit_kg));
				} else {
					weight_unit_text.setText(getResources().getString(
							R.string.weight_unit_lb));
					float numl = 0.0f;
					try {
						numl = Float.valueOf(num);

					} catch (Exception e) {
						e.printStackTrace();
					}
					numl = numl / CommonAttributes.KG2LB;
					BigDecimal b = new BigDecimal(numl);
					num = String.valueOf(b.setScale(1, BigDecimal.ROUND_HALF_UP)
							.doubleValue());

				}

				if (Float.parseFloat(num) > 0) {
					IBraceletplusSQLiteHelper.addRunningData(
							BleFragmentActivity.iBraceletplusHelper,
							"Weight", num);
					Log.i("mytest", "select weight :" + num);
				}

				break;
			default:
				break;
			}
			return true;
		}

	});

	/**
	 * Builds the rows of the nearby device list, one new row view per call.
	 */
	class listDeviceViewAdapter extends BaseAdapter implements
			OnItemSelectedListener {
		float xDown = 0, yDown = 0, xUp = 0, yUp = 0;
		private LayoutInflater layoutInflater;
		Context local_context;
		int count = 0;
		private List<BleDeviceItem> itemList;
		private static final int DEVICE_NEARBY = 0;
		protected AnimationDrawable adCallBand;
		private int type = DEVICE_NEARBY;

		public listDeviceViewAdapter(Context context,
				List<BleDeviceItem> bleItemList) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
			itemList = bleItemList;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BleDeviceItem item = itemList.get(position);
			View listitem = null;
			listitem = layoutInflater.inflate(
					R.layout.fragment_device_listitem_text, null);
			// The holder set on the row, and on its connect icon, carries the MAC that the
			// item-click listener reads back.
			ViewHolder viewHolder = new ViewHolder();
			listitem.setTag(viewHolder);
			viewHolder.name = (TextView) listitem.findViewById(R.id.ItemTitle);
			viewHolder.address = (TextView) listitem
					.findViewById(R.id.ItemDate);
			viewHolder.rssi = (TextView) listitem.findViewById(R.id.ItemRssi);
			viewHolder.signal = (ImageView) listitem.findViewById(R.id.ivSignal);
			ImageView disconnectImage = (ImageView) listitem
					.findViewById(R.id.btConnect);
			disconnectImage.setTag(viewHolder);
			// Without a nickname, the last two MAC octets are appended unless the name already
			// contains "("; "Band" with AA:BB:CC:DD:EE:FF shows as Band(EEFF). This indexing needs
			// six colon-separated parts.
			if (item.getNickname() != null && !item.getNickname().isEmpty()) {
				viewHolder.name.setText(item.getNickname());
			} else {
				String devName = item.getBleDeviceName();
				String mac = item.getBleDeviceAddress();
				String mac_f[] = mac.split(":");
				if (!item.getBleDeviceName().contains("(")) {
					devName = devName + "(" + mac_f[4] + mac_f[5] + ")";
				}

				viewHolder.name.setText(devName);
			}

			viewHolder.address.setText(item.getBleDeviceAddress());
			int rssi = item.getRssi();
			viewHolder.rssi.setText(String.valueOf(rssi));
			// Signal bars come from RSSI: above -50 four bars, above -65 three, above -80 two,
			// above -95 one, otherwise none. For example, -70 shows icon_signal2.
			int resSignal = R.drawable.icon_signal0;
			if (rssi > -50) {
				resSignal = R.drawable.icon_signal4;
			} else if (rssi > -65) {
				resSignal = R.drawable.icon_signal3;
			} else if (rssi > -80) {
				resSignal = R.drawable.icon_signal2;
			} else if (rssi > -95) {
				resSignal = R.drawable.icon_signal1;
			}
			viewHolder.signal.setImageResource(resSignal);
			viewHolder.mac = item.getBleDeviceAddress();
			return listitem;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}

	/**
	 * Holds a row's views plus the device MAC used when the row is tapped.
	 */
	private class ViewHolder {
		TextView name;
		TextView address;
		TextView rssi;
		ImageView signal;
		String mac;
	}

	@Override
	public void onDestroy() {
		float weight = Float
				.parseFloat(IBraceletplusSQLiteHelper.getRunningData(
						BleFragmentActivity.iBraceletplusHelper,
						"Weight", "60"));
		// A stored weight of 0 is replaced by 60. The result is written back and added to the
		// weight history with the current time and the stored user id.
		if (weight == 0) {
			weight = Float.parseFloat("60");
		}
		IBraceletplusSQLiteHelper.addRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"Weight",
				String.valueOf(weight));
		String userId = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"userid", "");

		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(
				BleFragmentActivity.iBraceletplusHelper, weight, 0f,
				System.currentTimeMillis(), 20,
				userId);
		// Unregisters the receiver from init_start_scan and stops any running scan.
		unregisterReceiver(receiver);
		scanDevices(false);

		String tid = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"passport", "");
		// The profile upload runs only when a passport value is stored. It runs on its own thread
		// because the HTTP call blocks.
		if (tid.length() > 0) {
			updateUserInfoThread = new Thread(new updateUserInfoRunnable(false));
			updateUserInfoThread.start();

		}
		super.onDestroy();
	}

	protected Thread updateUserInfoThread;

	// Uploads the stored user profile and returns the raw server response, or "" on failure.
	static String updateUserInfo() {
		String result = "";
		String memberUrl = "https://api.service.example:8081/member";
		HttpPost httpRequest = new HttpPost(memberUrl);
		JSONObject json = new JSONObject();
		// Builds an envelope holding the command, a millisecond-based sequence id, the API version
		// and the source, and a body with the stored profile; each field falls back to the default
		// shown when nothing is stored. The nickname is URL-encoded as UTF-8 and gender is sent as
		// a number.
		try {
			json.put("action_cmd", "user_update");
			json.put("seq_id", String.valueOf(System.currentTimeMillis()));
			json.put("version", SysUtils.getApiVersion());
			json.put("source", "origin");
			JSONObject bodyJson = new JSONObject();
			bodyJson.put("tid", IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"passport", ""));
			bodyJson.put("uid", IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"userid", ""));
			bodyJson.put("vid", SysUtils.getVID());
			bodyJson.put("name", URLEncoder.encode(
					IBraceletplusSQLiteHelper.getRunningData(
							iBraceletplusHelper,
							"nickname", ""),
					"utf-8"));
			bodyJson.put("gender", Integer
					.valueOf(IBraceletplusSQLiteHelper.getRunningData(
							iBraceletplusHelper,
							"Gender", "1")).intValue());
			bodyJson.put("height", IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"Height", "170"));
			bodyJson.put("weight", IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"Weight", "60"));
			bodyJson.put("stride", IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"StepStride", "45"));
			bodyJson.put("birth", IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"Birthday", "1990-01-01"));

			json.put("body", bodyJson);
			StringEntity entity;
			// The JSON text is posted as the raw request body, and the reply body is read back as
			// text.
			entity = new StringEntity(json.toString());
			httpRequest.setEntity(entity);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			HttpEntity httpResultEntity = httpResponse.getEntity();
			result = EntityUtils.toString(httpResultEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Every failure is only logged and leaves result empty, including a non-numeric stored
			// Gender, which throws a number format error.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Runs the blocking upload off the main thread and hands the reply and the logout flag to
	 * updateUserInfoHandler, which runs on the main thread.
	 */
	class updateUserInfoRunnable implements Runnable {
		boolean logout = false;

		public updateUserInfoRunnable(boolean logout) {
			this.logout = logout;
		}

		@Override
		public void run() {

			String result = updateUserInfo();
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("result", result);
			bundle.putBoolean("logout", logout);
			message.setData(bundle);
			updateUserInfoHandler.sendMessage(message);
		}
	}

	/**
	 * Parses the reply. error_code is read as a string, and any code other than 200 goes to
	 * process_authflag. An empty or malformed reply throws and is only logged.
	 */
	Handler updateUserInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();

			String result = bundle.getString("result");
			boolean logout = bundle.getBoolean("logout");
			Log.i("test", "wizard result:" + result);
			try {

				JSONObject jsob = new JSONObject(result);

				int errorCode = Integer
						.valueOf((String) jsob.get("error_code"));
				Log.w("test", "ble wizard result : " + errorCode);
				if (errorCode != 200) {
					process_authflag(jsob);

					return;
				}
			} catch (JSONException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

}
