/*
 * Android settings screen for the heart-rate alarm: it loads the upper threshold, lower threshold
 * and on/off flag from the app's SQLite running-data store, shows them, and writes each change
 * back as soon as the user confirms it. Each threshold row is shown only when the device reports
 * support for that function, and opens a number-picker dialog limited to that threshold's range.
 * The sync row shows a blocking loading dialog and calls the inherited setPersonalInfo. A
 * broadcast receiver, registered in init and unregistered in onDestroy, replaces that loading
 * dialog with a success or error message.
 */
package com.lanratra.ibraceletplus.smartwristband3.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband3.widget.LoadingDialog;
import com.yc.pedometer.utils.GetFunctionList;

import me.imid.view.SwitchButton;

public class HeartSetActivity extends BleFragmentActivity {
	private Boolean isHasMin = false;
   
	private String connectDeviceFw;
	
	
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private LinearLayout heart_alarmLayout;
	private TextView heart_alarmText;
	private LoadingDialog operatingDialog;
	private String Heart_Alarm_Text; 
	
	private LinearLayout heart_alarmLayout_min;
	private String Heart_Alarm_Text_min; 
	private TextView heart_alarmText_min;
	private SwitchButton heart_alarmSwitchButton;
	private Boolean Heart_Alarm;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_heart_set);
		
		initdeviceHeartSupport();

		bStopService = false;

		 init();

	}
	
	/**
	 * Reads the connected device's version from MainActivity and converts it from a hex string
	 * with SysUtils.hexStr2Str; the result is kept in connectDeviceFw.
	 */
	private void initdeviceHeartSupport(){
		
		connectDeviceFw=MainActivity.getdeviceVersion();
		connectDeviceFw =SysUtils.hexStr2Str(connectDeviceFw);

		
	}
		
	private void init() {
	
		// One helper opened on smartwristband3.db (version 1) serves every read and write on this
		// screen, including those made by the listeners below.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "smartwristband3.db", null, 1);
		
		heart_alarmText = (TextView) findViewById(R.id.heart_alarmText);
		// Falls back to "180" when nothing is stored yet; the label always shows the number
		// followed by " BPM".
		Heart_Alarm_Text = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Heart_Alarm_text", "180");
		heart_alarmText.setText(Heart_Alarm_Text + " BPM");
		
		
		heart_alarmText_min = (TextView) findViewById(R.id.heart_alarmText_min);
		Heart_Alarm_Text_min = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Heart_Alarm_text_min", "40");
		heart_alarmText_min.setText(Heart_Alarm_Text_min + " BPM");
		
		
		heart_alarmSwitchButton = (SwitchButton)this.findViewById(R.id.heart_alarmSwitchButton);
	    // The flag is stored as the text "true" or "false"; Boolean.valueOf gives false for any
	    // other text, so an empty store reads as off.
	    Heart_Alarm = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Heart_Alarm", String.valueOf(false)));
	    // The saved state is applied before the listener is attached, so restoring it does not
	    // trigger a write back to the store.
	    heart_alarmSwitchButton.setChecked(Heart_Alarm);   
		heart_alarmSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Heart_Alarm", String.valueOf(isChecked));
			}
		});
		
		
		heart_alarmLayout = (LinearLayout) findViewById(R.id.heart_alarmLayout);
		// 128: device function flag for the maximum heart rate alarm
		Boolean isSupportMax = GetFunctionList.isSupportFunction(getActivity(), 128);	
		Log.i(TAG, "IS_SUPPORT_MAX_HEAR_RATE_ALARM " + isSupportMax);
    	// GONE rather than INVISIBLE, so an unsupported row takes up no space in the layout.
    	heart_alarmLayout.setVisibility(isSupportMax ? View.VISIBLE : View.GONE);		
		
		heart_alarmLayout.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {
  
				LayoutInflater factory = (LayoutInflater)heart_alarmLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent because the view is handed to the dialog below.
				final View view = factory.inflate(R.layout.set_heart, null);	
				final NumberPicker set_heart=(NumberPicker)view.findViewById(R.id.set_heart);
				set_heart.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);//不可编辑
				// The upper threshold may range from 100 to 180; the default of 180 is the top of
				// this range.
				set_heart.setMaxValue(180); //设置最大值
				set_heart.setMinValue(100); //设置最小值
				
				// The stored value is read again on every click, so the picker opens at the last
				// saved value (for example, a stored "150" opens at 150). Integer.parseInt
				// requires that stored value to be numeric.
				Heart_Alarm_Text = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Heart_Alarm_text", "180");
                set_heart.setValue(Integer.parseInt(Heart_Alarm_Text));
			
				new AlertDialog.Builder(HeartSetActivity.this)
				.setView(view)
				.setTitle(R.string.heart_Alarm_text)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {									
					@Override
					public void onClick(DialogInterface dialog, int which)  {
						// OK copies the picked value to the label and the store; Cancel has a null
						// listener, so it only closes the dialog and leaves both unchanged.
						int heartNumber = set_heart.getValue();
						heart_alarmText.setText(heartNumber + " BPM");
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Heart_Alarm_text", String.valueOf(heartNumber));
						 
					}
				})
				.setNegativeButton(R.string.action_cancel, null).show();
				
				
			}
		});
		
		
		heart_alarmLayout_min= (LinearLayout) findViewById(R.id.heart_alarmLayout_min);
		// 2048: device function flag for the minimum heart rate alarm
		Boolean isSupportMin =  GetFunctionList.isSupportFunction(getActivity(), 2048);
		Log.i(TAG, "IS_SUPPORT_MIN_HEAR_RATE_ALARM " + isSupportMin);
		heart_alarmLayout_min.setVisibility(isSupportMin ? View.VISIBLE : View.GONE);		
		heart_alarmLayout_min.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {
  
				LayoutInflater factory = (LayoutInflater)heart_alarmLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view = factory.inflate(R.layout.set_heart, null);	
				final NumberPicker set_heart=(NumberPicker)view.findViewById(R.id.set_heart);
				set_heart.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);//不可编辑
				// The lower threshold may range from 40 to 100; the upper picker starts at 100, so
				// a saved lower value can never be above a saved upper value.
				set_heart.setMaxValue(100); //设置最大值
				set_heart.setMinValue(40); //设置最小值
				
				// The default of 40 is both the lower end of the range and the value shown in
				// init.
				Heart_Alarm_Text_min = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Heart_Alarm_text_min", "40");
                set_heart.setValue(Integer.parseInt(Heart_Alarm_Text_min));
			
				new AlertDialog.Builder(HeartSetActivity.this)
				.setView(view)
				.setTitle(R.string.heart_Alarm_text_min)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {									
					@Override
					public void onClick(DialogInterface dialog, int which)  {
						int heartNumber = set_heart.getValue();
						heart_alarmText_min.setText(heartNumber + " BPM");
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Heart_Alarm_text_min", String.valueOf(heartNumber));
						 
					}
				})
				.setNegativeButton(R.string.action_cancel, null).show();
				
				
			}
		});
		
		
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				HeartSetActivity.this.finish();				
			}
		});
		
		// Saving locally does not reach the band; this row is the step that sends the current
		// settings to it.
		LinearLayout llSync = (LinearLayout) findViewById(R.id.llSync);
		llSync.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				setheartThresholdToDevice();

			}
		});
		
		// Both actions are plain strings that must match the ones sent elsewhere; the registration
		// is paired with unregisterReceiver in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
		filter.addAction("HeartSetActivity_ERROR");
		registerReceiver(receiver, filter);
		
	}
	
	
	private void setheartThresholdToDevice(){
	
		
		// A new dialog is built for each sync. Touching outside it does not close it, so it stays
		// up until one of the two broadcasts arrives.
		operatingDialog = new LoadingDialog(this);

		operatingDialog.setTips(getResources().getString(R.string.heart_save));
		operatingDialog.setCanceledOnTouchOutside(false);
		operatingDialog.show();
		
		setPersonalInfo();
	    
	}
	
	

	/**
	 * Both branches act only while operatingDialog is non-null and then set it to null. A repeated
	 * broadcast, or one arriving when no sync is pending, therefore changes nothing.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			
			 // Success: the loading dialog is hidden and dismissed, and a confirmation message is
			 // shown instead.
			 if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS")){
				 if (operatingDialog != null) {
						operatingDialog.hide();
						operatingDialog.dismiss();
						operatingDialog = null;
						// The OK button has an empty handler; pressing it just closes the message.
						new AlertDialog.Builder(HeartSetActivity.this)
							.setMessage(getResources().getString(R.string.heart_save_success))
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							}).show();
				 }
			 }
			 else if(action.equals("HeartSetActivity_ERROR")){
					if (operatingDialog != null) {
						operatingDialog.hide();
						operatingDialog.dismiss();
						operatingDialog = null;
						new AlertDialog.Builder(HeartSetActivity.this)
							.setMessage(getResources().getString(R.string.heart_save_error))
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							}).show();
					}
			 }
		}
	};

	
	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, matching the registration made in init.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
