/*
 * Runs one blood-pressure measurement on the connected band and shows a list of past readings. The
 * start/stop label sends a start or stop test command over BLE and flips bStart. While bStart is
 * true, the broadcast receiver passes each blood-pressure reading to calcDataHandler, which shows
 * it, stores it and sends the stop command. Storing calls refreshData, which loads the rows on a
 * worker thread and posts them to handler, which updates the adapter on the UI thread. Leaving
 * during a test goes through checkState's confirmation dialog.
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
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.HealthDataHistoryInfoItem;

import java.util.ArrayList;

import me.imid.view.BloodPressureView;

public class BloodPressureActivity extends BleFragmentActivity{
	
	// sensor type of the blood pressure sensor
	private int sensor_type = 2;
	/**
	 * Draws the test animation and the final pair of values. The click listener, the receiver and
	 * calcDataHandler call startTest, stopTest and showResult on it.
	 */
	private BloodPressureView bloodPressureView;
	/**
	 * True from a start click until a reading arrives, a stop click, or a type-2 switch-success
	 * broadcast with state 4. It gates incoming readings and back navigation.
	 */
	private boolean bStart = false;
	private TextView tvSportPlay;
	private ListView listView;
	private listHealthDataViewAdapter listAdapter;
	/**
	 * Rows behind the adapter, replaced only on the UI thread in handler. It is null until the
	 * first load finishes, and count stays 0 until then.
	 */
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList;
	// The rows the loader thread read, handed to the UI thread in its message.
	private ArrayList<HealthDataHistoryInfoItem> loadedDataarrayList;
	private Thread mThread;
	private LinearLayout bloodpressure_set_layout;
    /**
     * Receives the band broadcasts registered in initView; each action is matched by exact string.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
        	int sensorType;
            String action = intent.getAction();
            if (action.equals("smartwristband3.ACTION_NOTIFY_SENSOR_DATA")) {
                sensorType = intent.getIntExtra("sensorType", 2);
                int sensorData =  intent.getIntExtra("sensorData", 0);
                int sensorDataMin =  intent.getIntExtra("sensorDataMin", 0);
                int sensorState = intent.getIntExtra("sensorState", 4);
                // Readings from other sensor types, and readings that arrive when no test was
                // started here, are dropped.
                if (sensorType != 2) return;
                if (!bStart) return;
                Bundle b = new Bundle();
                b.putInt("sensorData", sensorData);
                b.putInt("sensorDataMin", sensorDataMin);
                //显示测量出来的血压
                Message msg = Message.obtain();
                // The type travels in obj and both values in the bundle, so calcDataHandler can
                // check the type again on the UI thread.
                msg.obj = sensorType;
                msg.what = 2;
                msg.setData(b);
                calcDataHandler.sendMessage(msg);
            }
            else if(action.equals("smartwristband3.BLESTATECHANGED_BROADCAST"))
            {
                int state = intent.getIntExtra("state", 0);
                // A state of 0 sends the stop command, shows the not-available toast and closes
                // the screen.
                if(state == 0)
                {
                    //停止服务发数据
                    startExcercise(sensor_type, false);
                    Toast.makeText(BloodPressureActivity.this, getResources().getString(R.string.app_device_error_not_available), Toast.LENGTH_LONG).show();
                    finish();
                }		
            }

            // This test is separate from the if/else chain above, so it also runs for the same
            // intent. Only a type-2 success broadcast with state 4 returns an active test to idle
            // without a reading.
            if (action.equals("smartwristband3.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS")) {
                sensorType = intent.getIntExtra("sensorType", 2);
                int sensor_state = intent.getIntExtra("sensorState", 4);
                if (sensorType == 2 && (sensor_state == 4)) {
                	if (bStart){
                		bStart = false;
                		tvSportPlay.setText(R.string.sport_start);
                    	bloodPressureView.stopTest();
                	}
                }       	
            }
        }
    };


	
	/**
	 * Created on the main thread, so the view and bStart changes made here run on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler calcDataHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				break;
			case 2:
				int sensorType = (Integer)msg.obj;
				int sensorData = msg.getData().getInt("sensorData");	
				int sensorDataMin = msg.getData().getInt("sensorDataMin");	
				if (sensor_type != sensorType) break;
	            if (sensor_type == 2){
	            	
	            	bloodPressureView.showResult(sensorData,sensorDataMin);
	            	
	            	// Readings are kept as strings for saveToDb. For example, 120 and 80 become
	            	// "120" and "80"; saveToDb stores them and resets both to "0".
	            	DataMax = String.valueOf(sensorData);
		    		DataMin = String.valueOf(sensorDataMin);
	            	
	            	saveToDb(DataMax,DataMin);
	            	
	            	// One reading ends the test: the flag and label return to idle and the band
	            	// gets the stop command.
	            	bStart = false;
	            	tvSportPlay.setText(R.string.sport_start);
					startExcercise(sensor_type, false);
	            }	
				break;
			default:
				break;
			}
		};
	};
	/**
	 * "0" marks that no reading is pending, and saveToDb refuses to store it.
	 */
	private String DataMax = "0";
	private String DataMin = "0";

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blood_pressure);
		bStopService = false;
		initView();
		
		bloodpressure_set_layout = (LinearLayout) findViewById(R.id.bloodpressure_set_layout);
		bloodpressure_set_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(BloodPressureActivity.this, BloodPressureSetActivity.class)); //去血压设置
			}
		});
	}
	
	private void initView()
	{
		LinearLayout llBack = (LinearLayout)findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When a test is running, checkState shows the exit prompt itself, so the click
				// does nothing more.
				if (checkState()) return;
				finish();
			}
		});
		
		
		// The list is built before the receiver is registered, so refreshData already has an
		// adapter to reset.
		inithearthistory();
		bloodPressureView = (BloodPressureView)findViewById(R.id.bloodPressureView);
				
		tvSportPlay = (TextView)findViewById(R.id.tvSportPlay);
		// The label is chosen from bStart before it flips. When idle, a click starts the test and
		// shows sport_stop; when running, a click stops it and shows sport_start.
		tvSportPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bStart){
					startExcercise(sensor_type, false);
					bloodPressureView.stopTest();
				}
				else
				{
					startExcercise(sensor_type, true);
					bloodPressureView.startTest();
				}
					
				if (bStart)
					tvSportPlay.setText(R.string.sport_start);
				else
					tvSportPlay.setText(R.string.sport_stop);
					
				bStart = !bStart;
				setResult(RESULT_OK);
			}
		});
		
		IntentFilter i = new IntentFilter();
		i.addAction("smartwristband3.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS");
		i.addAction("smartwristband3.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR");
		i.addAction("smartwristband3.ACTION_NOTIFY_SENSOR_DATA");
		i.addAction("smartwristband3.BLESTATECHANGED_BROADCAST");
		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(receiver, i);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Stores a reading only when both values are non-null and not "0", so the cleared defaults are
	 * never written. The address has its colons stripped, the same form getListData queries with,
	 * and 4 is the record type used for both insert and read.
	 */
	protected void saveToDb(String mDataMax, String mDataMin) {
		if (mDataMax!=null&&mDataMin!=null&&!mDataMax.equals("0")&&!mDataMin.equals("0")){
			int value_tmp = Integer.parseInt(mDataMax);
			int shrinkvalue_tmp = Integer.parseInt(mDataMin);
			String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			String mac = "";
			if(bleDeviceItem.getBleDeviceAddress()!=null){
				mac = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
			}
			IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(iBraceletplusHelper, value_tmp, shrinkvalue_tmp, 4, userid, mac);
			DataMax = "0";
			DataMin = "0";
			refreshData();
		}
	}
	
	private void inithearthistory() {
		listView = (ListView) findViewById(R.id.lvContent);
		listAdapter = new listHealthDataViewAdapter(BloodPressureActivity.this);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
            	
            }
        });
		refreshData();
	}
	
	/**
	 * Synchronized and guarded by isAlive, so only one loader thread started here runs at a time.
	 * A call made while one is running only clears the list and relies on that thread's message to
	 * fill it again.
	 */
	private synchronized void refreshData() {
		// The adapter reports no rows, and the list is told so, until the loader's message
		// restores count.
		listAdapter.count = 0;
		listAdapter.notifyDataSetChanged();
		if(mThread == null || !mThread.isAlive()){
			mThread = new Thread(){
				@Override
				public void run() {
					boolean ret = getListData();
                    // The rows are posted instead of applied here because the adapter and list may
                    // only be touched on the UI thread.
                    Message msg = new Message();
                    msg.obj = loadedDataarrayList;
                    if(ret){
                        msg.what = 1;
                    }else{
                        msg.what = 0;
                    }
                    handler.sendMessage( msg );
				}				
			};	
			mThread.start();	
		}
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				listAdapter.notifyDataSetChanged();
				break;
			case 1:	
		         // The loader's rows replace the list here on the UI thread, and count is set to
		         // their number. For example, 5 stored readings give count 5.
		         healthDataarrayList = (ArrayList<HealthDataHistoryInfoItem>) msg.obj;
		         listAdapter.count = healthDataarrayList.size();
		         listAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Runs on the loader thread and writes loadedDataarrayList, which the thread then sends in its
	 * message. It queries with the same user id, colon-free address and type 4 that saveToDb
	 * writes.
	 */
	public boolean getListData() {
		String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String mac = "";
		if(bleDeviceItem.getBleDeviceAddress()!=null){
			mac = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
		}
		loadedDataarrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(iBraceletplusHelper, 4, userId, mac);	
		return true;
	}

	/**
	 * Shows healthDataarrayList through count, which handler sets to the list size and refreshData
	 * resets to 0.
	 */
	private class listHealthDataViewAdapter extends BaseAdapter implements
			AdapterView.OnItemSelectedListener {
		private LayoutInflater layoutInflater;
		int count = 0;
		float xDown = 0f;
		float yDown = 0f;
		float xUp = 0f;
		float yUp = 0f;
		Context local_context;

				private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ViewHolder vh = (ViewHolder) parent.getTag();

					}
				};

		public listHealthDataViewAdapter(Context context) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			local_context = context;
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			TextView title;
			TextView title_min;
			TextView date;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// position stays below count, and count equals the list's size once it is loaded, so
			// this get stays in range.
			HealthDataHistoryInfoItem item = healthDataarrayList.get(position);
			// Each row is inflated anew rather than reusing convertView, so the holder is built
			// fresh on every call.
			convertView = layoutInflater.inflate(R.layout.blood_pressure_listitem, null);
			ViewHolder holder = new ViewHolder();
			convertView.setTag(holder);
			holder.title = (TextView) convertView.findViewById(R.id.ItemTitle);
			holder.title_min = (TextView) convertView.findViewById(R.id.ItemTitle_min);
			holder.date = (TextView) convertView.findViewById(R.id.ItemDate);

			if(item!=null){
				// Values are cast to int for display. A null item leaves the row's texts as
				// inflated.
				int value = (int)item.value;
				int shrinkvalue = (int)item.shrinkvalue;
				holder.title.setText(String.valueOf(value));
				holder.title_min.setText(String.valueOf(shrinkvalue));
				holder.date.setText(item.addDate);
			}	
			return convertView;
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
	/**
	 * Only bStart decides the command: 1 starts the band's blood-pressure test and 0 stops it.
	 */
	private void startExcercise(int sensor_type, boolean bStart) {
		writeCommandToBLE.sendBloodPressureTestCommand(bStart?1:0);
	}
	
	/**
	 * While a test runs, asks for confirmation; OK stops the test and finishes. It returns bStart
	 * so callers skip their own exit when the prompt was shown.
	 */
	private boolean checkState()
	{
		if (bStart)
		{
			new AlertDialog.Builder(this).setTitle(R.string.app_info).setMessage(getResources().getString(R.string.action_switch_sensor_blood_pressure_exit_prompt)).
			setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					startExcercise(sensor_type, false);
					finish();
				}
			}).setNegativeButton(R.string.action_cancel, null).show();
		}
		
		return bStart;
	}

    // Back 按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During a test the key returns without calling super, so the default back handling is
        // skipped and the dialog decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (checkState()) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    private final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
}
