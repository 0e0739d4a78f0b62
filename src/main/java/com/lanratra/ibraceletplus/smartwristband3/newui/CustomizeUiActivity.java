/*
 * Lets the user pick which items the band's custom UI shows, and saves that choice. initView binds
 * the rows and check boxes and loads each box from running data under a Customize_Ui_ key before
 * attaching listeners; onCheckedChanged then writes each toggle back. initData shows or hides rows
 * based on the decoded device version string and on feature checks, and registers a receiver for
 * the save result. The save row shows a LoadingDialog and calls setCustomUi; the receiver closes
 * that dialog and shows a success or error alert. onResume rebuilds the sport label from the
 * Customize_Ui_sport string.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband3.fragment.GpsSelectActivity;
import com.lanratra.ibraceletplus.smartwristband3.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband3.widget.LoadingDialog;
import com.yc.pedometer.utils.GetFunctionList;

import java.util.HashMap;

public class CustomizeUiActivity extends BleFragmentActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Rows whose visibility initData sets from device support; tapping ll_gps opens
     * GpsSelectActivity.
     */
    private LinearLayout llCalorie, llWeather, llDistance, llRide, llHeart, ll_bloodpress, ll_gps;
    private CheckBox box_time, box_step, box_distance, box_bicycle, box_heart, box_bloodpressure, box_cal, cbSport, cbWeather;
    private TextView tvSportName;
    /**
     * Non-null only between a save tap and the first result broadcast; the receiver relies on this
     * to show a single alert per save.
     */
    protected LoadingDialog operatingDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customize_ui_activity);
        initView();
        initData();
    }

    /**
     * Registered in initData and unregistered in onDestroy, so it handles the two save-result
     * actions only while this screen exists.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("smartwristband3.ACTION_NOTIFY_SAVE_UPDATE_customize_UI_SUCCESS")) {
                // A broadcast that arrives with no save pending, or that repeats after the dialog
                // was cleared, is ignored.
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    // The field is cleared before the alert is built, so a second success or error
                    // broadcast for the same save shows nothing.
                    operatingDialog = null;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(CustomizeUiActivity.this)
                            .setMessage(getResources().getString(R.string.customize_ui_setting_success))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.show();
                }

            } else if (action.equals("smartwristband3.ACTION_NOTIFY_SAVE_UPDATE_customize_UI_ERROR")) {
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    operatingDialog = null;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(CustomizeUiActivity.this)
                            .setMessage(getResources().getString(R.string.customize_ui_setting_error))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
            }
        }
    };

    private void initData() {
        bStopService = false;

        findViewById(R.id.save_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap makes a fresh dialog and replaces the field. Touching outside cannot
                // close it, so it stays until a result broadcast arrives.
                operatingDialog = new LoadingDialog(CustomizeUiActivity.this);
                operatingDialog.setTips(getResources().getString(R.string.customize_ui_setting));
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();
                setCustomUi();
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SAVE_UPDATE_customize_UI_SUCCESS");
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SAVE_UPDATE_customize_UI_ERROR");
        CustomizeUiActivity.this.registerReceiver(receiver, intentFilter);
        // Only a decoded version exactly 12 characters long enables the support checks. Characters
        // 4 to 7 become the short version, so ABCDEFGHIJKL gives EFGH, which MatchUtil.supportGps
        // then tests.
        String version = SysUtils.hexStr2Str(MainActivity.getdeviceVersion());
        if (version.length() == 12) {
            version = version.substring(4, 8);

            // The blood pressure row follows feature code 1048576 and the heart row follows
            // feature code 524288, both checked through GetFunctionList.
            boolean bloodpress = GetFunctionList.isSupportFunction(getActivity(), 1048576);
            ll_bloodpress.setVisibility(bloodpress ? View.VISIBLE : View.GONE);
            boolean heart = GetFunctionList.isSupportFunction(getActivity(), 524288);
            llHeart.setVisibility(heart ? View.VISIBLE : View.GONE);
            // GPS support swaps rows: with it, the GPS row shows and the calorie, distance and
            // ride rows hide; without it, the reverse.
            ll_gps.setVisibility(MatchUtil.supportGps(version) ? View.VISIBLE : View.GONE);

            llCalorie.setVisibility(MatchUtil.supportGps(version) ? View.GONE : View.VISIBLE);
            llDistance.setVisibility(MatchUtil.supportGps(version) ? View.GONE : View.VISIBLE);
            llRide.setVisibility(MatchUtil.supportGps(version) ? View.GONE : View.VISIBLE);
            boolean soprt = GetFunctionList.isSupportFunction(getActivity(), 2);
            boolean amble = GetFunctionList.isSupportFunction(getActivity(), 8192);
            // The weather row is only ever made visible here, when feature code 2 or 8192 is
            // supported; otherwise it keeps the visibility set by the layout.
            if (soprt || amble) {
                llWeather.setVisibility(View.VISIBLE);
            }

        } else {
            // Any other version length hides these rows; this branch does not change llHeart.
            ll_bloodpress.setVisibility(View.GONE);
            ll_gps.setVisibility(View.GONE);
            llCalorie.setVisibility(View.GONE);
            llDistance.setVisibility(View.GONE);
            llRide.setVisibility(View.GONE);
            llWeather.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in initData, which runs once from onCreate, so each
        // registration has one unregister.
        CustomizeUiActivity.this.unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void initView() {
        tvSportName = (TextView) findViewById(R.id.tvSportName);
        ll_bloodpress = (LinearLayout) findViewById(R.id.ll_bloodpress);
        ll_gps = (LinearLayout) findViewById(R.id.ll_gps);
        box_time = (CheckBox) findViewById(R.id.box_time);
        box_step = (CheckBox) findViewById(R.id.box_step);
        box_bicycle = (CheckBox) findViewById(R.id.box_bicycle);
        box_heart = (CheckBox) findViewById(R.id.box_heart);
        box_bloodpressure = (CheckBox) findViewById(R.id.box_bloodpressure);
        box_cal = (CheckBox) findViewById(R.id.box_cal);
        box_distance = (CheckBox) findViewById(R.id.box_distance);
        cbWeather = (CheckBox) findViewById(R.id.cbWeather);
        // The step key is written as true right before it is read back, and box_step is made
        // non-clickable below, so the step item stays selected.
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Customize_Ui_step", String.valueOf(true));
        boolean boxstep = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Customize_Ui_step", String.valueOf(true)));
        box_step.setChecked(boxstep);
        // Each of the other items defaults to true when its key has never been stored.
        boolean boxbicycle = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Customize_Ui_bicycle", String.valueOf(true)));
        box_bicycle.setChecked(boxbicycle);
        boolean boxheart = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Customize_Ui_heart", String.valueOf(true)));
        box_heart.setChecked(boxheart);
        boolean boxbloodpressure = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Customize_Ui_bloodpressure", String.valueOf(true)));
        box_bloodpressure.setChecked(boxbloodpressure);
        boolean boxcal = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Customize_Ui_cal", String.valueOf(true)));
        box_cal.setChecked(boxcal);
        boolean boxdistance = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Customize_Ui_distance", String.valueOf(true)));
        box_distance.setChecked(boxdistance);
        boolean boxWeather = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Customize_Ui_weather", String.valueOf(true)));
        cbWeather.setChecked(boxWeather);
        // The time item is fixed on and cannot be toggled; it gets no listener and no stored key.
        box_time.setChecked(true);
        box_time.setClickable(false);
        // Listeners are attached only after all boxes hold their stored values, so loading does
        // not trigger writes.
        box_step.setOnCheckedChangeListener(this);
        box_step.setClickable(false);
        box_bicycle.setOnCheckedChangeListener(this);
        box_heart.setOnCheckedChangeListener(this);
        box_bloodpressure.setOnCheckedChangeListener(this);
        box_cal.setOnCheckedChangeListener(this);
        box_distance.setOnCheckedChangeListener(this);
        cbWeather.setOnCheckedChangeListener(this);

        ll_gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), GpsSelectActivity.class));
            }
        });

        LinearLayout return_button = (LinearLayout) findViewById(R.id.llBack);
        return_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomizeUiActivity.this.finish();
            }
        });
        // cbSport gets no listener; only onResume sets its state, from the stored sport string.
        cbSport = (CheckBox) findViewById(R.id.cbSport);
        llCalorie = (LinearLayout) findViewById(R.id.llCalorie);
        llDistance = (LinearLayout) findViewById(R.id.llDistance);
        llRide = (LinearLayout) findViewById(R.id.llRide);
        llHeart = (LinearLayout) findViewById(R.id.llHeart);
        llWeather = (LinearLayout) findViewById(R.id.llWeather);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each box maps to its own running-data key and stores "true" or "false"; an id not listed
        // here, such as cbSport, writes nothing.
        switch (buttonView.getId()) {
            case R.id.box_step:
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Customize_Ui_step", String.valueOf(isChecked));
                break;
            case R.id.box_bicycle:
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Customize_Ui_bicycle", String.valueOf(isChecked));
                break;
            case R.id.box_heart:
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Customize_Ui_heart", String.valueOf(isChecked));
                break;
            case R.id.box_bloodpressure:
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Customize_Ui_bloodpressure", String.valueOf(isChecked));
                break;
            case R.id.box_cal:
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Customize_Ui_cal", String.valueOf(isChecked));
                break;

            case R.id.box_distance:
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Customize_Ui_distance", String.valueOf(isChecked));
                break;
            case R.id.cbWeather:
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Customize_Ui_weather", String.valueOf(isChecked));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The default 15_11_10_ applies when no sport string is stored; the loop below reads the
        // value as numeric ids joined by underscores.
        String str = IBraceletplusSQLiteHelper.getRunningData(null, "Customize_Ui_sport", "15_11_10_");
        Log.i(TAG, "custom " + str);
        // A string without an underscore counts as no sport selection, so the label is cleared and
        // cbSport is unchecked.
        if (str.contains("_")) {
            // iaUiId and iaUiText are read as parallel arrays by index, pairing each id with a
            // string resource.
            HashMap<Integer, Integer> maps = new HashMap<>();
            for (int i = 0; i < SportAttr.iaUiId.length; i++) {
                maps.put(SportAttr.iaUiId[i], SportAttr.iaUiText[i]);
            }
            // split drops trailing empty parts, so 15_11_10_ yields 15, 11 and 10. Empty parts in
            // between and 0 are skipped, ids with no entry in the map add nothing, and a
            // non-numeric part makes parseInt throw.
            String[] ids = str.split("_");
            String name = "";
            for (int i = 0; i < ids.length; i++) {
                if (ids[i].equals("") || ids[i].equals("0")) {
                    continue;
                }
                int id = Integer.parseInt(ids[i]);
                if (maps.containsKey(id)) {
                    // Each matched name is followed by a space, so three matches give three names
                    // and a trailing space.
                    name += getString(maps.get(id)) + " ";
                }
            }
            tvSportName.setText(name);
            cbSport.setChecked(true);
        } else {
            tvSportName.setText("");
            cbSport.setChecked(false);
        }
    }
}
