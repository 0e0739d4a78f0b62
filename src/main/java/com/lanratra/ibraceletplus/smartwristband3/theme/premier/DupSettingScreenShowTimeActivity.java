/*
 * Lets the user pick how long the wristband screen stays on, from 5 to 15, and stores it locally
 * under "Screen_Show_Time". createList draws a single row with the stored value, and tapping it
 * opens a wheel dialog whose OK button saves the choice and rebuilds the row. The sync button
 * calls setPersonalInfo and shows a loading dialog. A receiver, registered in onCreate and
 * unregistered in onDestroy, closes that dialog when a success or error broadcast arrives and then
 * reports the outcome. The operatingDialog field is shared between the click handler and the
 * receiver, and it marks whether a save is pending.
 */
package com.lanratra.ibraceletplus.smartwristband3.theme.premier;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.widget.LoadingDialog;
import com.wangjie.wheelview.WheelView;

import java.util.Arrays;

public class DupSettingScreenShowTimeActivity extends BleFragmentActivity{
    UITableView functionScreenShowTime;

    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * Non-null only while a save started by the sync button is pending; the receiver ignores
     * result broadcasts when this is null.
     */
    protected LoadingDialog operatingDialog;
    private TextView tvData;
    private static final String TAG = "ScreenShowTimeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_setting_screen_show_time);

        // Must run before createList, which reads the stored time through iBraceletplusHelper.
        initDb();

        functionScreenShowTime = (UITableView) findViewById(R.id.function_screenshowtime);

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

                // A receiver registered without a handler runs on the main thread, so no result
                // broadcast can be handled until this click returns; by then operatingDialog is
                // already set.
                setPersonalInfo();

                operatingDialog = new LoadingDialog(DupSettingScreenShowTimeActivity.this);
                operatingDialog.setTips(getResources().getString(R.string.action_save_screen_show_time));
                // Touches outside the dialog don't close it, so it normally stays open until a
                // result broadcast arrives.
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();
            }
        });
        // The receiver is registered in onCreate, and this pairs with the unregisterReceiver call
        // in onDestroy.
        init();
    }
    private void init(){
        // Listen for the result of saving the settings to the device
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR");

        // The receiver field is initialised when it is declared, so it already exists here.
        registerReceiver(receiver, intentFilter);
    }
    @Override
    protected void onDestroy() {
        // Unregistering the receiver registered in init; it must match that registration, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
    private void initDb() {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,"smartwristband3.db", null,1);
    }
	private void createList() {
        // Clearing first lets createList be called again after a save without duplicating the row.
        functionScreenShowTime.clear();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UITableView.ClickListener onClickListener ;

        onClickListener = new FunctionSwitchClickListener();
        functionScreenShowTime.setClickListener(onClickListener);
        RelativeLayout rl;

            rl = (RelativeLayout)inflater.inflate(R.layout.setting_function_popup_view_nonsubtitle, null);
            TextView tx = (TextView) rl.findViewById(R.id.setting_function_title);
            (tx).setText(getString(R.string.setting_screen_showtime));

            // A missing entry defaults to "5", the lowest value the wheel offers.
            String etData = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Screen_Show_Time", "5");
            tvData = (TextView) rl.findViewById(R.id.tvData);
            if(etData.length()>0){
                // For a stored value of "8" the row reads "8" followed by a space and the tips
                // string; a non-numeric value would make Integer.valueOf throw.
                tvData.setText(String.format("%1$d %2$s",Integer.valueOf(etData),getResources().getString(R.string.setting_screen_showtime_Tips)));
            }
            ViewItem viewItem1 = new ViewItem(rl);
            functionScreenShowTime.addViewItem(viewItem1);

        functionScreenShowTime.commit();
    }

    private class FunctionSwitchClickListener implements UITableView.ClickListener {

        @Override
        public void onClick(int index) {
            Log.d("FunctionSetting", "item clicked: " + index);

            if(index==0){
                // Eleven choices, "5" to "15"; position i holds the value i+5.
                final String[] items = new String[11];
                for(int i=5;i<=15;i++){
                    items[i-5] = String.valueOf(i);
                }
                final LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View mView = layoutInflaterAndroid.inflate(R.layout.wheel_view, null);
                final WheelView wv = (WheelView)mView.findViewById(R.id.wheel_view_wv);
                wv.setItems(Arrays.asList(items));
                String etData = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Screen_Show_Time", "5");
                // The stored value is turned back into a wheel position, so "8" selects index 3; a
                // stored value outside 5 to 15 gives a position outside the list.
                wv.setSeletion(Integer.valueOf(etData)-5);
                // Selection changes are not acted on; the wheel is only read when OK is pressed.
                wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                    }
                });
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(DupSettingScreenShowTimeActivity.this);
                alertDialogBuilderUserInput.setView(mView)
                        .setTitle(getResources().getString(R.string.setting_screen_showtime))
                        .setPositiveButton(getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogBox, int id) {
                                // Turns the position back into a value: index 3 gives 8.
                                int showTime = wv.getSeletedIndex()+5;
                                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"Screen_Show_Time",String.valueOf(showTime));
                                // Saves locally and redraws the row with the new value; the value
                                // only reaches the device through the sync button.
                                createList();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.action_cancel), null).show();
            }
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null)
            return;

        // Only request code 7 with non-null data rebuilds the row.
        if(requestCode == 7){
            createList();
        }
    }
    // Broadcast Receiver
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both branches check operatingDialog, so a broadcast that arrives with no save
            // pending shows nothing.
            if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS")){

                if (operatingDialog!=null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    // Clearing the field means a second broadcast for the same save is ignored.
                    operatingDialog = null;

                    new AlertDialog.Builder(DupSettingScreenShowTimeActivity.this)
                                                .setMessage(getResources().getString(R.string.action_save_screen_show_time_success))
                                                .setPositiveButton(R.string.action_ok,new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                    }
                                                }).show();

                }
            }else if(action.equals("smartwristband3.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR")){
                if (operatingDialog!=null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    operatingDialog = null;

                    new AlertDialog.Builder(DupSettingScreenShowTimeActivity.this)
                            .setMessage(getResources().getString(R.string.action_save_screen_show_time_error))
                            .setPositiveButton(R.string.action_ok,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            }).show();

                }
            }
        }
    };
}
