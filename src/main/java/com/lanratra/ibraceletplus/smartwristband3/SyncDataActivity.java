/*
 * Drives the wristband sync progress screen from broadcasts sent by the Bluetooth service. The
 * receiver updates the state text, progress bar and percent label, and closes the screen when a
 * finish broadcast arrives. On two of the finish paths it also announces completion, uploads
 * unsent sport records over Wi-Fi and posts the user profile to the member server on a background
 * thread. That thread hands its reply back to the main thread through updateUserInfoHandler. The
 * receiver is registered in init and unregistered in onDestroy, and the bCanceled latch stops all
 * updates once a cancel broadcast arrives.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.UploadSport;
import com.lanratra.ibraceletplus.smartwristband3.util.HttpDownload;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.keeprapid.serverdataload.ServerDataUpload;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDataActivity extends Activity{
	private final static String TAG = "SyncDataActivity";
	/**
	 * Static helper shared with the static IBraceletplusSQLiteHelper calls; initDb replaces it on
	 * every onCreate, so the newest activity instance's helper is the one in use.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    
	private final static String TAG_CONTENT = "ble ";

	private LinearLayout llClose;
	/**
	 * Once the cancel broadcast sets this, both the receiver and onNotifyBleState return at once,
	 * so the canceled message and close button stay on screen; nothing in this class resets it.
	 */
	protected boolean bCanceled = false;
	
	/**
	 * Holds the last profile-update thread started by uploadDataToServer; it is neither joined nor
	 * interrupted, so it can outlive the activity.
	 */
	protected Thread updateUserInfoThread;
	 
	/**
	 * Broadcasts arrive on the main thread, so the branches can touch views directly; every branch
	 * that calls finish() leads to onDestroy, which unregisters this receiver.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(bCanceled) return;

            final String action = intent.getAction();
            if (action.equals("smartwristband3.BLESTATECHANGED_BROADCAST")) {
                int state = intent.getIntExtra("state", 0);
                onNotifyBleState(state);
            }else if (action.equals("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATETIME")) {
                tvState.setText(getResources().getString(R.string.app_history_data_title));
                // The extra is used directly as a percentage for both the bar and the label,
                // defaulting to 0 when absent.
                int progress = intent.getIntExtra("progress", 0);
                pbSyncState.setProgress(progress);
                process_text.setText(progress + "%");
            }else if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH")) {
                // This plain finish only fills the bar and closes, without the completion
                // broadcast or the server upload done by the two branches below.
                pbSyncState.setProgress(100);
                process_text.setText(100 + "%");
                SyncDataActivity.this.finish();
            }else if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_NO_E07")) {
            	// Order is broadcast, then upload, then finish; the upload starts its own threads,
            	// so finish() does not wait for the network work.
            	sendmsgFinishSyncData();
                pbSyncState.setProgress(100);
                process_text.setText(String.valueOf(100) + "%");
                uploadDataToServer();
                SyncDataActivity.this.finish();
            }else if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE")) {
            	sendmsgFinishSyncData();
                pbSyncState.setProgress(100);
                process_text.setText(String.valueOf(100) + "%");
                uploadDataToServer();
                SyncDataActivity.this.finish();
            }else if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_FINISH")) {
            	//同步運動歷史
            	sendmsgFinishSyncData();
            	SyncDataActivity.this.finish();
            }else if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_ERROR")) {
            	sendmsgFinishSyncData();
            	SyncDataActivity.this.finish();
            }else if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_TIMEOUT")) {
            	sendmsgFinishSyncData();
            	SyncDataActivity.this.finish();
            }else if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL")) {
            	// Cancel keeps the screen open with the close button visible instead of finishing.
            	bCanceled = true;
                tvState.setText(getResources().getString(R.string.app_history_data_canceled));
                llClose.setVisibility(View.VISIBLE);
            }else if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR")) {
                // Unlike cancel, this does not set bCanceled, so a later broadcast can still
                // overwrite this message.
                tvState.setText(getResources().getString(R.string.app_history_data_update_personal_info_error));
                llClose.setVisibility(View.VISIBLE);
            }else if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR")) {
            }else if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {
            }else if(action.equals("smartwristband3.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {
            }
        }
    };
    
    private TextView tvState, tvLastSyncDatetime;
    private TextView process_text;
    private ProgressBar pbSyncState;
    
    private boolean bSyncSportsHistory = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
       setContentView(R.layout.syncdata); 
        init();
    }
   
	/**
	 * Must run after setContentView because it looks up views; it opens the database first, since
	 * every stored-setting read below uses iBraceletplusHelper.
	 */
	private void init(){
		 initDb();
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("smartwristband3.BLESTATECHANGED_BROADCAST");
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATETIME");
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_NO_E07");//當沒有符合e07條件時同步結束
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_ONE_MINUTE");//當同一分鐘同步資料超出卡路里算法表時同步結束
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING");//當用戶取消同步時
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL");//當用戶取消同步且同步完成時的最後一道
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR");
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR");
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_FINISH");
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_ERROR");
        intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_TIMEOUT");
        registerReceiver(receiver, intentFilter);
        
       
        tvLastSyncDatetime = (TextView) findViewById(R.id.tvLastSyncDatetime);
        
        process_text = (TextView)findViewById(R.id.process_text);
        pbSyncState = (ProgressBar)findViewById(R.id.pbSyncState);
        tvState = (TextView)findViewById(R.id.tvState);
        llClose = (LinearLayout)findViewById(R.id.llClose);
        // The close button stays hidden until a cancel or a personal-info error makes it visible.
        llClose.setVisibility(View.INVISIBLE);
        llClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SyncDataActivity.this.finish();
			}
		});
        
        //讀取已綁定裝置選項
        String strUserID = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "") ;
        Map<?, ?> allItems = IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper).getAllItems();
        for (Map.Entry<?, ?> entry : allItems.entrySet()) {
        }
        
        //讀取藍芽裝置選項
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        // Colons are stripped to build the per-device settings key, e.g. "AA:BB:CC" becomes
        // "AABBCC"; with no stored address the MAC part of the key is empty.
        String strMac = "";
        if (bleDeviceItem.getBleDeviceAddress() != null) {
        	strMac = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
        }
        //讀取藍芽裝置斷線的最後同步時間
        long lngLastSyncDatetime = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", strUserID, strMac), String.valueOf(0)));
		if (lngLastSyncDatetime == 0) {
			lngLastSyncDatetime = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", String.valueOf(0)));
		}
		
		Date lastSyncDatetime = new Date(lngLastSyncDatetime);
		
		//檢查資料同步差超過七天數
		Calendar curSyncDate = Calendar.getInstance();
		Long lngElapsedMillis = curSyncDate.getTimeInMillis() - lngLastSyncDatetime;
		// Whole elapsed hours are compared with 168 (seven days). A last sync 10 days ago gives
		// 240 > 168, so the shown time becomes 00:00:00 six days before today. With no sync (0)
		// the elapsed time spans the whole epoch, so the label shows midnight yesterday instead.
		if ((lngElapsedMillis / 3600000L) > 24*7) {
			if (lngLastSyncDatetime == 0) {
				curSyncDate.add(java.util.Calendar.DAY_OF_MONTH , -1);
			}else
				curSyncDate.add(java.util.Calendar.DAY_OF_MONTH , -6);
			
			curSyncDate.set(java.util.Calendar.HOUR_OF_DAY , 0);
			curSyncDate.set(java.util.Calendar.MINUTE , 0);
			curSyncDate.set(java.util.Calendar.SECOND , 0);
			long timem =  curSyncDate.getTimeInMillis();
			lastSyncDatetime = new Date(timem);
		}
		
		// 24-hour pattern in the default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strlastSyncDatetime = dateFormat.format(lastSyncDatetime);
	    tvLastSyncDatetime.setText(strlastSyncDatetime);
		
		Log.i("BLE service", "ble SyncDataActivity init finish.");
	}
	
	private void initDb() {
	   // Opens database "smartwristband3.db" at schema version 1 with the default cursor factory.
	   iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "smartwristband3.db", null, 1);
    }
	
	public void onNotifyBleState(int iState) {
        if(bCanceled) return;
        
        Resources r = getResources();
        // States 0 and 1 leave the text unchanged, matching isBleStateConnected, which treats
        // those two as not connected.
        switch (iState) {
        case 0:
        case 1:
            break;
        case 2:
            if (tvState != null) tvState.setText(r.getString(R.string.state_connected));
            break;
        case 3:
            if (tvState != null) tvState.setText(r.getString(R.string.state_connected_completed));
            break;
        case 4:
            if (tvState != null) tvState.setText(r.getString(R.string.state_connected_failed));
            break;
        case 5:
            if (tvState != null) tvState.setText(r.getString(R.string.state_send_data_failed));
            break;
        }
    }
	
    private void syncSportsHistory(Context context) {
    	// Flags the sports-history sync and sends the "syncSportsHistory" command to
    	// BluetoothLeService.
    	bSyncSportsHistory = true;
    	//同步運動資料
        Intent intent = new Intent(context, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "syncSportsHistory");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }
    
    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in init; without it the receiver would stay registered after
        // the activity is gone.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
    
    /**
     * BLE健康數據讀取
     * @param nDays
     */
    protected void getHealth(int nDays) {
        // Sends the "getHealth" command with the day count to BluetoothLeService.
        Intent intent = new Intent(this, BluetoothLeService.class);
        intent.putExtra("cmd", "getHealth");
        intent.putExtra("day", nDays);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }  
    
    /**
     * 判斷當前裝置連接狀態
     * @return true：連接成功或已連接進行連接數據讀取
     */
    public boolean isBleStateConnected() {
        // Reads the stored state as text; Integer.valueOf throws on a non-numeric value, and every
        // value other than 0 or 1 returns true.
        String strBleState = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0));
        int nBleState = Integer.valueOf(strBleState);
        
        if(nBleState == 0 || nBleState == 1) 
            return false;
        else 
            return true;
    }
    
    private void sendmsgFinishSyncData() {
        // An implicit broadcast with the action "sendmsgFinishSyncData" and no extras, telling
        // other components the sync finished.
        Intent msgFinishSyncData = new Intent("sendmsgFinishSyncData");
        sendBroadcast(msgFinishSyncData);
    }
    
    /**
     * 將資料傳送到server
     */
    private void uploadDataToServer() {
    	isuploadOnce = 2;
    	// Reads through BleFragmentActivity's static helper rather than this class's, so that
    	// helper must already be set up.
    	String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
		String macid = "";
		if (bleDeviceItem.getBleDeviceAddress() != null) {
			macid = bleDeviceItem.getBleDeviceAddress().replace(":", "");
		}
		
		// With no logged-in user id, neither the profile update nor the upload runs.
		if("".equals(uid)) return;

		//更新使用者基本資料
        updateUserInfoThread = new Thread(new updateUserInfoRunnable(false));
        updateUserInfoThread.start();
		
		ArrayList<UploadSport> arrayList = IBraceletplusSQLiteHelper.getNoUploadData(uid, macid);
		// Uploads only when there are unsent rows and HttpDownload.isWifi reports Wi-Fi; otherwise
		// the rows remain unsent for a later call.
		if (arrayList != null && arrayList.size() > 0 && HttpDownload.isWifi(this)) {
			Log.i("test", "arrayList.size() > 0="+arrayList.size());
			upload(this, macid, uid, arrayList);
		}
    }
    
    @SuppressLint("SimpleDateFormat")
	private void upload(Context context, String macid, final String uid, ArrayList<UploadSport> arrayList) {
    	Log.i("test", "uid and macid = "+uid + " " + macid );
    	ServerDataUpload serverDataUpload = new ServerDataUpload(context);
    	// After a successful upload, onUpload marks the returned row ids and stores the server key
    	// on a separate thread, keeping database writes off the caller's thread.
    	serverDataUpload.setOnUploadListener(new ServerDataUpload.OnUploadListener() {
			
			@Override
			public void afterUpload(int resultCode, JSONObject resultReturn) {
				Log.i("test", "joBody="+resultReturn.toString());
			}
			
			@Override
			public void beforeUpload() {
			}

			@Override
			public void onUpload(final List<String> ids, final int key) {
				new Thread(new Runnable() {
					public void run() {
						// Each returned id string is parsed as an integer and its sport_history
						// row is updated with value 1.
						for (int i = 0; i < ids.size(); i++) {
							IBraceletplusSQLiteHelper.updateSportHistoryId(BleFragmentActivity.iBraceletplusHelper, "sport_history", Integer.valueOf(ids.get(i)), 1);
						}
						
						Log.i("test", "key=" + key);
						IBraceletplusSQLiteHelper.insertServerDataKey(BleFragmentActivity.iBraceletplusHelper, uid, key);
					}
				}).start();
				
			}
		});
    	JSONObject jo = new JSONObject();
		
    	try {
			String tid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
			String did = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DID", "");
			// The device id is made once from the phone id plus the current milliseconds and
			// stored, so later uploads reuse the same did.
			if (did.length() <= 0) {
				long timestamp = System.currentTimeMillis();
		    	did = SysUtils.getPhoneId(this) + timestamp;
		    	//儲存本機設備did
		    	IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "DID", did);
			}
			
			jo.put("tid", tid);
	    	jo.put("vid", "000010001010");
	    	jo.put("uid", uid);
	    	jo.put("did", did);
	    	// Pattern "Z" gives the local UTC offset as text such as "+0800", used for the whole
	    	// payload and for each record.
	    	String timezone = new SimpleDateFormat("Z").format(new Date());
	    	jo.put("timezone", timezone);
	    	jo.put("data_type", "fitness");
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			JSONArray jaDatalist = new JSONArray();
			
			for (int i = 0; i < arrayList.size(); i++) {
				JSONObject joData = new JSONObject();
				UploadSport uploadSport = arrayList.get(i);
				
				joData.put("id", uploadSport.getId()+"");
				joData.put("mac_id", macid);
				joData.put("timezone", timezone);
				// The stored date and time are joined with "T" and given seconds, so "… 08:30"
				// becomes "…T08:30:00".
				joData.put("datetime", uploadSport.getAdddate().replace(" ", "T")+":00");
				joData.put("timestamp", uploadSport.getTimestamp()+"");
				joData.put("step", uploadSport.getStep());
				joData.put("calories", uploadSport.getCalorie());
				joData.put("heartrate", uploadSport.getHeartrate());
				joData.put("distance", uploadSport.getDistance());
				// The local activity type is mapped to the server's mode name through
				// SysUtils.getServerId.
				joData.put("mode", SysUtils.getServerId(uploadSport.getType()));//轉換server mode讀取名稱
				jaDatalist.put(joData);
			}
			jo.put("datalist", jaDatalist);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	serverDataUpload.setUploadParam(jo);
		serverDataUpload.uploadFitness();
	}
    
    /**
     * Blocking POST of the user profile to the member server, which returns the response body, or
     * "" on any exception; the finally block shuts down the client's connections on every path.
     */
    private String updateUserInfo() {
		HttpPost httppost = new HttpPost("https://api.fitband.example:8081/ronaldo-member");
		HttpResponse httpResponse = null;
		
		JSONObject jo = new JSONObject();
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			//request body設定
			jo.put("action_cmd", "user_update");
			// The current milliseconds serve as the sequence id.
			jo.put("seq_id", String.valueOf(System.currentTimeMillis()));//時間戳記
			jo.put("version", SysUtils.getApiVersion());
			jo.put("source", "origin");
			 
			JSONObject body = new JSONObject();
			body.put("tid", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", ""));
			String userid =  IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
			body.put("uid", userid);
			body.put("vid", SysUtils.getVID());
			// The nickname is URL-encoded as UTF-8 before it goes into the JSON body.
			body.put("name", URLEncoder.encode( IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", ""),"utf-8"));
			// Gender is parsed to an int (default "1"); height, weight, stride and birth are sent
			// as strings with the defaults shown.
			body.put("gender", Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1")).intValue());
			body.put("height", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "170"));
	        body.put("weight", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "60"));
	        body.put("stride", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "45"));
	        body.put("birth", IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1990-01-01"));
	        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
			String macid = "";
			if (bleDeviceItem.getBleDeviceAddress() != null) {
				macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
				
				long lngLastSyncDatetime = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", userid, macid), String.valueOf(0)));
				// The last band read time goes under "LT_" plus the MAC, converted from
				// milliseconds to seconds, e.g. 1,700,000,000,000 becomes 1,700,000,000; the key
				// is present only when a device address is stored.
				body.put("LT_"+macid, lngLastSyncDatetime/1000);
			}
			jo.put("body", body); 
			Log.i(TAG, "updateUserInfo request:"+jo.optString("action_cmd"));
			httppost.setEntity(new StringEntity(jo.toString()));
			
			httpResponse = httpclient.execute(httppost);
			
			String responseString = EntityUtils.toString(httpResponse.getEntity());
			
			return responseString;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return "";
	}
    
  //更新伺服器資料執行續
  	Handler updateUserInfoHandler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
              super.handleMessage(msg);
              
              Bundle data = msg.getData();
              String strCode = data.getString("result");
              boolean logout = data.getBoolean("logout");
              Log.i(TAG, "result:"+strCode);
              
    	    	try {
    	    		JSONObject json = new JSONObject(strCode);
    	    		// The code expects error_code as a string; an empty reply, a numeric value or
    	    		// a missing key throws and is caught below.
    	    		int error_code = Integer.valueOf((String)json.get("error_code"));
    	    		Log.w(TAG, "ble login result : "+error_code);
    	    		
    			} catch (JSONException e) {
    				e.printStackTrace();	
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
          }
      };
      private int isuploadOnce = 1;
     /**
      * Runs updateUserInfo and forwards the reply and the logout flag to updateUserInfoHandler in
      * a Bundle.
      */
     class updateUserInfoRunnable implements Runnable{
  		boolean logout;
  		public updateUserInfoRunnable(boolean logout){
  			this.logout = logout;
  		}
          @Override
          public void run() {
        	  String result = updateUserInfo();
        	  Message msg = new Message();
              Bundle data = new Bundle();
              data.putString("result", result);
              data.putBoolean("logout", logout);
      		  msg.setData(data);
              	// Queues the message on the handler's main-thread looper.
              	updateUserInfoHandler.sendMessage(msg);
          }
      }
}
