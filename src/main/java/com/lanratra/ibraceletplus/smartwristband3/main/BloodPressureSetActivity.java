/*
 * Lets the user set blood-pressure alarm thresholds and send them to the band. The switch and both
 * pickers save their values to running data as soon as they change, and the labels show the same
 * values with an mmHg suffix. The sync button starts BluetoothLeService with a setThreshold
 * command of type 2 and shows a loading dialog. The receiver closes that dialog on the success or
 * error broadcast and reports the outcome. The receiver is registered in initview and unregistered
 * in onDestroy.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.widget.LoadingDialog;

import me.imid.view.SwitchButton;

public class BloodPressureSetActivity extends BleFragmentActivity {
	/**
	 * Mirrors the stored alarm switch state and is updated on every toggle.
	 */
	private boolean mswitchButton = false;
	private LinearLayout bloodpressure_SYSLayout,bloodpressure_DIALayout;
	private TextView bloodpressure_SYSText,bloodpressure_DIAText;
	/**
	 * Last values read from running data, as strings. Each dialog reads its value again before
	 * showing.
	 */
	private String BloodPressure_SYS,BloodPressure_DIA;
	/**
	 * Created by setThresholdToDevice; the receiver reacts only while it is non-null.
	 */
	private LoadingDialog operatingDialog;
	private SwitchButton ThresholdSwitchButton;
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blood_pressure_set);
		bStopService = false;
		initview();
	}
	
	private void initview(){
		ThresholdSwitchButton = (SwitchButton)findViewById(R.id.ThresholdSwitchButton);
		
		// Boolean.valueOf gives true only for "true", in any case, so the default "false" leaves
		// the switch off when nothing is stored.
		mswitchButton = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "BloodPressure_Alarm", "false"));
		ThresholdSwitchButton.setChecked(mswitchButton);
		ThresholdSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
											 boolean isChecked) {
					mswitchButton = isChecked;
					// Saved on every toggle as the text "true" or "false".
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "BloodPressure_Alarm", String.valueOf(isChecked));
				}
			});
		
		bloodpressure_SYSText = (TextView) findViewById(R.id.bloodpressure_SYSText);
        // Defaults of 140 and 60 apply when nothing is stored; a label then reads, for example,
        // "140mmHg".
        BloodPressure_SYS = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "BloodPressure_SYS", "140");
        bloodpressure_SYSText.setText(BloodPressure_SYS+"mmHg");
        
        bloodpressure_DIAText = (TextView) findViewById(R.id.bloodpressure_DIAText);
        BloodPressure_DIA = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "BloodPressure_DIA", "60");
        bloodpressure_DIAText.setText(BloodPressure_DIA+"mmHg");
                
        bloodpressure_SYSLayout = (LinearLayout) findViewById(R.id.bloodpressure_SYSLayout);
        bloodpressure_SYSLayout.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {
				// Both dialogs reuse the set_heart layout; this one limits systolic values to
				// 100–280.
				LayoutInflater factory = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View DialogView = factory.inflate(R.layout.set_heart, null);
                final NumberPicker set_heart = (NumberPicker)DialogView.findViewById(R.id.set_heart);
                // Blocking descendant focus keeps the picker's text field from taking focus, so
                // the value is picked by scrolling rather than typed.
                set_heart.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);          	
            	
            	set_heart.setMaxValue(280);
            	set_heart.setMinValue(100);
            	
            	BloodPressure_SYS = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "BloodPressure_SYS", "140");
            	// The stored value is read again each time, so the picker opens at the last saved
            	// value. It parses because this code stores only picker integers or the "140"
            	// default.
            	set_heart.setValue(Integer.parseInt(BloodPressure_SYS));
               
                new AlertDialog.Builder(BloodPressureSetActivity.this)
					.setView(DialogView)
                    .setTitle(R.string.bloodpressure_SYS)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {     
                   	@Override      
                    public void onClick(DialogInterface dialog, int whichButton) {
                   			// The label and stored value change only on OK; cancel leaves both
                   			// unchanged.
                   			int set_heart_ = set_heart.getValue();
                   			bloodpressure_SYSText.setText(set_heart_+"mmHg"); 
                   			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "BloodPressure_SYS", String.valueOf(set_heart_));                
                    }
                 })
                 .setNegativeButton(R.string.action_cancel, null).show();
            }
        });
        
        bloodpressure_DIALayout = (LinearLayout) findViewById(R.id.bloodpressure_DIALayout);
        bloodpressure_DIALayout.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {
				LayoutInflater factory = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View DialogView = factory.inflate(R.layout.set_heart, null);
                final NumberPicker set_heart = (NumberPicker)DialogView.findViewById(R.id.set_heart);
                
                set_heart.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            	
            	// Diastolic values are limited to 30–100, starting from the stored value or 60.
            	set_heart.setMaxValue(100);
            	set_heart.setMinValue(30);
            	
            	// Reads the stored value again, as the systolic dialog does, so the picker opens
            	// at the last saved value. The "60" default parses cleanly.
            	BloodPressure_DIA = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "BloodPressure_DIA", "60");
            	set_heart.setValue(Integer.parseInt(BloodPressure_DIA));
               
                new AlertDialog.Builder(BloodPressureSetActivity.this)
					.setView(DialogView)
                    .setTitle(R.string.bloodpressure_DIA)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {     
                   	@Override      
                    public void onClick(DialogInterface dialog, int whichButton) {
                   			// As with systolic, the label and stored value change only on OK.
                   			int set_heart_ = set_heart.getValue();
                   			bloodpressure_DIAText.setText(set_heart_+"mmHg");
                   			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "BloodPressure_DIA", String.valueOf(set_heart_));                
                    }
                 })
                 .setNegativeButton(R.string.action_cancel, null).show();
            }
        });
                
        LinearLayout llBack = (LinearLayout)findViewById(R.id.llBack);
	    llBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
            	// Leaving does not send anything to the band; the values stay in running data
            	// until the next sync.
            	finish();
            }
        });
		
		LinearLayout llSync = (LinearLayout)findViewById(R.id.llSync);
		llSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the sync request and blocks the screen with the loading dialog until a
				// result broadcast arrives.
				setThresholdToDevice();
			}
		});
		
		IntentFilter i = new IntentFilter();		
		i.addAction("HeartSetActivity_SUCCESS");
        i.addAction("HeartSetActivity_ERROR");
        registerReceiver(receiver, i);	
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();      
            // The two branches differ only in the message shown. The dialog check means a result
            // alert appears only after a sync started from this screen.
            if (action.equals("HeartSetActivity_SUCCESS")) {
            	
            	if(operatingDialog!=null){  
            		operatingDialog.hide();
            	}
            	if(operatingDialog!=null){
            		operatingDialog.dismiss();
            		new AlertDialog.Builder(BloodPressureSetActivity.this).setTitle(R.string.app_info).setMessage(getResources().getString(R.string.blood_save_success)).
	            	setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {					
						}
	            	}).show();
            	}           	
            }else if(action.equals("HeartSetActivity_ERROR")){
            	if(operatingDialog!=null){  
            		operatingDialog.hide();
            	}
            	if(operatingDialog!=null){
            		operatingDialog.dismiss();
            		new AlertDialog.Builder(BloodPressureSetActivity.this).setTitle(R.string.app_info).setMessage(getResources().getString(R.string.blood_save_error)).
	            	setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {					
						}
	            	}).show();       
            	}            	
            }
        }
    };
	
	/**
	 * The intent carries only the command name and type 2; no threshold value is put in it.
	 */
	private void setThresholdToDevice() {
		//写阈值到设备
		Intent writeIntent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "setThreshold");
		bundle.putInt("type", 2); //血压
		writeIntent.putExtras(bundle);
		writeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(writeIntent);
		
		// Touching outside does not close the loading dialog; the receiver closes it when a result
		// broadcast arrives.
		operatingDialog = new LoadingDialog(BloodPressureSetActivity.this);
		operatingDialog.setTips(getResources().getString(R.string.blood_save));
		operatingDialog.setCanceledOnTouchOutside(false);
		operatingDialog.show();
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration at the end of initview.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
