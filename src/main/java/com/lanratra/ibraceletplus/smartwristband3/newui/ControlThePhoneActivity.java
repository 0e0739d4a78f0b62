/*
 * Shows a screen with two camera shortcuts, a switch for remote music control and a back button.
 * Tapping a camera row starts CameraActivity with request code 11 and mode 1 or 2 in the extras,
 * sets the shared static MainActivity.bCameraOpen flag, and calls openShakeMode through
 * writeCmdcontrol. A result for code 11 clears that flag and calls closeShakeMode. The switch
 * state is kept in running data under Enable_Remote_Control_Music.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.theme.premier.CameraActivity;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;

import me.imid.view.SwitchButton;

public class ControlThePhoneActivity extends BleFragmentActivity implements View.OnClickListener{
    private LinearLayout take_picture_layout;
    private LinearLayout take_video_layout;
    private LinearLayout music_switch_layout;
    /**
     * Fallback that getdeviceVersion returns when no firmware entry is stored for the device;
     * nothing in this class reassigns it.
     */
    private String deviceVersion = "";
    private SwitchButton music_switch;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        bStopService = false;
        setContentView(R.layout.control_phone_activity);
        LinearLayout return_btn = (LinearLayout) findViewById(R.id.llBack);
        music_switch_layout = (LinearLayout) findViewById(R.id.music_switch_layout);
        take_picture_layout = (LinearLayout) findViewById(R.id.take_picture_layout);
        take_video_layout = (LinearLayout) findViewById(R.id.take_video_layout);
        take_picture_layout.setOnClickListener(this);
        take_video_layout.setOnClickListener(this);

        music_switch = (SwitchButton) findViewById(R.id.music_switch);
        // With no stored value, the default string "true" makes the switch start on;
        // Boolean.valueOf turns any text other than "true" (case ignored) into false.
        boolean switch_state = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "Enable_Remote_Control_Music",String.valueOf(true)));
        music_switch.setChecked(switch_state);
        // The listener is attached after setChecked, so loading the saved state does not write it
        // back; each later toggle stores "true" or "false" at once.
        music_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"Enable_Remote_Control_Music"
                        ,String.valueOf(isChecked));
            }
        });
        return_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlThePhoneActivity.this.finish();
            }
        });
        initShow();

    }


    private void initShow() {
        BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        deviceItem.getBleDeviceName();
        SysUtils.hexStr2Str(getdeviceVersion());
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        int id = v.getId();
        // The two camera rows differ only in the mode extra, 1 for the picture row and 2 for the
        // video row.
        if (id == R.id.take_picture_layout) {
            intent = new Intent(this, CameraActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("mode", 1);
            intent.putExtras(bundle);
            // The static flag stops a second tap from launching another CameraActivity while one
            // is open, but openShakeMode is still sent on every tap.
            if (!MainActivity.bCameraOpen) {
                startActivityForResult(intent, 11);
                MainActivity.bCameraOpen = true;
            }
            writeCmdcontrol(true);
        } else if (id == R.id.take_video_layout) {
            intent = new Intent(this, CameraActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("mode", 2);
            intent.putExtras(bundle);
            if (!MainActivity.bCameraOpen) {
                startActivityForResult(intent, 11);
                MainActivity.bCameraOpen = true;
            }
            writeCmdcontrol(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag whenever this screen returns to the foreground lets the next tap
        // launch the camera again, even if no result for code 11 arrived.
        MainActivity.bCameraOpen = false;
    }


    private void writeCmdcontrol(boolean open) {
        if (open) {
            writeCommandToBLE.openShakeMode();
        } else {
            writeCommandToBLE.closeShakeMode();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 11 matches both camera launches in onClick; any result for it, whatever its
        // resultCode, calls closeShakeMode.
        if (requestCode == 11) {
            MainActivity.bCameraOpen = false;
            writeCmdcontrol(false);
        }

    }
    /**
     * Builds the key from the stored device address without colons, so AA:BB:CC:DD:EE:FF gives
     * device_fw_AABBCCDDEEFF; with a null address the key is just device_fw_, and a missing entry
     * falls back to deviceVersion.
     */
    public String getdeviceVersion() {
        BleDeviceItem connectedDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        String macid = "";
        if (connectedDeviceItem.getBleDeviceAddress() != null)
            macid = connectedDeviceItem.getBleDeviceAddress().replaceAll(":", "");
        return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "device_fw_" + macid, deviceVersion);
    }
}
