/*
 * Settings screen for the paired wristband. Each control is seeded from the string key/value store
 * in IBraceletplusSQLiteHelper, writes its new value back to that store on change, then starts
 * BluetoothLeService with a "cmd" extra ("setparams" or "SendFF") so the change reaches the band.
 * HiddenOrShow first hides most rows, then re-shows the ones the device reports support for. It
 * runs once in onCreate and again whenever a device-version broadcast arrives. Taps on other rows
 * open sub-screens, start the OTA updater, or ask the band to erase its data, which is confirmed
 * by a broadcast that the receiver handles.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.OtaActivity;
import com.lanratra.ibraceletplus.smartwristband3.OtaAmiccomupdatorActivity;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.DupSettingAutoSleepInfoActivity;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.DupSettingScreenShowTimeActivity;
import com.lanratra.ibraceletplus.smartwristband3.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.wangjie.wheelview.WheelView;
import com.yc.pedometer.utils.GetFunctionList;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import me.imid.view.SwitchButton;

public class MoreSettingsActivity extends BleFragmentActivity implements OnClickListener 
{
	/**
	 * Row containers bound in onCreate. HiddenOrShow sets their visibility, so each must be bound
	 * before it first runs.
	 */
	private LinearLayout sleep_preferences_layout;
	private LinearLayout  Turnthewrist_layout;
	private LinearLayout  righthand_wear_layout;
	private LinearLayout AaronLi_mode_layout;
	private LinearLayout  motor_shock_layout;
	private LinearLayout device_update_layout;
	private LinearLayout remove_device_data_layout;
	private LinearLayout First_screen_display_layout;
	private TextView First_screen_display_text;
	private LinearLayout screen_showtime_layout;
	private LinearLayout customize_ui_layout;
	private LinearLayout female_reminder_layout;
	private LinearLayout edit_emergency_contact_layout;
	private LinearLayout help_record_layout;
	private LinearLayout auto_test_heart_layout;
	private LinearLayout anti_lost_layout;
	private LinearLayout screen_colorbrightness_layout;
	private TextView tv_colorbrightness;
	private LinearLayout ll_choose_date;
	private TextView tv_choose_date;
	/**
	 * Each switch mirrors one running-data key: anti-lost "Enable_Anti_Lost", wrist turn
	 * "Turnthewrist_switch", right-hand wear "righthand_wear_switch", motor "Enable_MOTOR_SHOCK".
	 */
	private SwitchButton anti_lost_switch;
	private SwitchButton Turn_wrist_switch;
	private SwitchButton righthand_wear_switch;
	private SwitchButton motor_shock_switch;
	/**
	 * Fallback firmware version returned by getdeviceVersion when no per-device entry is stored.
	 * It keeps its initial value in this class.
	 */
	private String deviceVersion="";
	/**
	 * Maps a normalized device key name to an OTA flavour: 1 opens OtaAmiccomupdatorActivity,
	 * anything else OtaActivity. The map is static, so all instances share it, and it is refilled
	 * in each onCreate.
	 */
	public static HashMap<String, Integer> projectCodeTypeOtaMap = new HashMap<String, Integer>();
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy. It only reacts to the two
	 * actions added to the filter there.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION")) {
				// The device has reported its version, so the row visibility is recomputed against
				// the newly stored data.
				HiddenOrShow();
			}else if (action.equals("smartwristband3.ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS")) {
				// Cancelling the pending timeout first keeps the timeout toast from appearing
				// after the success toast.
				handler.removeCallbacks(clearDataTimeout); 
				if (curProgressDlg != null)
					curProgressDlg.hide();
				
				Toast.makeText(MoreSettingsActivity.this, R.string.main_action_clear_all_data_success_tips, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
    /**
     * Binds views, restores every control from stored values, and wires listeners. Finally it
     * computes row visibility and subscribes to the two band broadcasts.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_settings_activity);
	    bStopService =  false;
	    // Filled before any click can reach getProjectCodeTypeOta. Repeated puts overwrite the
	    // same keys, so the map does not grow.
	    initProjectCodeTypeOtaMap();
	    LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
	    llBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MoreSettingsActivity.this.finish();
			}
		});
	
		sleep_preferences_layout=(LinearLayout)findViewById(R.id.sleep_preferences_layout);
		Turnthewrist_layout=(LinearLayout)findViewById(R.id.Turnthewrist_layout);
		righthand_wear_layout=(LinearLayout)findViewById(R.id.righthand_wear_layout);
		AaronLi_mode_layout=(LinearLayout)findViewById(R.id.AaronLi_mode_layout);
		motor_shock_layout=(LinearLayout)findViewById(R.id.motor_shock_layout);
		device_update_layout=(LinearLayout)findViewById(R.id.device_update_layout);
		remove_device_data_layout=(LinearLayout)findViewById(R.id.remove_device_data_layout);
		screen_showtime_layout=(LinearLayout)findViewById(R.id.screen_showtime_layout);
		customize_ui_layout=(LinearLayout)findViewById(R.id.customize_ui_layout);
		female_reminder_layout=(LinearLayout)findViewById(R.id.female_reminder_layout);
		edit_emergency_contact_layout=(LinearLayout)findViewById(R.id.edit_emergency_contact_layout);
		help_record_layout=(LinearLayout)findViewById(R.id.help_record_layout);
		auto_test_heart_layout = (LinearLayout)findViewById(R.id.auto_test_heart_layout);
		screen_colorbrightness_layout=(LinearLayout)findViewById(R.id.screen_colorbrightness_layout);
		tv_colorbrightness=(TextView)findViewById(R.id.tv_colorbrightness);

		ll_choose_date=(LinearLayout)findViewById(R.id.ll_choose_date);

		tv_choose_date=(TextView)findViewById(R.id.tv_choose_date);
		
		screen_showtime_layout.setOnClickListener(this);
		AaronLi_mode_layout.setOnClickListener(this);
		remove_device_data_layout.setOnClickListener(this);
		device_update_layout.setOnClickListener(this);
		sleep_preferences_layout.setOnClickListener(this);
		customize_ui_layout.setOnClickListener(this);
		female_reminder_layout.setOnClickListener(this);
		edit_emergency_contact_layout.setOnClickListener(this);
		help_record_layout.setOnClickListener(this);
		auto_test_heart_layout.setOnClickListener(this);
		
		anti_lost_switch = (SwitchButton)findViewById(R.id.anti_lost_switch);
		Turn_wrist_switch=(SwitchButton)findViewById(R.id.Turn_wrist_switch);
		righthand_wear_switch= (SwitchButton)findViewById(R.id.righthand_wear_switch);
	    motor_shock_switch=(SwitchButton)findViewById(R.id.motor_shock_switch);
		// The stored string defaults to "false". Boolean.valueOf gives true only for "true" (any
		// case), so a corrupt value reads as off.
		String text = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_Anti_Lost",
				String.valueOf(false));
		anti_lost_switch.setChecked(Boolean.valueOf(text));
		// The listener is attached after setChecked, so restoring the saved state does not write
		// it back or send anything to the band.
		anti_lost_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_Anti_Lost",
						String.valueOf(isChecked));
				setparamToDevice();
			}
		});
		String Flip_wrist = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Turnthewrist_switch",
				String.valueOf(true));
		Turn_wrist_switch.setChecked(Boolean.valueOf(Flip_wrist));
		// Unlike the other switches, this one stores its state and then pushes it with
		// setPersonalInfo instead of setparamToDevice.
		Turn_wrist_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 if (Turn_wrist_switch.isChecked()) {
					IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Turnthewrist_switch",String.valueOf(isChecked));
					setPersonalInfo();	 
				 } else {
					IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Turnthewrist_switch",String.valueOf(isChecked));
					setPersonalInfo();	 
				 }
			}
		}); 
		String righthand_wear = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "righthand_wear_switch",
				String.valueOf(false));
		righthand_wear_switch.setChecked(Boolean.valueOf(righthand_wear));
		righthand_wear_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 if (righthand_wear_switch.isChecked()) {
					 IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "righthand_wear_switch",String.valueOf(isChecked));
					 setparamToDevice(); 
				 } else {
					IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "righthand_wear_switch",String.valueOf(isChecked));
					setparamToDevice(); 
				 }
		
			}
		});
		// Motor vibration defaults to on when the key has never been written, as the wrist-turn
		// switch does. Anti-lost and right-hand wear default to off.
		String MOTOR_SHOCK = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_MOTOR_SHOCK",
				String.valueOf(true)); 
		motor_shock_switch.setChecked(Boolean.valueOf(MOTOR_SHOCK));
		motor_shock_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_MOTOR_SHOCK",
						String.valueOf(isChecked));
				setparamToDevice();
			}
		});

		// Bound here because HiddenOrShow, called at the end of onCreate, sets this row's
		// visibility.
		anti_lost_layout=(LinearLayout)findViewById(R.id.anti_lost_layout);

        First_screen_display_text=(TextView)findViewById(R.id.First_screen_display_text);
		First_screen_display_layout=(LinearLayout)findViewById(R.id.First_screen_display_layout);
		// FIRSTSCREEN stores the wheel index as text: "0" for date, "1" for weather. A non-numeric
		// value makes Integer.valueOf throw, and any other number leaves the label as the layout
		// defined it.
		String firstScreenMode = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "FIRSTSCREEN", "0");
		int i =Integer.valueOf(firstScreenMode);
		switch (i){
			case 0:
				First_screen_display_text.setText(getResources().getString(R.string.first_screen_display_date));
				break;
			case 1:
				First_screen_display_text.setText(getResources().getString(R.string.first_screen_display_weather));
				break;
		}
		First_screen_display_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String[] firstScreenStr = new String[]{
						getResources().getString(R.string.first_screen_display_date),
						getResources().getString(R.string.first_screen_display_weather)
				};
				// Each tap builds a fresh wheel, so the list and preselection always reflect the
				// current stored value.
				View outerView = LayoutInflater.from(MoreSettingsActivity.this).inflate(R.layout.wheel_view, null);
				final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
				wv.setItems(Arrays.asList(firstScreenStr));
				wv.setSeletion(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
						"FIRSTSCREEN", "0")));
				new AlertDialog.Builder(MoreSettingsActivity.this).setView(outerView)
						.setTitle(R.string.first_screen_display)
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// The wheel index is used directly as the stored mode, so the
								// order of firstScreenStr must match the 0/1 meanings in the
								// switch above.
								int i = wv.getSeletedIndex();
								switch (i) {
									case 0:
										First_screen_display_text.setText(getResources().getString(R.string.first_screen_display_date));
										break;
									case 1:
										First_screen_display_text.setText(getResources().getString(R.string.first_screen_display_weather));
										break;
								}
 								// The value is saved before the service is started, so the store
 								// already holds the new choice when the SendFF command is issued.
 								IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
										"FIRSTSCREEN", String.valueOf(i));
								Intent BluetoothLeServiceIntent = new Intent(MoreSettingsActivity.this, BluetoothLeService.class);
								Bundle mbundle = new Bundle();
								mbundle.putString("cmd", "SendFF");
								BluetoothLeServiceIntent.putExtras(mbundle);
								BluetoothLeServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startService(BluetoothLeServiceIntent);

							}
						})
						.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.show();

			}
		});


		// Brightness is stored as level 1 to 5, defaulting to "3", while the wheel uses indices 0
		// to 4.
		String colorBrightnessMode = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "P_DEVICE_COLOR_BRIGHTNESS_LEVEL", "3");
		int cb =Integer.valueOf(colorBrightnessMode);
		switch (cb){
			case 1:
				tv_colorbrightness.setText(getResources().getString(R.string.colorbrightness_level_1));
				break;
			case 2:
				tv_colorbrightness.setText(getResources().getString(R.string.colorbrightness_level_2));
				break;
			case 3:
				tv_colorbrightness.setText(getResources().getString(R.string.colorbrightness_level_3));
				break;
			case 4:
				tv_colorbrightness.setText(getResources().getString(R.string.colorbrightness_level_4));
				break;
			case 5:
				tv_colorbrightness.setText(getResources().getString(R.string.colorbrightness_level_5));
				break;
		}
		screen_colorbrightness_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                String[] brightnessStr = new String[]{
                        getResources().getString(R.string.colorbrightness_level_1),
                        getResources().getString(R.string.colorbrightness_level_2),
                        getResources().getString(R.string.colorbrightness_level_3),
                        getResources().getString(R.string.colorbrightness_level_4),
                        getResources().getString(R.string.colorbrightness_level_5)
                };
                View outerView = LayoutInflater.from(MoreSettingsActivity.this).inflate(R.layout.wheel_view, null);
                final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
                wv.setItems(Arrays.asList(brightnessStr));
                // Stored level minus one gives the wheel index, e.g. stored "3" preselects index
                // 2, the third entry.
                wv.setSeletion(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
                        "P_DEVICE_COLOR_BRIGHTNESS_LEVEL", "3"))-1);
                // The wheel's live selection is ignored. Only the index read when OK is pressed is
                // applied.
                wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                    }
                });

                new AlertDialog.Builder(MoreSettingsActivity.this).setView(outerView)
                        .setTitle(R.string.colorbrightness)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                int i = wv.getSeletedIndex();
                                switch (i) {
                                    case 0:
                                        tv_colorbrightness.setText(getResources().getString(R.string.colorbrightness_level_1));
                                        break;
                                    case 1:
                                        tv_colorbrightness.setText(getResources().getString(R.string.colorbrightness_level_2));
                                        break;
                                    case 2:
                                        tv_colorbrightness.setText(getResources().getString(R.string.colorbrightness_level_3));
                                        break;
                                    case 3:
                                        tv_colorbrightness.setText(getResources().getString(R.string.colorbrightness_level_4));
                                        break;
                                    case 4:
                                        tv_colorbrightness.setText(getResources().getString(R.string.colorbrightness_level_5));
                                        break;
                                }
                                // Index plus one converts back to a level, e.g. the last entry,
                                // index 4, is saved as "5".
                                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
                                        "P_DEVICE_COLOR_BRIGHTNESS_LEVEL", String.valueOf(i+1));
                                Intent BluetoothLeServiceIntent = new Intent(MoreSettingsActivity.this, BluetoothLeService.class);
                                Bundle mbundle = new Bundle();
                                mbundle.putString("cmd", "SendFF");
                                BluetoothLeServiceIntent.putExtras(mbundle);
                                BluetoothLeServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startService(BluetoothLeServiceIntent);

                            }
                        })
                        .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();

            }
        });

		//日期的显示
		String chooseDateMode = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "P_CHOOSE_DATE_MODE", "0");
		// P_CHOOSE_DATE_MODE is "0" for the first date style and "1" for the second. Other numbers
		// leave the label unchanged.
		int chooseDate =Integer.valueOf(chooseDateMode);
		switch (chooseDate){
			case 0:
				tv_choose_date.setText(getResources().getString(R.string.choose_date_mode1));
				break;
			case 1:
				tv_choose_date.setText(getResources().getString(R.string.choose_date_mode2));
				break;
		}

		ll_choose_date.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

				String firstString ;
				String secondStrong ;
				// Each option is previewed with today's date in the device's default time zone:
				// month then day for the first entry, day then month for the second.
				SimpleDateFormat dateFormat1 = new SimpleDateFormat("MM/dd");
				Date nowtime = new Date();
				String timeString12 = dateFormat1.format(nowtime);

				SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM");
				String timeString13 = dateFormat2.format(nowtime);
				firstString= getResources().getString(R.string.choose_date_mode1)+" "+timeString12;
				secondStrong= getResources().getString(R.string.choose_date_mode2)+" "+timeString13;

                String[] dateStr = new String[]{
						firstString,secondStrong
                };
                View outerView = LayoutInflater.from(MoreSettingsActivity.this).inflate(R.layout.wheel_view, null);
                final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
                wv.setItems(Arrays.asList(dateStr));
                wv.setSeletion(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
                        "P_CHOOSE_DATE_MODE", "0")));
                wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {

                    }
                });

                new AlertDialog.Builder(MoreSettingsActivity.this).setView(outerView)
                        .setTitle(R.string.choose_date)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // As with the first-screen wheel, the entry order defines the
                                // stored value: index 0 pairs with the month-first preview, index
                                // 1 with the day-first one.
                                int i = wv.getSeletedIndex();
                                switch (i) {
                                    case 0:
                                        tv_choose_date.setText(getResources().getString(R.string.choose_date_mode1));
                                        break;
                                    case 1:
                                        tv_choose_date.setText(getResources().getString(R.string.choose_date_mode2));
                                        break;
                                }
                                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
                                        "P_CHOOSE_DATE_MODE", String.valueOf(i));

								// This setting is pushed with the "setparams" command, the same
								// one setparamToDevice sends, and not with SendFF.
								Intent setparamIntent = new Intent(MoreSettingsActivity.this, BluetoothLeService.class);
								Bundle mbundle = new Bundle();
								mbundle.putString("cmd", "setparams");
								setparamIntent.putExtras(mbundle);
								setparamIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startService(setparamIntent);

                            }
                        })
                        .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();

            }
        });




		// Runs once using whatever is already stored, before any new version broadcast can arrive.
		HiddenOrShow();
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION");
		filter.addAction("smartwristband3.ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS");
		// Registration comes last, after every view HiddenOrShow touches is bound, because the
		// receiver may call it at once.
		registerReceiver(receiver, filter);
	}


	/**
	 * Shared path for the anti-lost, right-hand and motor switches: starts BluetoothLeService with
	 * cmd "setparams" and no other extras.
	 */
	protected void setparamToDevice() {
		Intent setparamIntent = new Intent(MoreSettingsActivity.this, BluetoothLeService.class);
		Bundle mbundle = new Bundle();
		mbundle.putString("cmd", "setparams");
		setparamIntent.putExtras(mbundle);
		setparamIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(setparamIntent);
	}
 
	/**
	 * The handler, progress dialog and timeout runnable are shared between the clear-data flow and
	 * the broadcast receiver, which cancels the runnable on success.
	 */
	private Handler handler = new Handler();
	private ProgressDialog curProgressDlg = null;
	/**
	 * Timeout path for the clear-data request. It hides the progress dialog and shows the timeout
	 * toast. The success broadcast removes it from the handler before it can run.
	 */
	private Runnable clearDataTimeout = new Runnable() {
		@Override
		public void run() {
			curProgressDlg.hide();
			Toast.makeText(MoreSettingsActivity.this, R.string.main_action_clear_all_data_timeout_tips, Toast.LENGTH_SHORT).show();
		}  
	};
	/**
	 * Builds the key from the stored device address with colons removed, e.g. "AA:BB:CC:DD:EE:FF"
	 * gives "device_fw_AABBCCDDEEFF". With no address the key is just "device_fw_". If the key is
	 * not stored, deviceVersion is returned.
	 */
	public String getdeviceVersion(){
		BleDeviceItem curBleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String deviceMac = "";
		if (curBleDeviceItem.getBleDeviceAddress() != null)
			deviceMac = curBleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		return IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "device_fw_" + deviceMac, deviceVersion);
	}
	
	/**
	 * Resets rows to a known state on every call. Support checks run only when the stored device
	 * has a name, so with no name only the device-update row and rows this method leaves alone
	 * stay visible.
	 */
	private void HiddenOrShow(){
		BleDeviceItem curBleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		SysUtils.hexStr2Str(getdeviceVersion());
		AaronLi_mode_layout.setVisibility(View.GONE);
		righthand_wear_layout.setVisibility(View.GONE);
	 	motor_shock_layout.setVisibility(View.GONE);
		Turnthewrist_layout.setVisibility(View.GONE);
		// The firmware-update row is the only one this method always shows. Connection checks
		// happen when it is tapped.
		device_update_layout.setVisibility(View.VISIBLE);
		sleep_preferences_layout.setVisibility(View.GONE);
		remove_device_data_layout.setVisibility(View.GONE);
		// These rows are hidden here and nothing below makes them visible again, so after this
		// method they stay hidden whatever the device supports.
		First_screen_display_layout.setVisibility(View.GONE);
		customize_ui_layout.setVisibility(View.GONE);
		female_reminder_layout.setVisibility(View.GONE);
		edit_emergency_contact_layout.setVisibility(View.GONE);
		help_record_layout.setVisibility(View.GONE);
		auto_test_heart_layout.setVisibility(View.GONE);
		screen_colorbrightness_layout.setVisibility(View.GONE);
		ll_choose_date.setVisibility(View.GONE);

		if (curBleDeviceItem.getBleDeviceName() != null){
			//是否支持防丢器
			boolean IS_SUPPORT_BAND_LOST_FUNCTION = GetFunctionList.isSupportFunction_Second(this.getActivity(),4);
			Log.i(TAG,"IS_SUPPORT_BAND_LOST_FUNCTION "+IS_SUPPORT_BAND_LOST_FUNCTION);
			anti_lost_layout.setVisibility(IS_SUPPORT_BAND_LOST_FUNCTION ? View.VISIBLE : View.GONE);

			//是否显示翻腕亮屏
			boolean IS_SUPPORT_RAISE_HAND_BRIGHT = GetFunctionList.isSupportFunction(this.getActivity(),64);
			Log.i(TAG,"IS_SUPPORT_RAISE_HAND_BRIGHT "+IS_SUPPORT_RAISE_HAND_BRIGHT);
			Turnthewrist_layout.setVisibility(IS_SUPPORT_RAISE_HAND_BRIGHT ? View.VISIBLE : View.GONE);

			//是否支持手表盘换戴右手
			boolean IS_SUPPORT_DIAL_SWITCH = GetFunctionList.isSupportFunction(this.getActivity(),2048);
			Log.i(TAG,"IS_SUPPORT_DIAL_SWITCH "+IS_SUPPORT_DIAL_SWITCH);
			righthand_wear_layout.setVisibility(IS_SUPPORT_DIAL_SWITCH ? View.VISIBLE : View.GONE);

			//是否显示勿扰模式
			boolean IS_SUPPORT_Do_NOT_DISTURB = GetFunctionList.isSupportFunction(this.getActivity(),8);
			Log.i(TAG,"IS_SUPPORT_Do_NOT_DISTURB "+IS_SUPPORT_Do_NOT_DISTURB);
			AaronLi_mode_layout.setVisibility(IS_SUPPORT_Do_NOT_DISTURB ? View.VISIBLE : View.GONE);

			//是否支持定制化界面
			boolean IS_SUPPORT_CUSTOMIZED_BRACELET_INTERFACE = GetFunctionList.isSupportFunction(this.getActivity(),32768);
			Log.i(TAG,"IS_SUPPORT_CUSTOMIZED_BRACELET_INTERFACE "+IS_SUPPORT_CUSTOMIZED_BRACELET_INTERFACE);
			customize_ui_layout.setVisibility(IS_SUPPORT_CUSTOMIZED_BRACELET_INTERFACE ? View.VISIBLE : View.GONE);
			// The female-reminder row depends on MatchUtil.supportFemale rather than a
			// GetFunctionList flag.
			female_reminder_layout.setVisibility(MatchUtil.supportFemale(this) ? View.VISIBLE : View.GONE);

		}
	}

	/**
	 * Normalizes the advertised name with SysUtils.getDeviceKeyName and looks it up. An unknown
	 * name returns 0, and so does "power watch", so both open OtaActivity.
	 */
	protected int getProjectCodeTypeOta(String deviceName) {
		String keyName = SysUtils.getDeviceKeyName(deviceName);//  get right project code
		if (projectCodeTypeOtaMap.containsKey(keyName)) {
			return projectCodeTypeOtaMap.get(keyName);
		}
		return 0;
	}
	/**
	 * Only "power watch" maps to 0. Every other listed name maps to 1 and uses the Amiccom
	 * updater.
	 */
	private void initProjectCodeTypeOtaMap() {
		projectCodeTypeOtaMap.put("power watch", 0);
		projectCodeTypeOtaMap.put("power watch+", 1);
		projectCodeTypeOtaMap.put("power watch2", 1);
		projectCodeTypeOtaMap.put("PL-3330", 1);
		projectCodeTypeOtaMap.put("Smart Watch", 1);
		projectCodeTypeOtaMap.put("CA2105", 1);
		projectCodeTypeOtaMap.put("AQ134",1);
		projectCodeTypeOtaMap.put("TOUCHGO2.5",1);
		projectCodeTypeOtaMap.put("BTD0176",1);
	}

	/**
	 * Matches the registerReceiver call in onCreate. Unregistering before super stops broadcasts
	 * from touching views while the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	/**
	 * Reads "cur_ble_state", defaulting to "0". States 0 and 1 count as not connected and any
	 * other number as connected, e.g. "2" returns true. A non-numeric value makes Integer.valueOf
	 * throw.
	 */
	public boolean isBleStateConnected()
	{ 
		String cur_ble_state_str = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0));
		int cur_ble_state = Integer.valueOf(cur_ble_state_str);
		if (cur_ble_state == 0 || cur_ble_state == 1) {
			return false;
		}
		return true;
	}

	/**
	 * One Intent is reused for every row. Each case only sets its target class, and the OTA case
	 * may return without starting anything.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
        BleDeviceItem curBleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        curBleDeviceItem.getBleDeviceName();
		switch (v.getId()) {


		 case R.id.sleep_preferences_layout:
		  intent.setClass(MoreSettingsActivity.this, DupSettingAutoSleepInfoActivity.class);
		  startActivity(intent);
		  break;

		 case R.id.edit_emergency_contact_layout:
		  intent.setClass(MoreSettingsActivity.this, EmergencyContactActivity.class);
		  startActivity(intent);
		  break;

		 case R.id.screen_showtime_layout:
		  intent.setClass(MoreSettingsActivity.this, DupSettingScreenShowTimeActivity.class);
		  startActivity(intent);
		  break;

		 case R.id.AaronLi_mode_layout:
		  intent.setClass(MoreSettingsActivity.this, AaronLiModeActivity.class);
		  // Unlike the other rows, this screen is started for a result with request code 102.
		  startActivityForResult(intent, 102);
		  break;

		 case R.id.device_update_layout:
		  int cur_ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "cur_ble_state",
					String.valueOf(0)));
		  // Same disconnected test as isBleStateConnected, plus a missing stored address. Either
		  // one shows the "not available" dialog and returns before any OTA screen starts.
		  if ((curBleDeviceItem.getBleDeviceAddress() == null) || cur_ble_state == 0 || cur_ble_state == 1) {
		   new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.app_device_error_not_available))
		     .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		      }
		     }).show();
		   return;
		  } else {
				// A device name mapping to 1 in projectCodeTypeOtaMap selects
				// OtaAmiccomupdatorActivity. Any other name, including an unknown one, selects
				// OtaActivity.
				intent.setClass(this, getProjectCodeTypeOta(curBleDeviceItem.getBleDeviceName()) == 1 ? OtaAmiccomupdatorActivity.class : OtaActivity.class);
		   startActivity(intent);
		  }
		  break;

		 case R.id.remove_device_data_layout:
		  // Erasing is offered only while connected. Otherwise a toast asks the user to connect
		  // first.
		  if (isBleStateConnected()) {
		   new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.main_action_clear_all_data_confirm))
		     .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {

		       // Sends the erase command. Completion is reported asynchronously through
		       // ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS, which the receiver turns into the success
		       // toast.
		       writeCommandToBLE.deleteDevicesAllData();
		      }
		     }).setNegativeButton(R.string.action_cancel, null).show();

		  } else {
		   Toast.makeText(this, R.string.app_need_connect_band_for_clear_data_tips, Toast.LENGTH_SHORT).show();
		  }
		  break;

		 case R.id.customize_ui_layout:
		  intent.setClass(MoreSettingsActivity.this, CustomizeUiActivity.class);
		  startActivity(intent);
		  break;

		 case R.id.female_reminder_layout:
		  intent.setClass(MoreSettingsActivity.this, FemaleReminderCalendarActivity.class);
		  startActivity(intent);
		  break;

			case R.id.help_record_layout:
				intent.setClass(MoreSettingsActivity.this, HelpRecordActivity.class);
				startActivity(intent);
				break;

			case R.id.auto_test_heart_layout:
				intent.setClass(MoreSettingsActivity.this, HeartRateIntervalActivity.class);
				startActivity(intent);
				break;
		}
	} 
	
}
