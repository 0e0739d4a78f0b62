/*
 * Edits one of four wristband alarm slots, chosen by the "alarm_id" extra, and can push the slot
 * to a connected device. onCreate maps the slot to its key names in the running-data store, then
 * initDb opens the helper and registers the receiver, and createList builds the three tables from
 * the stored values. Each edit is written to the store at once: the enable switch, the time
 * dialog, and the day screen reached through startActivityForResult. Each edit except the switch
 * then calls createList again to refresh the labels. The bToast flag, shared by the Set button and
 * the receiver, lets only the first success broadcast after a Set tap raise a toast.
 */
package com.lanratra.ibraceletplus.smartwristband3.theme.premier;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
import com.wangjie.wheelview.WheelView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import me.imid.view.SwitchButton;

public class DupSettingAlarmClockInfoActivity extends BleFragmentActivity {

	/**
	 * Three separate tables: an enable switch, an alarm time row, and a repeat-days row. The index
	 * passed to each click listener counts rows within its own table only.
	 */
	UITableView   functionSwitch;
	UITableView   functionParam;
	UITableView   functionPeriod;

	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	/**
	 * Selects which set of key strings the rest of the class reads and writes.
	 */
	private int alarm_id;
	/**
	 * Key names into the running-data store; each *Default field is the string returned when its
	 * key has no stored value. Flags are stored as "true"/"false", numbers as decimal strings.
	 */
	private String clockEnable;
	private String clockEnableDefault;
	private String clockHour;
	private String clockHourDefault;
	private String clockMinute;
	private String clockMinuteDefault;
	private String clockSmart;
	private String clockSmartDefault;
	/**
	 * Seven day keys, indexed 0 to 6, matched by position to clockPeriodDefault and to the title
	 * arrays in createList and FunctionPeriodClickListener.
	 */
	private String[] clockPeriod = new String[7];
	private String[] clockPeriodDefault = new String[7];

	private TextView tvData;
	/**
	 * While true, the receiver ignores success broadcasts. The Set button clears it and the
	 * receiver sets it again after one toast, so broadcasts before any tap show nothing.
	 */
	private boolean bToast  = true;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_notify_alarm_clock);

		// A missing extra gives slot 1.
		alarm_id        = getIntent().getIntExtra("alarm_id", 1);

		// The cases differ only in the slot number inside the keys, and slot 4's time and smart
		// keys carry an extra "_1" suffix. Defaults are the same for every slot: off, 07:00, smart
		// 0, days 0 to 4 on, 5 and 6 off. A value outside 1 to 4 matches no case and leaves every
		// key null.
		switch(alarm_id) {
		case 1:
		   clockEnable        = "Enable_Alarm_1_Clock";
		   clockHour          = "Enable_Alarm_1_Clock_Hour";
		   clockMinute        = "Enable_Alarm_1_Clock_Minute";
		   clockSmart         = "Enable_Alarm_1_Clock_Smart_Alarm";
		   clockEnableDefault = "false";
		   clockHourDefault   = "7";
		   clockMinuteDefault = "0";
		   clockSmartDefault  = "0";

		   clockPeriod[0] = "Enable_Alarm_1_Clock_Period_1";
		   clockPeriod[1] = "Enable_Alarm_1_Clock_Period_2";
		   clockPeriod[2] = "Enable_Alarm_1_Clock_Period_3";
		   clockPeriod[3] = "Enable_Alarm_1_Clock_Period_4";
		   clockPeriod[4] = "Enable_Alarm_1_Clock_Period_5";
		   clockPeriod[5] = "Enable_Alarm_1_Clock_Period_6";
		   clockPeriod[6] = "Enable_Alarm_1_Clock_Period_7";

		   clockPeriodDefault[0] = "true";
		   clockPeriodDefault[1] = "true";
		   clockPeriodDefault[2] = "true";
		   clockPeriodDefault[3] = "true";
		   clockPeriodDefault[4] = "true";
		   clockPeriodDefault[5] = "false";
		   clockPeriodDefault[6] = "false";
			break;

		case 2:
		   clockEnable        = "Enable_Alarm_2_Clock";
		   clockHour          = "Enable_Alarm_2_Clock_Hour";
		   clockMinute        = "Enable_Alarm_2_Clock_Minute";
		   clockSmart         = "Enable_Alarm_2_Clock_Smart_Alarm";
		   clockEnableDefault = "false";
		   clockHourDefault   = "7";
		   clockMinuteDefault = "0";
		   clockSmartDefault  = "0";

		   clockPeriod[0] = "Enable_Alarm_2_Clock_Period_1";
		   clockPeriod[1] = "Enable_Alarm_2_Clock_Period_2";
		   clockPeriod[2] = "Enable_Alarm_2_Clock_Period_3";
		   clockPeriod[3] = "Enable_Alarm_2_Clock_Period_4";
		   clockPeriod[4] = "Enable_Alarm_2_Clock_Period_5";
		   clockPeriod[5] = "Enable_Alarm_2_Clock_Period_6";
		   clockPeriod[6] = "Enable_Alarm_2_Clock_Period_7";

		   clockPeriodDefault[0] = "true";
		   clockPeriodDefault[1] = "true";
		   clockPeriodDefault[2] = "true";
		   clockPeriodDefault[3] = "true";
		   clockPeriodDefault[4] = "true";
		   clockPeriodDefault[5] = "false";
		   clockPeriodDefault[6] = "false";
			break;

		case 3:
		   clockEnable        = "Enable_Alarm_3_Clock";
		   clockHour          = "Enable_Alarm_3_Clock_Hour";
		   clockMinute        = "Enable_Alarm_3_Clock_Minute";
		   clockSmart         = "Enable_Alarm_3_Clock_Smart_Alarm";
		   clockEnableDefault = "false";
		   clockHourDefault   = "7";
		   clockMinuteDefault = "0";
		   clockSmartDefault  = "0";

		   clockPeriod[0] = "Enable_Alarm_3_Clock_Period_1";
		   clockPeriod[1] = "Enable_Alarm_3_Clock_Period_2";
		   clockPeriod[2] = "Enable_Alarm_3_Clock_Period_3";
		   clockPeriod[3] = "Enable_Alarm_3_Clock_Period_4";
		   clockPeriod[4] = "Enable_Alarm_3_Clock_Period_5";
		   clockPeriod[5] = "Enable_Alarm_3_Clock_Period_6";
		   clockPeriod[6] = "Enable_Alarm_3_Clock_Period_7";

		   clockPeriodDefault[0] = "true";
		   clockPeriodDefault[1] = "true";
		   clockPeriodDefault[2] = "true";
		   clockPeriodDefault[3] = "true";
		   clockPeriodDefault[4] = "true";
		   clockPeriodDefault[5] = "false";
		   clockPeriodDefault[6] = "false";
			break;

		case 4:
		   clockEnable        = "Enable_Alarm_4_Clock";
		   clockHour          = "Enable_Alarm_4_Clock_Hour_1";
		   clockMinute        = "Enable_Alarm_4_Clock_Minute_1";
		   clockSmart         = "Enable_Alarm_4_Clock_Smart_Alarm_1";
		   clockEnableDefault = "false";
		   clockHourDefault   = "7";
		   clockMinuteDefault = "0";
		   clockSmartDefault  = "0";

		   clockPeriod[0] = "Enable_Alarm_4_Clock_Period_1";
		   clockPeriod[1] = "Enable_Alarm_4_Clock_Period_2";
		   clockPeriod[2] = "Enable_Alarm_4_Clock_Period_3";
		   clockPeriod[3] = "Enable_Alarm_4_Clock_Period_4";
		   clockPeriod[4] = "Enable_Alarm_4_Clock_Period_5";
		   clockPeriod[5] = "Enable_Alarm_4_Clock_Period_6";
		   clockPeriod[6] = "Enable_Alarm_4_Clock_Period_7";

		   clockPeriodDefault[0] = "true";
		   clockPeriodDefault[1] = "true";
		   clockPeriodDefault[2] = "true";
		   clockPeriodDefault[3] = "true";
		   clockPeriodDefault[4] = "true";
		   clockPeriodDefault[5] = "false";
		   clockPeriodDefault[6] = "false";
			break;
		}

		// The tables must be found before createList, which clears and refills them.
		functionSwitch  = (UITableView) findViewById(R.id.function_switch);
		functionParam   = (UITableView) findViewById(R.id.function_param);
		functionPeriod  = (UITableView) findViewById(R.id.function_period);

	    // initDb must run before createList, because createList reads through the helper that
	    // initDb creates.
	    initDb();
		createList();

		// Back button
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		// Nothing needs saving on exit, since every edit is already written to the store when it
		// is made.
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Set button
		LinearLayout llSync = (LinearLayout) findViewById(R.id.llSync);
		llSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// These lookups go through the static helpers of BleFragmentActivity and
				// MainActivity, not the instance helper created in initDb.
				BleDeviceItem savedDeviceItem  = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
				// The state is stored as a decimal string that falls back to "0" when unset.
				// Integer.valueOf throws NumberFormatException if the stored text is not a number.
				int cur_ble_state              = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
				// Sending needs both a saved device address and a connected state; otherwise only
				// the dialog is shown and nothing is sent.
				if (savedDeviceItem.getBleDeviceAddress() != null && cur_ble_state==BluetoothProfile.STATE_CONNECTED) {
					// The flag is cleared before setAlarm, so a success broadcast arriving during
					// or after the call produces the toast.
					bToast  = false;
					setAlarm(alarm_id);
				} else {
					new AlertDialog.Builder(DupSettingAlarmClockInfoActivity.this)
					.setMessage(getResources().getString(R.string.app_device_error_not_available))
					.setPositiveButton(R.string.action_ok,null)
					.show();
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();

	    // Pairs with the registerReceiver call in initDb, which onCreate reaches before any
	    // listener can run.
	    unregisterReceiver(broadcastReceiver);
	}

	private void initDb() {
		// Opens the database file "smartwristband3.db" at schema version 1 for this activity's own
		// reads and writes.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "smartwristband3.db", null, 1);

	    IntentFilter intentFilter = new IntentFilter();
	    // Only the set-alarm success action is subscribed; onReceive checks the action again
	    // before acting.
	    intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SET_ALARM_SUCCESS");

		// Register the broadcast receivers
		registerReceiver(broadcastReceiver, intentFilter);
	}

	/**
	 * Rebuilds every row from the store, so it can be called again after any edit. Clearing first
	 * keeps a rebuild from stacking duplicate rows, and commit at the end displays the new rows.
	 */
	private void createList() {

	    functionSwitch.clear();
	    functionParam.clear();
	    functionPeriod.clear();

        // The display format follows the system 12/24-hour setting at the moment the list is
        // built.
        boolean is24Format = DateFormat.is24HourFormat(this);
        SimpleDateFormat time12HoursFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        SimpleDateFormat time24HoursFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The day title for index i labels clockPeriod[i].
        int[] clockPeriodTitle = {R.string.setting_notify_alarm_period_1,R.string.setting_notify_alarm_period_2,R.string.setting_notify_alarm_period_3,
        		                 R.string.setting_notify_alarm_period_4,R.string.setting_notify_alarm_period_5,R.string.setting_notify_alarm_period_6,
        		                 R.string.setting_notify_alarm_period_7};
        // Collects the titles of enabled days, each followed by one space, for the label used when
        // neither summary applies.
        String clockPeriodText = "";
        String wrappedPeriodText = "";
        boolean myWorkingDay   = true;
        boolean myEveryDay     = true;
        // Works out the period label. myEveryDay stays true only if all seven days are on.
        // myWorkingDay ends true only if days 0 to 4 are all on and days 5 and 6 are both off.
        // With the default pattern (five true, two false) the label is the working-day text.
        for (int i=0; i<7; i++) {
        	// Boolean.valueOf treats anything other than "true" (ignoring case) as an off day.
        	if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockPeriod[i], clockPeriodDefault[i]))) {
		    	clockPeriodText += getResources().getString(clockPeriodTitle[i])+" ";
		    	// Once myWorkingDay is false it stays false. With all seven days on, it turns
		    	// false at i = 5, but myEveryDay is still true and wins at the label choice below.
		    	if (myWorkingDay) {
		    		if (i < 5) {
		    		    myWorkingDay = true;
		    		} else {
		    			myWorkingDay = false;
		    		}
		    	}
           	} else {
        	   // An off day at index 5 or 6 leaves myWorkingDay unchanged; an off day at index 0
        	   // to 4 clears it.
        	   if (i < 5) {
        		   myWorkingDay = false;
        	   }
        	   myEveryDay = false;
           }
       }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 1st item
        FunctionSwitchClickListener functionSwitchClickListener = new FunctionSwitchClickListener();
	    functionSwitch.setClickListener(functionSwitchClickListener);
	    // 1st row
	    RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.setting_function_switch_view, null);
	    ((TextView)layout.findViewById(R.id.setting_function_title)).setText(getString(R.string.setting_notify_alarm_state));
	    View switch_id = layout.findViewById(R.id.switch_id);
	    // The row is wired only when the view is Checkable, and it is then cast directly to
	    // SwitchButton.
	    if (switch_id != null && switch_id instanceof Checkable) {
            SwitchButton switchBtn = (SwitchButton) switch_id;
            boolean clockEnableState = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockEnable, clockEnableDefault));
            switchBtn.setChecked(clockEnableState);

            switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            		// The toggle is stored at once but not sent to the device; it goes out with
            		// the next Set tap.
            		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, clockEnable, String.valueOf(isChecked));
	            }
            });
        }
        ViewItem functionSwitchViewItem = new ViewItem(layout);
        functionSwitch.addViewItem(functionSwitchViewItem);

        FunctionParamClickListener functionParamClickListener = new FunctionParamClickListener();
	    functionParam.setClickListener(functionParamClickListener);
	    // 1st row
	    layout = (RelativeLayout) inflater.inflate(R.layout.setting_function_popup_view_nonsubtitle, null);
	    ((TextView)layout.findViewById(R.id.setting_function_title)).setText(getString(R.string.setting_notify_alarm_time));
	    // If either stored string is empty, the time row keeps the text its layout already has.
	    String clockHourState   = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockHour, clockHourDefault);
	    String clockMinuteState = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockMinute, clockMinuteDefault);
	    tvData = (TextView) layout.findViewById(R.id.tvData);
	    if (clockHourState.length()>0 && clockMinuteState.length()>0) {
	        int hour   = Integer.valueOf(clockHourState);
	        int minute = Integer.valueOf(clockMinuteState);
	        // Only hour and minute are overwritten on today's Calendar, and the formats show
	        // nothing else. For example, hour 19 and minute 5 give "19:05" in 24-hour mode, and
	        // "07:05" plus the locale's PM marker otherwise.
	        Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            if (!is24Format) {
                clockHourState = time12HoursFormat.format(calendar.getTime());
            } else {
            	clockHourState = time24HoursFormat.format(calendar.getTime());
            }
            // clockHourState now holds the formatted text, not the raw hour.
            tvData.setText(clockHourState);
	    }
        ViewItem functionParamViewItem = new ViewItem(layout);
        functionParam.addViewItem(functionParamViewItem);

	    layout = (RelativeLayout) inflater.inflate(R.layout.setting_function_popup_view_nonsubtitle, null);
	    ((TextView)layout.findViewById(R.id.setting_function_title)).setText(getString(R.string.setting_notify_alarm_smart_alarm));
	    String clockSmartState = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockSmart, clockSmartDefault);
	    tvData = (TextView) layout.findViewById(R.id.tvData);
	    if (clockSmartState.length()>0) {
	        // Shows the stored minutes followed by the tips string, e.g. "10 " plus the tips text
	        // for a stored "10".
	        tvData.setText(String.format("%1$d %2$s", Integer.valueOf(clockSmartState), getResources().getString(R.string.setting_notify_alarm_smart_alarm_tips)));
	    }
        // The smart alarm row is built but not added to the table
        ViewItem functionParamViewItem1 = new ViewItem(layout);

        FunctionPeriodClickListener functionPeriodClickListener = new FunctionPeriodClickListener();
	    functionPeriod.setClickListener(functionPeriodClickListener);
	    // 1st row
	    layout = (RelativeLayout) inflater.inflate(R.layout.setting_function_popup_view_nonsubtitle, null);
	    ((TextView)layout.findViewById(R.id.setting_function_title)).setText(getString(R.string.setting_notify_alarm_period));
	    // tvData ends up pointing at the repeat-days row's text view.
	    tvData   		    = (TextView) layout.findViewById(R.id.tvData);
	    // Example: with the defaults (days 0 to 4 on), myEveryDay is false and myWorkingDay is
	    // true, so the working-day text is shown.
	    if (myEveryDay) {
		    tvData.setText(getResources().getString(R.string.setting_notify_alarm_period_every_day));
	    } else if (myWorkingDay) {
		    tvData.setText(getResources().getString(R.string.setting_notify_alarm_period_working_day));
	    } else {
	    	// The 15-character test counts the trailing spaces as well as the titles.
	    	if (clockPeriodText.length()>15) {
	    		// Long day lists are wrapped onto a second line after the fourth day
	    		String[] clockPeriodTextArray = clockPeriodText.split(" ");
	    		// Fewer than four words are shown unwrapped on one line.
	    		if (clockPeriodTextArray.length>=4) {
	        		for (int i=0; i<clockPeriodTextArray.length; i++) {
		        		// Example: the words A B C D E become "A B C D " then "\nE ", so the fifth
		        		// word begins the second line.
		        		if (i==4) {
		        			wrappedPeriodText += "\n"+clockPeriodTextArray[i]+" ";
		        		} else {
		        			wrappedPeriodText += clockPeriodTextArray[i]+" ";
		        		}
	        		}
	        		tvData.setText(wrappedPeriodText);
	    		} else {
		    		tvData.setText(clockPeriodText);
	    		}
	    	} else {
	    		tvData.setText(clockPeriodText);
	    	}
	    }
        ViewItem functionPeriodViewItem = new ViewItem(layout);
        functionPeriod.addViewItem(functionPeriodViewItem);

	    // End edit
	    functionSwitch.commit();
        functionParam.commit();
	    functionPeriod.commit();

	}

	/**
	 * Switch rows only log clicks; the SwitchButton listener in createList handles the state
	 * change itself.
	 */
	private class FunctionSwitchClickListener implements UITableView.ClickListener{

		@Override
		public void onClick(int index) {
       		Log.d("FunctionSetting", "item clicked: " + index);
		}

    }

	private class FunctionParamClickListener implements UITableView.ClickListener{

        /**
         * Kept in a field so the OK callback reads the picker from the dialog that is open.
         */
        private TimePicker timePicker;

		@Override
		public void onClick(int index) {
       		Log.d("FunctionSetting", "item clicked: " + index);
       		switch(index) {
       		case 0:
       			LayoutInflater inflater = (LayoutInflater) DupSettingAlarmClockInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   		        View layout = inflater.inflate(R.layout.wheel_time_view, null);
		        timePicker = (TimePicker) layout.findViewById(R.id.timePicker);

       			// set current hour and minute
       			int hour   = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockHour, clockHourDefault));
       			int minute = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockMinute, clockMinuteDefault));
       			// 0~23
   				timePicker.setCurrentHour(hour);
       			// 0~59
   				timePicker.setCurrentMinute(minute);

   				// disable keyboard
   				timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

   				// time change listener
   				timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
   		            @Override
   					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
   	    	        }
   	    		});
   	    		// set mode 24/12
    	        boolean is24Format = DateFormat.is24HourFormat(DupSettingAlarmClockInfoActivity.this);
   	    		// The picker's display mode matches the system 12/24-hour setting.
   	    		timePicker.setIs24HourView(is24Format);

       			new AlertDialog.Builder(DupSettingAlarmClockInfoActivity.this)
       	        .setView(layout)
       			.setTitle(getResources().getString(R.string.setting_notify_alarm_time))
       	        .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Ensure that the time is stored in 00:00 instead of 12:00 AM/PM
						// for 12-hr formats, regardless of the current locale.
						timePicker.setIs24HourView(true);
						// Current hour
						int hour   = timePicker.getCurrentHour();
						// 12h
						timePicker.setIs24HourView(false);
						// Current minute
						int minute = timePicker.getCurrentMinute();
			       		// Example: 7:30 PM in a 12-hour picker is stored as hour "19" and minute
			       		// "30".
			       		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, clockHour, String.valueOf(hour));
			       		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, clockMinute, String.valueOf(minute));

			       		// Rebuilding refreshes the time label with the values just stored.
			       		createList();
					}
       			}).setNegativeButton(getResources().getString(R.string.action_cancel), null).show();

        		break;

       		case 1:
       			// Choices "0" to "59", so a wheel index equals its minute value and can be stored
       			// directly.
       			String[] smartStringArray = new String[60];
       			for (int i=0; i<60; i++) {
       				smartStringArray[i] = String.valueOf(i);
       			}
       			inflater = (LayoutInflater) DupSettingAlarmClockInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   		        layout = inflater.inflate(R.layout.wheel_view, null);

       			final WheelView wv = (WheelView)layout.findViewById(R.id.wheel_view_wv);
       			wv.setItems(Arrays.asList(smartStringArray));
       			// The stored minutes are used as the initial wheel index, so they must lie between
       			// 0 and 59.
       			int clockSmartInt = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockSmart, clockSmartDefault));
       			wv.setSeletion(clockSmartInt);
       			wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
       	            @Override
					public void onSelected(int selectedIndex, String item) {
       	            }
       	        });

       			new AlertDialog.Builder(DupSettingAlarmClockInfoActivity.this)
           	        .setView(layout)
       				.setTitle(getResources().getString(R.string.setting_notify_alarm_smart_alarm))
       	        .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
			       		// The index is the selected minute count, because item i is the string of
			       		// i.
			       		int selectedIndex = wv.getSeletedIndex();
			       		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, clockSmart, String.valueOf(selectedIndex));

			       		createList();
					}
       			}).setNegativeButton(getResources().getString(R.string.action_cancel), null).show();

        		break;

       		}

		}

    }

	/**
	 * Row 0 opens the day-selection screen and waits for its result under request code 7.
	 */
	private class FunctionPeriodClickListener implements UITableView.ClickListener{

		@Override
		public void onClick(int index) {
       		Log.d("FunctionSetting", "item clicked: " + index);
       		switch(index) {
       		case 0:
       			Intent intent = new Intent();
                intent.setClass(DupSettingAlarmClockInfoActivity.this, DupSettingAlarmClockPeriodInfoActivity.class);

                Bundle value = new Bundle();
       			// Titles passed to the day screen; index i labels clockPeriod[i] there as well.
       			int[] clockPeriodTitle = {R.string.monday,R.string.setting_notify_alarm_period_2,R.string.wendy,
       					                  R.string.setting_notify_alarm_period_4,R.string.setting_notify_alarm_period_5,R.string.setting_notify_alarm_period_6,
	                                      R.string.setting_notify_alarm_period_7};
       			// The starting values are all replaced by the loop below with the stored state of
       			// each day.
       			String[] clockPeriodEnable = {"true","true","true","true","true","false","false"};
                for (int i=0; i<7; i++) {
               	    if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockPeriod[i], clockPeriodDefault[i]))) {
               		   clockPeriodEnable[i] = "true";
               	    } else {
               		   clockPeriodEnable[i] = "false";
               	    }
        	    }
                // caption, titles, keys and keysValues go out as a caption plus three parallel
                // seven-item arrays, so the day screen can show and store each day by position.
                value.putString("caption", getResources().getString(R.string.setting_notify_alarm_period));
                value.putIntArray("titles", clockPeriodTitle);
                value.putStringArray("keys", clockPeriod);
                value.putStringArray("keysValues", clockPeriodEnable);

                intent.putExtras(value);
                // Code 7 is the one onActivityResult refreshes on.
                startActivityForResult(intent, 7);
        		break;

       		}

		}

    }

	/**
	 * Logs the clicked row index and does nothing else.
	 */
	private class FunctionConfirmClickListener implements UITableView.ClickListener{

		@Override
		public void onClick(int index) {
       		Log.d("FunctionSetting", "item clicked: " + index);
		}

    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A result without data skips the refresh, so the labels update only when the day screen
        // returns an Intent.
        if (intent==null) {
        	return;
        }
        switch(requestCode) {
        case 7:
       		// Rebuilds the list so the repeat-days label reflects the days just changed.
       		createList();
    		break;

        }

    }

    /**
     * Turns the device's set-alarm success broadcast into a single user-visible toast.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (action == null) {
				return;
			}

			// Broadcasts are ignored unless a Set tap has cleared the flag.
			if (bToast) {
				return;
			}

			// 設定鬧鈴之後..
			if (action.equals("smartwristband3.ACTION_NOTIFY_BLE_SET_ALARM_SUCCESS")) {
				// Shows the success toast, then restores the flag so later broadcasts stay silent
				// until the next Set tap.
				Toast.makeText(getActivity(), R.string.app_set_alarm_info_success, Toast.LENGTH_LONG).show();

				bToast  = true;
			}

		}
    };

}
