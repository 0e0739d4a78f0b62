/*
 * Runs a heart-rate test screen for a wristband. A start/stop control sends rate-test command 2 or
 * 3 to the band, and a broadcast receiver picks out heart readings. Accepted readings pass through
 * calcDataHandler on the main thread, which updates the number, the polyline view and the
 * database. Each stored reading calls refreshData, which loads history rows on a background thread
 * and posts them to handler, where the list is replaced. The bStart flag is shared by the button,
 * back key, settings entry and receiver, and it decides whether leaving needs confirmation.
 */
package com.lanratra.ibraceletplus.smartwristband3.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

import me.imid.view.HeartPolylineView;

/**
 * iBraceletplusHelper, writeCommandToBLE, TAG and bStopService are used here but not declared
 * here, so they come from BleFragmentActivity.
 */
public class HeartActivity extends BleFragmentActivity {
	
	
	//设置心跳预警
	private LinearLayout heart_set_layout;
	//心跳画面绘制
	private HeartPolylineView heartpolylineView;
	
	//心跳预警的文字显示
	private TextView heart_alarm_text;
	
	private Animation operatingAnim;
	/**
	 * Frame animation of the heart image: started with a test, and stopped when the test is
	 * stopped or the band reports sensor state 1.
	 */
	private AnimationDrawable animationDrawable;
	private ImageView image;
	/**
	 * True while a test runs. The play button flips it, and the receiver clears it when the band
	 * ends the test.
	 */
	private boolean bStart = false;

	private TextView tvSportPlay;
	
	/*存放数据库内心跳数据的序列*/
	private ArrayList<HealthDataHistoryInfoItem> healthDataarrayList;
	// The rows the loader thread read, handed to the UI thread in its message.
	private ArrayList<HealthDataHistoryInfoItem> loadedDataarrayList;
	
	/*新心跳数据需要添加时同步到UI的线程*/
	private Thread mThread;
	
	/*listview adapter*/
	private listHealthDataViewAdapter listAdapter;
	
	
	private TextView tvSportCount;
	/**
	 * The calling intent's int extra "type". calcDataHandler only shows and saves readings when it
	 * is 1.
	 */
	private int sensor_type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		// getExtras() is dereferenced directly, so the starting intent must carry extras with an
		// int "type".
		sensor_type = getIntent().getExtras().getInt("type");
		setContentView(R.layout.activity_heart);
		init();
		inithearthistory();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in init, so broadcasts stop arriving once the
		// activity is gone.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While testing, checkState shows the exit dialog and the key is not passed to
			// super.onKeyDown, so the dialog alone decides whether to leave.
			if (checkState()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * When a test runs, asks for confirmation; OK sends stop command 3 and finishes, while Cancel
	 * leaves the test running. Returns bStart so callers skip their own exit while the dialog is
	 * up.
	 */
	private boolean checkState() {
		if (bStart) {
			new AlertDialog.Builder(this)
					.setMessage(
							getResources()
									.getString(
											R.string.action_switch_sensor_heart_mode_exit_prompt))
					.setPositiveButton(R.string.action_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startExcercise(sensor_type, false);
									finish();
								}
							}).setNegativeButton(R.string.action_cancel, null)
					.show();
		}
		return bStart;
	}

	private void init() {
		
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (HeartActivity.this.checkState()) {
					return;
				}
				finish();
			}
		});
		tvSportCount = (TextView) findViewById(R.id.tvSportCount);

		heartpolylineView = (HeartPolylineView)findViewById(R.id.heartpolylineView);	
		
		//显示心跳预警数值
		heart_alarm_text = (TextView)findViewById(R.id.heart_alarm_text);
		// The alarm threshold is read once from running data, defaulting to "180" and displayed
		// with a "BMP" suffix, e.g. "180BMP".
		String heart_alarm_num = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Heart_Alarm_text", "180");
		heart_alarm_text.setText(heart_alarm_num+"BMP");
		
		//进入心跳预警设置页面
		heart_set_layout = (LinearLayout)findViewById(R.id.heart_set_layout);
		heart_set_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A running test is stopped through the play button's own click handler first, so
				// the text, animation, command and bStart stay consistent.
				if (bStart) {
					tvSportPlay.performClick();
				} 

				Intent intent = new Intent(HeartActivity.this,
						HeartSetActivity.class);
				startActivity(intent);
			}
		});
		
		// 设置主角UI
		image = (ImageView) findViewById(R.id.heart_quan);
		image.setImageResource(R.drawable.anim_heart);
		animationDrawable = (AnimationDrawable) image.getDrawable();
		// Stopped right away so the heart shows a still frame until a test starts.
		animationDrawable.stop();
		tvSportPlay = (TextView) findViewById(R.id.tvSportPlay);
		tvSportPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stop path: restore the start label, freeze the animation and send command 3.
				// Otherwise show stop, animate and send command 2.
				if (bStart) {
					tvSportPlay.setText(getResources().getString(
							R.string.sport_start));
					animationDrawable.stop();
					startExcercise(sensor_type, false);
				} else {
					tvSportPlay.setText(getResources().getString(R.string.sport_stop));
					animationDrawable.start();
					startExcercise(sensor_type, true);
					// Counts accepted readings from zero for each new test; the receiver
					// increments it.
					heart_test_index =0;
				}
				bStart = !bStart;
				// Every toggle marks the result as OK for the caller.
				setResult(Activity.RESULT_OK);
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("smartwristband3.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS");
		filter.addAction("smartwristband3.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR");
		filter.addAction("smartwristband3.ACTION_NOTIFY_SENSOR_DATA");
		filter.addAction("smartwristband3.BLESTATECHANGED_BROADCAST");
		registerReceiver(receiver, filter);

		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
	}

	/**
	 * Only the boolean matters here: true maps to rate-test command 2, false to 3. The parameter
	 * shadows the bStart field.
	 */
	private void startExcercise(int type, boolean bStart) {
		Log.i(TAG, "startExcercise " + bStart);
		writeCommandToBLE.sendRateTestCommand(bStart ? 2 : 3);
	}

	/**
	 * Stores one reading under the saved user id and the device address with colons removed (e.g.
	 * "AA:BB:CC" becomes "AABBCC"), then reloads the history list.
	 */
	private void saveIBraceletplusSQLiteHelper(int data) {
		String userId = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "userid", "");
		IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper)
				.getAllItems().entrySet().iterator();
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		// A missing address becomes "", the same value getListData queries with.
		String address = item.getBleDeviceAddress() != null ? item
				.getBleDeviceAddress().replaceAll(":", "") : "";
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(
				iBraceletplusHelper, data, 0, 1, userId, address);
		refreshData();
	}

	private int heart_test_index = 0;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A reading is used only while a test runs, its sensorType is 1 and its value is 45 to
			// 200 inclusive; e.g. 72 passes, 44 and 201 are dropped.
			if (action.equals("smartwristband3.ACTION_NOTIFY_SENSOR_DATA")) {
				// This local shadows the field and defaults to 1 when the extra is absent.
				int sensor_type = intent.getIntExtra("sensorType", 1);
				int sensor_state = intent.getIntExtra("sensorState", 0);
				int data = intent.getIntExtra("sensorData", 0);
				if (bStart && sensor_type == 1) {
					if (data >= 45 && data <= 200) {
						heart_test_index++;
						Message msg = Message.obtain();
						msg.obj = data;
						msg.what = 2;
						// Sent with what 2 so display and storage happen in calcDataHandler.
						calcDataHandler.sendMessage(msg);
						Log.i(TAG, "sensor_state " + sensor_state);
						// Sensor state 1 means the band ended the test: the UI is reset locally
						// and no stop command is sent.
						if (sensor_state == 1) {
							tvSportPlay.setText(getResources().getString(
									R.string.sport_start));
							animationDrawable.stop();
							bStart = false;
						}
					}
				}
			} else if (action.equals("smartwristband3.BLESTATECHANGED_BROADCAST")) {
				int state = intent.getIntExtra("state", 0);
				// State 0 sends the stop command, shows the not-available toast and closes the
				// screen.
				if (state == 0) {
					startExcercise(sensor_type, false);
					Toast.makeText(
							HeartActivity.this,
							getResources().getString(
									R.string.app_device_error_not_available),
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
			// This is a separate if, not part of the chain above, and it resets a running test
			// when the switch reports type 1 with state 1.
			if (action
					.equals("smartwristband3.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS")) {
				int type = intent.getIntExtra(
						"sensorType",
						1);
				int state = intent.getIntExtra(
						"sensorState",
						1);
				if (type == 1
						&& state == 1) {
					if (bStart) {
						bStart = false;
						tvSportPlay.setText(getResources().getString(
								R.string.sport_start));
						animationDrawable.stop();
					}
				}
			}
		}
	};

	
	private int data = 0;
	@SuppressLint("HandlerLeak")
	private Handler calcDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 does nothing. Readings arrive as what 2 with an Integer in obj, and 0 is
			// skipped.
			if (msg.what == 1) {

			} else if (msg.what == 2) {
				data = (Integer) msg.obj;
				if (data == 0)
					return;
				if (sensor_type == 1) {
					tvSportCount.setText(String.valueOf(data));
					// Saving comes before the polyline update, and each save clears the list and
					// starts a reload through refreshData.
					saveIBraceletplusSQLiteHelper(data);
					
					heartpolylineView.setHeartValue(data);
				}
			}
		}
	};
	
	
//心跳历史

//----------数据库操作线程操作-----------
	private Handler handler = new Handler(){
    	public void handleMessage(Message msg){
    		switch(msg.what){
    		case 0:
    			listAdapter.notifyDataSetChanged();
    			break;
    		// what 1 comes from refreshData's loader thread; what 0 only redraws with the current
    		// count.
    		case 1:
    			// The loader's rows replace the list here on the UI thread, and count is set to
    			// their number, e.g. 12 rows give 12.
    			healthDataarrayList = (ArrayList<HealthDataHistoryInfoItem>) msg.obj;
    			listAdapter.count = healthDataarrayList.size();
    			listAdapter.notifyDataSetChanged();
    			break;
    		}
    	}
    };
    
    /**
     * Must run after init and before any reading is saved, because refreshData writes to
     * listAdapter.count.
     */
    private void inithearthistory(){
    	ListView listHistory = (ListView) findViewById(R.id.lvContent);
    	listAdapter = new listHealthDataViewAdapter(this);
    	listHistory.setAdapter(listAdapter);
    	
    	listHistory.setOnItemClickListener(new OnItemClickListener(){

    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position,
    				long id) {

    		}
    	});
    	refreshData();
    }
   //刷新数据 
    private synchronized void refreshData(){
    	// The count drops to 0 and the list is told; rows reappear when the loader's message
    	// arrives.
    	listAdapter.count =0;
    	listAdapter.notifyDataSetChanged();
    	// If a load thread is still alive, no new one starts, and the list waits for that thread's
    	// message to restore the count.
    	if (mThread == null || !mThread.isAlive() ){
		//启动线程
 		mThread = new Thread() {
 			@Override
 			public void run() {
 				boolean Data = getListData();
 				Message msg = new Message();
 				// The list is read on the loader thread and handed to the UI thread only through
 				// this message.
 				msg.obj = loadedDataarrayList;

 				if(Data == true)
 					msg.what = 1;
 				else
 					msg.what = 0;

 				handler.sendMessage(msg);
 			}
 		};
 		mThread.start();
 	}
    }

    /**
     * Runs on the loader thread. It builds the user id and colon-free address the same way saves
     * do, queries rows with 1, and returns true, which refreshData turns into what 1.
     */
    public boolean getListData() {
     	String userId = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
     	BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String address = item.getBleDeviceAddress() != null ? item.getBleDeviceAddress().replaceAll(":", "") : "";
		
     	loadedDataarrayList = IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(iBraceletplusHelper, 1, userId, address);
     	return true;
    }
     
     /**
      * Row count comes from the count field rather than from the list size, so refreshData can
      * blank the list while a reload runs.
      */
     private class listHealthDataViewAdapter extends BaseAdapter implements
     		OnItemSelectedListener {
     
     	Context local_context;
     	/**
     	 * getView indexes healthDataarrayList up to count - 1, so count must not exceed that
     	 * list's size. handler sets the two equal, and refreshData sets count to 0.
     	 */
     	int count = 0;
     	float xDown = 0;
     	float yDown = 0;
     	float xUp = 0;
     	float yUp = 0;
     
     
     	private LayoutInflater layoutInflater;
     
     	public listHealthDataViewAdapter(Context context) {
     		layoutInflater = (LayoutInflater) context
     				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     		this.local_context = context;
     	}
     
     	@Override
     	public int getCount() {
     		return count;
     	}
     
     	@Override
     	public Object getItem(int position) {
     		// Returns the position itself, not the row object.
     		return position;
     	}
     
     	@Override
     	public long getItemId(int position) {
     		return position;
     	}
     
     	@SuppressLint("ViewHolder")
     	@Override
     	public View getView(final int pos, View convertView, ViewGroup parent) {
     		HealthDataHistoryInfoItem item = healthDataarrayList.get(pos);
     		// A new row is inflated on every call and convertView is not reused.
     		View view = layoutInflater.inflate(R.layout.heartrate_listitem, null);
     		ViewHolder holder = new ViewHolder();
     		view.setTag(holder);
     		holder.title = (TextView) view.findViewById(R.id.ItemTitle);
     		holder.date = (TextView) view.findViewById(R.id.ItemDate);
     		
     		if(item != null){
     			// Cast to int for display, so any fractional part is cut off, e.g. 72.9 shows as
     			// 72.
     			int temp=(int) item.value;
     			holder.title.setText(String.valueOf(temp));		
     			holder.date.setText(item.addDate);
     		}
     		
     		return view;
     	}
     
     	@Override
     	public void onItemSelected(AdapterView<?> parent, View view, int position,
     			long id) {
     
     	}
     
     	@Override
     	public void onNothingSelected(AdapterView<?> parent) {
     
     	}
     
     	private class ViewHolder {
     		TextView title;
     		TextView date;
     	}
     
     	private OnItemClickListener listener = new OnItemClickListener() {
     
     		@Override
     		public void onItemClick(AdapterView<?> parent, View view,
     				int position, long id) {
     			ViewHolder holder = (ViewHolder) parent.getTag();
     		}
     	};
     }
     
}
