/*
 * A settings screen for a paired wristband. It shows the stored device's name, firmware and MAC,
 * and holds two switches for call and SMS alerts that are saved through IBraceletplusSQLiteHelper.
 * It also has entries that open other screens, an add-or-delete device action, and a find-band
 * button. onCreateView binds the views, runs HiddenOrShow and registers a receiver on
 * MainActivity; broadcasts, returns from request 102 and device deletion re-run HiddenOrShow. The
 * find-band button toggles the shared calling flag, animates its icon every 200 ms and stops
 * itself after 3 seconds.
 */
package com.lanratra.ibraceletplus.smartwristband3.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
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
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.newui.AppShowNotificationActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.ConnectDeviceNewActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.ControlThePhoneActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.MoreSettingsActivity;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.CalendarActivity;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.DupSettingAlarmIdleInfoActivity;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.DupSettingAlarmsInfoActivity;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.yc.pedometer.utils.GetFunctionList;

import me.imid.view.SwitchButton;

public class SettingFragment extends Fragment implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Set in onCreateView by casting getActivity(), so the fragment must be hosted by MainActivity
     * or that cast throws ClassCastException.
     */
    private MainActivity mainActivity;

    private SwitchButton phone_SwitchButton, sms_SwitchButton;
    private TextView name_text, fw_text, mac_text, delete_or_add_device_text;
    private ImageView btCallBand;
    private LinearLayout control_phone, search_layout, message_push_layout, more_settings_layout, title_layout, noDevice_layout;
    private LinearLayout idle_layout, alarm_layout, calendar_layout, phone_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound and HiddenOrShow runs before the receiver is registered, so a broadcast
        // handled later always finds the view fields set.
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        mainActivity = (MainActivity) getActivity();
        initview(view);
        HiddenOrShow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION");
        filter.addAction("smartwristband3.ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS");
        filter.addAction("smartwristband3.BLESTATECHANGED_BROADCAST");
        // Registered on the activity rather than the fragment; onDestroy unregisters it from the
        // same activity.
        mainActivity.registerReceiver(receiver, filter);
        return view;
    }

    private void initview(View view) {
        view.findViewById(R.id.idle_layout).setOnClickListener(this);
        view.findViewById(R.id.alarm_layout).setOnClickListener(this);
        view.findViewById(R.id.calendar_layout).setOnClickListener(this);
        view.findViewById(R.id.user_manual_layout).setOnClickListener(this);
        view.findViewById(R.id.more_settings_layout).setOnClickListener(this);
        view.findViewById(R.id.delete_device_layout).setOnClickListener(this);
        phone_SwitchButton = (SwitchButton) view.findViewById(R.id.phone_SwitchButton);
        sms_SwitchButton = (SwitchButton) view.findViewById(R.id.sms_SwitchButton);
        name_text = (TextView) view.findViewById(R.id.name_text);
        fw_text = (TextView) view.findViewById(R.id.fw_text);
        mac_text = (TextView) view.findViewById(R.id.mac_text);
        delete_or_add_device_text = (TextView) view.findViewById(R.id.delete_or_add_device_text);

        btCallBand = (ImageView) view.findViewById(R.id.btCallBand);
        btCallBand.setOnClickListener(this);

        control_phone = (LinearLayout) view.findViewById(R.id.control_phone);
        search_layout = (LinearLayout) view.findViewById(R.id.search_layout);
        message_push_layout = (LinearLayout) view.findViewById(R.id.message_push_layout);
        more_settings_layout = (LinearLayout) view.findViewById(R.id.more_settings_layout);
        title_layout = (LinearLayout) view.findViewById(R.id.title_layout);
        noDevice_layout = (LinearLayout) view.findViewById(R.id.noDevice_layout);
        idle_layout = (LinearLayout) view.findViewById(R.id.idle_layout);
        alarm_layout = (LinearLayout) view.findViewById(R.id.alarm_layout);
        calendar_layout = (LinearLayout) view.findViewById(R.id.calendar_layout);
        phone_layout = (LinearLayout) view.findViewById(R.id.phone_layout);

        control_phone.setOnClickListener(this);
        message_push_layout.setOnClickListener(this);
        search_layout.setOnClickListener(this);

        // Switch states need the switch fields bound above, so this call stays last.
        initdefault();

    }

    /**
     * Each switch reads its stored flag with "true" as the default, so a missing entry shows as
     * on. Boolean.valueOf turns any other stored text into false. The listener is attached after
     * setChecked, so loading the saved state does not write it back; each later toggle saves
     * "true" or "false" under the same key.
     */
    private void initdefault() {
        phone_SwitchButton.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper
                .getRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_New_Call",
                        String.valueOf(true))));
        phone_SwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_New_Call", String.valueOf(isChecked));
            }
        });

        sms_SwitchButton.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper
                .getRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_New_Sms",
                        String.valueOf(true))));
        sms_SwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                IBraceletplusSQLiteHelper.addRunningData(
                        BleFragmentActivity.iBraceletplusHelper, "Enable_New_Sms", String.valueOf(isChecked));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The bound name is read on every click, even for items that do not use it. bindname is
        // null when getBleDeviceName returns null, and that null decides between the two branches
        // of the manual and delete items.
        Intent intent = new Intent();
        String bindname = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceName();
        switch (v.getId()) {
            case R.id.btCallBand:
                // A tap starts the search when idle and stops it when running. The pending stop is
                // removed and re-posted, so only one stop is queued and the 3000 ms window counts
                // from the latest tap. If a second tap has already stopped the search, the delayed
                // callBand(false) finds calling false and does nothing.
                callBand(!calling);
                callBandHandler.removeCallbacks(callBandRunnable);
                callBandHandler.postDelayed(callBandRunnable, 3000);
                break;
            case R.id.message_push_layout:
                intent.setClass(mainActivity, AppShowNotificationActivity.class);
                // Request code 102 is shared by the notification, connect-device and control-phone
                // screens, and each return with it refreshes the layout.
                startActivityForResult(intent, 102);
                break;
            case R.id.idle_layout:
                intent.setClass(mainActivity, DupSettingAlarmIdleInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.alarm_layout:
                intent.setClass(mainActivity, DupSettingAlarmsInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.calendar_layout:
                intent.setClass(mainActivity, CalendarActivity.class);
                startActivity(intent);
                break;
            case R.id.user_manual_layout:
                // A bound name opens the manual page with type 0. A null name only shows the
                // disconnected toast.
                if (bindname != null) {
                    Intent intent_manual = new Intent(mainActivity, HtmlContentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title_name", getResources().getString(R.string.user_manual));
                    bundle.putInt("type", 0);
                    intent_manual.putExtras(bundle);
                    startActivity(intent_manual);
                } else {
                    Toast.makeText(mainActivity, getResources().getString(R.string.app_device_disconnected), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.more_settings_layout:
                intent.setClass(mainActivity, MoreSettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.delete_device_layout:
                if (bindname != null) {
                    new AlertDialog.Builder(mainActivity)
                            .setMessage(getResources().getString(R.string.delete_device_Dialog))
                            .setNegativeButton(R.string.action_cancel, null)
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // unbind as ConnectDeviceNewActivity's disconnect does, then show the no-band state
                                    IBraceletplusSQLiteHelper.deleteDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, "");
                                    // This runs after the stored device info is deleted, so the
                                    // HiddenOrShow call below reads the emptied record and
                                    // switches to the no-device layout.
                                    mainActivity.disconnect(true);
                                    mainActivity.setDeviceInfo("", "");
                                    HiddenOrShow();
                                }
                            }).show();
                } else {
                    // With no bound name, this item opens the device connection screen instead,
                    // and its return refreshes the layout through onActivityResult.
                    intent.setClass(mainActivity, ConnectDeviceNewActivity.class);
                    startActivityForResult(intent, 102);
                }
                break;
            case R.id.control_phone:
                intent.setClass(mainActivity, ControlThePhoneActivity.class);
                startActivityForResult(intent, 102);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and data are ignored; any return from a 102 request re-reads the stored
        // device and redraws.
        if (requestCode == 102) {
            HiddenOrShow();
        }
    }

    /**
     * Every call first resets all items to the no-device state, then reveals the device items only
     * when the stored name is non-null and non-empty. Because of this, repeated calls never leave
     * stale visibility behind. The idle item's visibility is then decided separately by the
     * feature check.
     */
    private void HiddenOrShow() {
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        String bleDeviceName = bleDeviceItem.getBleDeviceName();
        calendar_layout.setVisibility(View.GONE);
        idle_layout.setVisibility(View.GONE);
        search_layout.setVisibility(View.GONE);
        alarm_layout.setVisibility(View.GONE);
        more_settings_layout.setVisibility(View.GONE);
        btCallBand.setClickable(false);
        control_phone.setVisibility(View.GONE);
        delete_or_add_device_text.setText(getResources().getString(R.string.setting_new_band));
        title_layout.setVisibility(View.GONE);
        noDevice_layout.setVisibility(View.VISIBLE);
        if (bleDeviceName != null && !bleDeviceName.isEmpty()) {
            // The version text is passed through SysUtils.hexStr2Str. Only a result of exactly 12
            // characters gets its last four appended, so "ABCDEFGH1234" shows as "1234". Any other
            // length shows the label alone.
            String ver = SysUtils.hexStr2Str(mainActivity.getDeviceVersion());
            if (ver.length() == 12)
                fw_text.setText(getString(R.string.firmware_version) + " " + ver.substring(8, 12));
            else
                fw_text.setText(getString(R.string.firmware_version));
            // The address must split into at least six colon-separated parts, or split[5] throws.
            // For "AA:BB:CC:DD:EE:FF" with name "Band", the text becomes "Band(EEFF)". A name that
            // already contains "(" is shown unchanged.
            String[] split = bleDeviceItem.getBleDeviceAddress().split(":");
            if (!bleDeviceItem.getBleDeviceName().contains("(")) {
                name_text.setText(bleDeviceName + "(" + split[4] + split[5] + ")");
            } else {
                name_text.setText(bleDeviceName);
            }
            mac_text.setText(getResources().getString(R.string.my_device_mac) + ": " + bleDeviceItem.getBleDeviceAddress());
            alarm_layout.setVisibility(View.VISIBLE);
            // the idle (sedentary reminder) item is shown only when the band supports it
            boolean isSuport = GetFunctionList.isSupportFunction(getActivity(), 65536);
            Log.i(TAG, "IS_SUPPORT_SEDENTARY_REMINDER " + isSuport);
            idle_layout.setVisibility(isSuport ? View.VISIBLE : View.GONE);
            search_layout.setVisibility(View.VISIBLE);
            // A state of 2 enables the find button, matching case 2 in onNotifyBleState. This
            // method changes only the button, not search_layout's clickability.
            if (mainActivity.getState() == 2) {
                btCallBand.setImageResource(R.drawable.searchband);
                btCallBand.setClickable(true);
            } else {
                btCallBand.setImageResource(R.drawable.searchband_disable);
                btCallBand.setClickable(false);
            }
            control_phone.setVisibility(View.VISIBLE);
            more_settings_layout.setVisibility(View.VISIBLE);
            delete_or_add_device_text.setText(getResources().getString(R.string.delete_device));
            title_layout.setVisibility(View.VISIBLE);
            noDevice_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts to two actions: a version notice redraws the whole layout, and a state change updates
     * only the find button. Any other action is ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION")
                    ) {
                HiddenOrShow();
            } else if (action.equals("smartwristband3.BLESTATECHANGED_BROADCAST")) {
                // A missing "state" extra defaults to 0, which disables the find button.
                int state = intent.getIntExtra("state", 0);
                onNotifyBleState(state);
            }
        }
    };

    /**
     * Public, so it may be called before the views exist, and the null check returns early then.
     * States 0 and 1 both disable the button and its row, 2 enables them, and any other value
     * leaves them as they are.
     */
    public void onNotifyBleState(int state) {
        if (null == btCallBand)
            return;
        switch (state) {
            case 0:
                btCallBand.setClickable(false);
                search_layout.setClickable(false);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                break;
            case 1:
                btCallBand.setClickable(false);
                search_layout.setClickable(false);
                btCallBand.setImageResource(R.drawable.searchband_disable);
                break;
            case 2:
                btCallBand.setClickable(true);
                search_layout.setClickable(true);
                btCallBand.setImageResource(R.drawable.searchband);
                break;
        }
    }

    /**
     * Uses a fresh getActivity() lookup that shadows the field, and returns without changes when
     * the fragment is detached. Only real transitions act: starting while idle begins the icon
     * animation and calls findBand(3); stopping while running cancels it, restores the plain icon
     * and calls findBand(0). Other calls change nothing.
     */
    private void callBand(boolean call) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (null == mainActivity)
            return;
        if (!calling) {
            if (call) {
                calling = true;
                searchingBandHandle.postDelayed(searchingBand, 200);
                mainActivity.findBand(3);
            }
        } else {
            if (!call) {
                calling = false;
                searchingBandHandle.removeCallbacks(searchingBand);
                // The animation may have stopped on any frame, so the plain icon is set
                // explicitly.
                btCallBand.setImageResource(R.drawable.searchband);
                mainActivity.findBand(0);
            }
        }
    }

    /**
     * Shared by onClick, callBand and the delayed stop; it is true only between a start and its
     * stop.
     */
    protected boolean calling = false;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; both handlers post
     * their runnables there.
     */
    private Handler searchingBandHandle = new Handler();
    private int[] searching_band_icon_set = {
            R.drawable.searchband,
            R.drawable.searchband01,
            R.drawable.searchband02,
            R.drawable.searchband03,
    };
    /**
     * Shows one frame every 200 ms and re-posts itself until callBand removes it. The index cycles
     * 0, 1, 2, 3, 0 and is not reset on stop, so a later search continues from the frame where the
     * last one stopped.
     */
    private Runnable searchingBand = new Runnable() {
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

    private Handler callBandHandler = new Handler();
    /**
     * The delayed stop posted 3000 ms after each tap on the find button.
     */
    private Runnable callBandRunnable = new Runnable() {
        @Override
        public void run() {
            callBand(false);
        }
    };

    @Override
    public void onDestroy() {
        mainActivity.unregisterReceiver(receiver);
        // Stops any running search so the animation runnable no longer re-posts itself and
        // findBand(0) is sent.
        callBand(false);
        super.onDestroy();
    }
}
