/*
 * Shows a progress screen while one setting (personal, alarm or sedentary info) is sent to the
 * wristband. The "infoType" extra picks the setting, and that choice picks which group of status
 * strings is shown. A receiver registered in init listens for Bluetooth state changes and the set
 * result. On success or error it shows the result text and reveals the close control. onDestroy
 * unregisters the receiver and closes the database helper that initDb created.
 */
package com.lanratra.ibraceletplus.smartwristband3.theme.premier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;

public class SetPersonalInfoActivity extends BaseActivity {
	
	/**
	 * These infoType values pick which string group getStateDesc returns, for example
	 * INFO_SEDENTARY selects the sedentary strings.
	 */
	public final static int INFO_PERSONAL=1;							//设置个人信息
	public final static int INFO_ALARM=2;								//设置报警信息
	public final static int INFO_SEDENTARY=3;							//设置久坐信息
	
	/**
	 * Status codes passed to getStateDesc; any other value gives an empty string.
	 */
	public final static int STATE_START = 1;
	public final static int STATE_SUCCESS = 2;
	public final static int STATE_FAILED = 3;
	
	public static final String infoTypeKey="infoType";					//函数传递参数名称
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Stays INFO_PERSONAL when there are no extras or the key is absent.
	 */
	private int infoType = INFO_PERSONAL;
	
	private TextView tvState;
	private LinearLayout llClose;
	/**
	 * Static, so it is shared by every instance; initDb replaces it and onDestroy closes it and
	 * sets it to null.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_setpersonalinfo);
        
		Bundle bundle = this.getIntent().getExtras();
		
		if(bundle!=null){
			if(bundle.containsKey(infoTypeKey)){
				infoType = bundle.getInt(infoTypeKey);
			}
		}
        
        init();
    }
    
    
	/**
	 * Example: with infoType INFO_ALARM and state STATE_SUCCESS, the alarm success string is
	 * returned; an unknown infoType skips the switch and returns "".
	 */
	private String getStateDesc(int state) {
		switch (infoType) {
		   case INFO_ALARM:
			if (state == STATE_START)
				return this.getResources().getString(R.string.app_set_alarm_info_starting);
			else if (state == STATE_SUCCESS)
				return this.getResources().getString(R.string.app_set_alarm_info_success);
			else if (state == STATE_FAILED)
				return this.getResources().getString(R.string.app_set_alarm_info_error);
		   // Reached only when state is not one of the three codes, so control falls to the
		   // empty-string return.
		   break;
		   case INFO_SEDENTARY:
			   if (state == STATE_START)
					return this.getResources().getString(R.string.app_set_sedentary_info_starting);
				else if (state == STATE_SUCCESS)
					return this.getResources().getString(R.string.app_set_sedentary_info_success);
				else if (state == STATE_FAILED)
					return this.getResources().getString(R.string.app_set_sedentary_info_error);
		    break;		   
		   case INFO_PERSONAL:
			if (state == STATE_START)
				return this.getResources().getString(R.string.app_set_personal_info_starting);
			else if (state == STATE_SUCCESS)
				return this.getResources().getString(R.string.app_set_personal_info_success);
			else if (state == STATE_FAILED)
				return this.getResources().getString(R.string.app_set_personal_info_error);
		   break;
		}
		   return "";

	}
    /* 5.初始化界面控件 */
	private void init() {
		
		initDb();
		
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction("smartwristband3.BLESTATECHANGED_BROADCAST");
		ifilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
		ifilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");
		
		// Only the three listed actions reach the receiver; this registration is undone in
		// onDestroy.
		this.registerReceiver(receiver, ifilter);
	
		
		tvState = (TextView) findViewById(R.id.tvState);
		// The starting text stays until a result or Bluetooth-state broadcast replaces it.
		tvState.setText(getStateDesc(STATE_START));
		
		llClose = (LinearLayout) findViewById(R.id.llClose);
		// INVISIBLE keeps the control's layout space but hides it until a result arrives.
		llClose.setVisibility(LinearLayout.INVISIBLE);
		llClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
				
			}
		});


		Log.i(TAG, "init finish.");
		
		
	}
	
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(
				SetPersonalInfoActivity.this, "smartwristband3.db", null, 1);
	}
	
	/** 6.接收服务的广播：蓝牙状态改变及设置结果 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("smartwristband3.BLESTATECHANGED_BROADCAST")) {
				// A missing "state" extra reads as 0, which onNotifyBleState shows as
				// disconnected.
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			} else if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS")) {
				// The same success and error actions serve all three infoTypes; getStateDesc picks
				// the wording from infoType.
				tvState.setText(getStateDesc(STATE_SUCCESS));
				llClose.setVisibility(LinearLayout.VISIBLE);
			}
			else if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR")) {
				tvState.setText(getStateDesc(STATE_FAILED));
				llClose.setVisibility(LinearLayout.VISIBLE);
			}
		}
	};
	/** 7.通知蓝牙状态改变 */
	public void onNotifyBleState(int state) {
		Resources res = this.getResources();

		// Only 0 (disconnected) and 2 (connected) change the text; other values leave the current
		// text unchanged.
		if (state == 0) {
			if (tvState != null)
				tvState.setText(res.getString(R.string.state_disconnected));
		} else if (state == 2) {
			if (tvState != null)
				tvState.setText(res.getString(R.string.state_connected));
		}
	}
	
	@Override
	protected void onDestroy() {
		this.unregisterReceiver(receiver);
		iBraceletplusHelper.close();
		// Clearing the static field stops later code from reaching the closed helper through it.
		iBraceletplusHelper = null;
		super.onDestroy();
	}

}
