/*
 * Shows the alarm-clock rows for the saved wristband and opens the editor for one alarm when a row
 * is tapped. onCreate turns the "alarm_id" extra into the running-data key names for that alarm
 * and opens the local database. It then calls createList, which adds rows only when a device name
 * is stored, and adds the second and third rows only when the device reports support for three
 * alarm clocks. A tapped row's position becomes the alarm number passed to
 * DupSettingAlarmClockInfoActivity. The sync button does not send anything; it only shows a
 * warning when no usable connection exists.
 */
package com.lanratra.ibraceletplus.smartwristband3.theme.premier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.smartwristband3.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
import com.yc.pedometer.utils.GetFunctionList;

public class DupSettingAlarmsInfoActivity extends BaseActivity {
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * Running-data key names for the alarm chosen in onCreate, set once by the switch; for an
     * alarm_id other than 1 to 4 they stay null.
     */
    private String clockEnable, clockHour,clockMinute,clockSmart;
    /**
     * One key per alarm period, indexed 0 to 6 in the same order as the period strings in
     * createList.
     */
    private String[] clockPeriod = new String[7];
    private TextView tvData;

    /**
     * Table of alarm rows; the position of a row in this table decides which alarm_id the click
     * listener opens.
     */
    UITableView alarms;
    private int alarm_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_setting_notify_alarms);

        // A missing extra falls back to alarm 1.
        alarm_id = getIntent().getIntExtra("alarm_id", 1);
        switch(alarm_id)
        {
            case 2:
                clockEnable ="Enable_Alarm_2_Clock";
                clockHour ="Enable_Alarm_2_Clock_Hour";
                clockMinute ="Enable_Alarm_2_Clock_Minute";
                clockSmart ="Enable_Alarm_2_Clock_Smart_Alarm";
                clockPeriod[0] ="Enable_Alarm_2_Clock_Period_1";
                clockPeriod[1] ="Enable_Alarm_2_Clock_Period_2";
                clockPeriod[2] ="Enable_Alarm_2_Clock_Period_3";
                clockPeriod[3] ="Enable_Alarm_2_Clock_Period_4";
                clockPeriod[4] ="Enable_Alarm_2_Clock_Period_5";
                clockPeriod[5] ="Enable_Alarm_2_Clock_Period_6";
                clockPeriod[6] ="Enable_Alarm_2_Clock_Period_7";
                break;
            case 3:
                clockEnable ="Enable_Alarm_3_Clock";
                clockHour ="Enable_Alarm_3_Clock_Hour";
                clockMinute ="Enable_Alarm_3_Clock_Minute";
                clockSmart ="Enable_Alarm_3_Clock_Smart_Alarm";
                clockPeriod[0] ="Enable_Alarm_3_Clock_Period_1";
                clockPeriod[1] ="Enable_Alarm_3_Clock_Period_2";
                clockPeriod[2] ="Enable_Alarm_3_Clock_Period_3";
                clockPeriod[3] ="Enable_Alarm_3_Clock_Period_4";
                clockPeriod[4] ="Enable_Alarm_3_Clock_Period_5";
                clockPeriod[5] ="Enable_Alarm_3_Clock_Period_6";
                clockPeriod[6] ="Enable_Alarm_3_Clock_Period_7";
                break;
            case 4:
                clockEnable ="Enable_Alarm_4_Clock";
                // For alarm 4 the hour, minute and smart-alarm keys end in "_1", unlike alarms 1
                // to 3; the strings identify stored entries, so changing them makes this screen
                // read different entries.
                clockHour ="Enable_Alarm_4_Clock_Hour_1";
                clockMinute ="Enable_Alarm_4_Clock_Minute_1";
                clockSmart ="Enable_Alarm_4_Clock_Smart_Alarm_1";
                clockPeriod[0] ="Enable_Alarm_4_Clock_Period_1";
                clockPeriod[1] ="Enable_Alarm_4_Clock_Period_2";
                clockPeriod[2] ="Enable_Alarm_4_Clock_Period_3";
                clockPeriod[3] ="Enable_Alarm_4_Clock_Period_4";
                clockPeriod[4] ="Enable_Alarm_4_Clock_Period_5";
                clockPeriod[5] ="Enable_Alarm_4_Clock_Period_6";
                clockPeriod[6] ="Enable_Alarm_4_Clock_Period_7";
                break;
            case 1:
                clockEnable ="Enable_Alarm_1_Clock";
                clockHour ="Enable_Alarm_1_Clock_Hour";
                clockMinute ="Enable_Alarm_1_Clock_Minute";
                clockSmart ="Enable_Alarm_1_Clock_Smart_Alarm";
                clockPeriod[0] ="Enable_Alarm_1_Clock_Period_1";
                clockPeriod[1] ="Enable_Alarm_1_Clock_Period_2";
                clockPeriod[2] ="Enable_Alarm_1_Clock_Period_3";
                clockPeriod[3] ="Enable_Alarm_1_Clock_Period_4";
                clockPeriod[4] ="Enable_Alarm_1_Clock_Period_5";
                clockPeriod[5] ="Enable_Alarm_1_Clock_Period_6";
                clockPeriod[6] ="Enable_Alarm_1_Clock_Period_7";
                break;
        }
        // Must be looked up before createList, which clears and fills this table.
        alarms = (UITableView) findViewById(R.id.alarms);
        // Must run before createList, because createList reads stored values through
        // iBraceletplusHelper.
        initDb();
        createList();
		((LinearLayout) findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((LinearLayout) findViewById(R.id.llSync)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Reads the saved device through the helper held statically by
				// BleFragmentActivity, not through this activity's own helper.
				BleDeviceItem savedDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
                // The state is stored as text; a missing entry defaults to "0", which leads to the
                // warning, and a non-numeric stored value makes Integer.valueOf throw
                // NumberFormatException.
                int cur_ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper,"cur_ble_state",String.valueOf(0)));

                // Only warn when no device is saved or the device is disconnected / out of range
                if ((savedDeviceItem.getBleDeviceAddress() != null) && (cur_ble_state != 0 && cur_ble_state != 1)){
                }else{
                    // The dialog's OK button only closes it; nothing else happens on dismissal.
                    new AlertDialog.Builder(DupSettingAlarmsInfoActivity.this)
                            .setMessage(getResources().getString(R.string.app_device_error_not_available))
                            .setPositiveButton(R.string.action_ok,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            }).show();
                }
            }
        });

    }
	private void initDb() {
        // Opens "smartwristband3.db" at schema version 1; each call creates a new helper instance
        // and replaces the field.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,"smartwristband3.db", null,1);
    }
    private void createList() {
        // Clearing first lets createList be called again without adding the same rows twice.
        alarms.clear();

        int[] period_string = {R.string.setting_notify_alarm_period_1,R.string.setting_notify_alarm_period_2,R.string.setting_notify_alarm_period_3,R.string.setting_notify_alarm_period_4,R.string.setting_notify_alarm_period_5,
                R.string.setting_notify_alarm_period_6,R.string.setting_notify_alarm_period_7};
        boolean val;
        String data_period="";
        for(int i=0;i<7;i++)
        {
            val = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, clockPeriod[i],String.valueOf(false)));
            if(val)
            {
                data_period += getResources().getString(period_string[i]) + " ";
            }

        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UITableView.ClickListener onClickListener ;

        // A new listener is set on each rebuild; it maps the tapped position to an alarm number.
        onClickListener = new FunctionSwitchClickListener();
        alarms.setClickListener(onClickListener);
        RelativeLayout rl;

        int cur_ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "cur_ble_state", String.valueOf(0)));

        String deviceName = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceName();
        // With a null or empty device name no row is added, so the table stays empty and no alarm
        // can be opened.
        if((deviceName != null) && !(deviceName.isEmpty())){
            rl = (RelativeLayout)inflater.inflate(R.layout.setting_function_popup_view, null);
            TextView tx = (TextView) rl.findViewById(R.id.setting_function_title);
            (tx).setText(getString(R.string.setting_alarm_clock_1));

            // tvData is reassigned for each row added, so after createList it refers to the data
            // text of the last row.
            tvData = (TextView) rl.findViewById(R.id.tvData);
            tvData.setText("");
            ViewItem viewItem1 = new ViewItem(rl);
            alarms.addViewItem(viewItem1);
        }

        // 131072: three-alarm-clock function flag
        boolean IS_SUPPORT_THREE_ALARM_CLOCK = GetFunctionList.isSupportFunction(getActivity(),
                131072);

        Log.i(TAG,"IS_SUPPORT_THREE_ALARM_CLOCK " + IS_SUPPORT_THREE_ALARM_CLOCK);
        // Rows 2 and 3 need the same device-name test as row 1, so they always follow it; this
        // keeps position i matched to alarm i+1. Without the feature flag, only alarm 1 can be
        // reached.
        if((deviceName != null) && !(deviceName.isEmpty()) && IS_SUPPORT_THREE_ALARM_CLOCK) {
            rl = (RelativeLayout) inflater.inflate(R.layout.setting_function_popup_view, null);
            TextView tx = (TextView) rl.findViewById(R.id.setting_function_title);
            (tx).setText(getString(R.string.setting_alarm_clock_2));
            tvData = (TextView) rl.findViewById(R.id.tvData);
            tvData.setText("");
            ViewItem viewItem2 = new ViewItem(rl);
            alarms.addViewItem(viewItem2);

            rl = (RelativeLayout) inflater.inflate(R.layout.setting_function_popup_view, null);
            tx = (TextView) rl.findViewById(R.id.setting_function_title);
            (tx).setText(getString(R.string.setting_alarm_clock_3));

            tvData = (TextView) rl.findViewById(R.id.tvData);
            tvData.setText("");
            ViewItem viewItem3 = new ViewItem(rl);
            alarms.addViewItem(viewItem3);
        }
        // Must come after every addViewItem call so that the table shows the rows added above.
        alarms.commit();
    }

    private class FunctionSwitchClickListener implements UITableView.ClickListener {

        @Override
        public void onClick(int index) {
            Log.d("FunctionSetting", "item clicked: " + index);


            Intent intent = new Intent();
            intent.setClass(DupSettingAlarmsInfoActivity.this,DupSettingAlarmClockInfoActivity.class);
            // The position is zero-based, so tapping the third row (index 2) opens alarm_id 3.
            intent.putExtra("alarm_id",index+1);
            startActivity(intent);


        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored; the list is rebuilt only for request code 7.
        if (data == null)
            return;

        if(requestCode == 7){
            createList();
        }
    }
}
