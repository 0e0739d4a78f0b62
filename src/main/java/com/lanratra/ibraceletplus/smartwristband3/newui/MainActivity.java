/*
 * Runs the app's main tabbed screen and connects it to the wristband service, the account server
 * and Google Fit. onCreate builds the views and the first tab, registers receiver_main for band
 * broadcasts, and starts the keep-alive service. It also starts background threads that fetch the
 * user profile, push the JPush registration ID and connect to Google Fit, and their results come
 * back to the UI thread through Handler callbacks. Commands go to the band as byte packets inside
 * "send" intents to BluetoothLeService. Login passport, user id, battery, BLE state and the
 * firmware string are shared through the running-data table of IBraceletplusSQLiteHelper, and
 * static fields expose the latest sport, heart, blood-pressure and sleep summaries.
 */
package com.lanratra.ibraceletplus.smartwristband3.newui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.jaeger.library.StatusBarUtil;
import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband3.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.LoginActivity;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.BloodPressureItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.DownloadInfoItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.UploadSport;
import com.lanratra.ibraceletplus.smartwristband3.bean.heartMaxMinItem;
import com.lanratra.ibraceletplus.smartwristband3.fragment.GpsFragment;
import com.lanratra.ibraceletplus.smartwristband3.fragment.PersonFragment;
import com.lanratra.ibraceletplus.smartwristband3.fragment.SettingFragment;
import com.lanratra.ibraceletplus.smartwristband3.fragment.SportFragment;
import com.lanratra.ibraceletplus.smartwristband3.fragment.SportMomentsFragment;
import com.lanratra.ibraceletplus.smartwristband3.main.AppDataShareActivity;
import com.lanratra.ibraceletplus.smartwristband3.main.CardFragment;
import com.lanratra.ibraceletplus.smartwristband3.main.MainFragment;
import com.lanratra.ibraceletplus.smartwristband3.main.MainHistoryActivity;
import com.lanratra.ibraceletplus.smartwristband3.util.HttpDownload;
import com.lanratra.ibraceletplus.smartwristband3.util.LogUtil;
import com.lanratra.ibraceletplus.smartwristband3.util.MatchUtil;
import com.lanratra.ibraceletplus.smartwristband3.util.ShareUtil;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.lanratra.ibraceletplus.smartwristband3.widget.DrawCG;
import com.keeprapid.serverdataload.ServerDataDownload;
import com.keeprapid.serverdataload.ServerDataLoad;
import com.yc.pedometer.utils.GlobalVariable;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity handles taps on the bottom tabs, share button, avatar and logo itself, and receives
 * the Google API client's connection callbacks, which switch google_fit_enable on. onDataPoint is
 * implemented with an empty body, so sensor data points are ignored.
 */
public class MainActivity extends BleFragmentActivity implements View.OnClickListener, OnDataPointListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Holds the local UTC offset formatted with pattern "Z" (for example "+0800"), captured once
     * in initView and written with every history row that the server download inserts.
     */
    private String timezone;
    @SuppressLint("SimpleDateFormat")
    public boolean bCreate;

    /**
     * Renders the battery icon: onNotifyBatteryData hands it a fill fraction between 0 and 1 and
     * shows the returned bitmap, sized 58 by 40 as given in initView.
     */
    private DrawCG mBatteryDrawCG;
    public static int steps;

    private ImageView main_bottom_one;
    private ImageView main_bottom_two;
    private ImageView main_bottom_three;
    private ImageView main_bottom_fourth;
    private ImageView main_bottom_sport_moments;
    private ImageView ivLogo;
    private ImageView ivBattery;

    private ImageView ivSignal;


    private TextView main_text;
    private TextView sport_text;
    private TextView setting_text;
    private TextView person_text;
    private TextView sport_moments_text;
    private TextView top_right_image;
    private TextView main_date_text;
    private CircleImageView civUserIcon;

    private TextView tv_nickname;
    private RelativeLayout main_title_bg;

    private ImageView main_female_reminder_type_image;
    private LinearLayout main_female_reminder_layout;
    /**
     * Holds the female-reminder enable flag and state joined into one string as seen at the
     * previous onResume. It stays null until the first resume, so that resume only records the
     * value and sends nothing.
     */
    private String lastReminder;

    /**
     * Convenience form that sends a sport command with the report time and sleep total both zero.
     */
    public static void startSport(Context context, int sportType, int sportValue) {
        startSport(context, sportType, sportValue, 0, 0);
    }

    /**
     * Builds a 20-byte packet and sends it to the band through writeBleCmd. Bytes 0 and 1 are a
     * fixed header and byte 19 is a checksum. Every byte not set below stays 0, because a new Java
     * byte array is zero-filled.
     */
    public static void startSport(Context context, int sportType, int sportValue, int report_time_second, int sleepTotal) {
        byte[] temp = new byte[20];
        temp[0] = (byte)0x94;
        temp[1] = (byte)0x11;
        // sportType sets exactly one flag value, in byte 2 for types 0 to 5 or in byte 4 for types
        // 6, 7, 12 and 13. Any other type leaves both bytes zero, and the packet is still sent.
        switch (sportType) {
            case 0:
		        temp[2] = (byte) 0x10;
		        break;
	        case 1:
		        temp[2] = (byte) 0x04;
		        break;
	        case 2:
		        temp[2] = (byte) 0x02;
		        break;
	        case 3:
		        temp[2] = (byte) 0x01;
		        break;
	        case 4:
		        temp[2] = (byte) 0x08;
		        break;
	        case 5:
		        temp[2] = (byte) 0x80;
		        break;
	        case 6:
		        temp[4] = (byte) 0x20;
		        break;
	        case 7:
		        temp[4] = (byte) 0x08;
		        break;
            case 12:
                temp[4] = (byte) 0x10;
                break;
            case 13:
                temp[4] = (byte) 0x04;
                break;
        }
        // The cast keeps only the low 8 bits, so a sportValue of 300 is sent as 44.
        temp[6] = (byte)sportValue;
        // Splits each count in base 255, not 256. For example, 600 seconds gives byte 7 = 2 and
        // byte 8 = 90, since 2*255+90 = 600. From 65280 upward the quotient no longer fits in a
        // byte and wraps when cast.
        temp[7] = (byte)(report_time_second / 255);
        temp[8] = (byte)(report_time_second % 255);
        temp[9] = (byte)(sleepTotal / 255);
        temp[10] = (byte)(sleepTotal % 255);

        // The XOR runs over bytes 2 through 18, so it leaves out the two header bytes and byte 19
        // itself. For example, with only byte 2 = 0x10 and byte 6 = 0x05 set, the checksum is
        // 0x15. Bytes are sign-extended before the XOR, but the cast back to byte keeps only the
        // low 8 bits, so the result is unaffected.
        int bccflag = 0;
        for (int i = 2; i < temp.length - 1; i++) {
            bccflag ^= temp[i];
        }
        temp[19] = (byte) bccflag;
        writeBleCmd(context, temp);
    }

    /**
     * Wraps any raw packet in an intent with cmd "send" and the bytes under "params", and delivers
     * it by starting BluetoothLeService. It is static so fragments and other screens can send
     * commands with just a Context.
     */
    public static void writeBleCmd(Context context, byte[] temp) 
	{
        Intent intent = new Intent(context, BluetoothLeService.class);
        Bundle bd = new Bundle();
        bd.putString("cmd", "send");
        bd.putByteArray("params", temp);
        intent.putExtras(bd);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }

    private String TAG = "MainActivity";

    public int firstIn =0;

    public static int DeviceSportType = 1;

    public static int DeviceSportTime =0;
    public static int DeviceSportSteps =0;

    public static int maxHearts =0;
    public static int minHearts =0;
    public static int averageHearts =0;

    /**
     * These read "--" when no reading exists for today. Otherwise onClickShare case 7 sets them to
     * "max~min" strings for the two blood-pressure values.
     */
    public static String BloodPressure_Max = "--";
    public static String BloodPressure_Min = "--";
    /**
     * These are rewritten each time the sleep share runs in onClickShare case 5 and are read as
     * plain statics, so they reflect the last share rather than live data.
     */
    public static int totalSleeps =0;
    public static int deepSleeps =0;
    public static int lightSleeps= 0;
    public static int awakeSleeps= 0;

    /**
     * Fallback returned by getdeviceVersion when no firmware string is stored for the current
     * device. It is empty, so callers' length checks of 12 fail and default behaviour applies.
     */
    private static String deviceVersion = "";
    private static boolean isExit = false;//是否退出
    // 2秒后重置isExit，用于判定用户是否再次确认退出
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs 2000 ms after the first back-to-exit press (see exit), so a second exit() call
            // only quits the app when it lands inside that window.
            isExit = false;
            return true;
        }
    });

    public static String recordTime = "2016-12-19";

    /**
     * Name of the SharedPreferences file in which AbnormalExit stores its flag.
     */
    private final String AbnormalExit_SHAREDPREFERENCES_NAME = "Abnormal_Exit";

    /**
     * Cleared when request code 11 returns in onActivityResult, at which point a control packet
     * with command 0x00 is also written.
     */
    public static boolean bCameraOpen=false;

    /**
     * Set in the sleep branch of onClickShare for one-minute devices. Nothing in this class resets
     * it, so once true it stays true for this activity instance.
     */
    private boolean isE09_OneMinute = false;

    private Thread addUserInfoThread;
    private Thread getDeviceInfoThread;
    private Thread getUserInfoThread;//获取用户信息的线程
    /**
     * Performs the blocking profile request on a worker thread and posts the raw response, or ""
     * on any failure, to getUserInfoHandler. The handler was created with the activity on the main
     * thread, so the parsing and view updates run there.
     */
    Runnable getUserInfoRunnable = new Runnable() {
        @Override
        public void run() {
            String result = getUserInfo();
            Message msg = new Message();
            Bundle b = new Bundle();// 存放数据
            b.putString("result", result);
            msg.setData(b);
            getUserInfoHandler.sendMessage(msg);

        }
    };

    /**
     * Parses the member_info response. error_code is read as a JSON string and converted, so an
     * empty response or a numeric error_code ends in one of the catch blocks and nothing is
     * stored.
     */
    Handler getUserInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            Log.i("test", "getUserInfoHandler="+result);
            try {
                JSONObject jsonresult = new JSONObject(result);
                int code = Integer.valueOf((String) jsonresult
                        .get("error_code"));
                if (code == 200) {
                    JSONObject jsonbody = jsonresult.getJSONObject("body");
                    if (jsonbody.isNull("userinfo")) {
                        return true;
                    } else {
                        JSONObject jsonbodyPara = jsonresult
                                .getJSONObject("body");
                        JSONArray jsonuserinfo = jsonbodyPara
                                .getJSONArray("userinfo");
                        // memberid is stored as soon as it is present, before the empty-userinfo
                        // check below can return.
                        if (!jsonbodyPara.isNull("memberid")) {
                            IBraceletplusSQLiteHelper.addRunningData(
                                    iBraceletplusHelper,
                                    "memberid",
                                    jsonresult.getJSONObject("body").getString(
                                            "memberid"));
                        }
                        if (jsonuserinfo.length() == 0) {
                            return true;
                        }
                        // Only the first userinfo entry is used, even if several come back.
                        JSONObject para = (JSONObject) jsonuserinfo.get(0);

                        if (!para.isNull("uid")) {

                            // The user id must be written before getSyncKeyByServer runs, because
                            // that method reads "userid" back from running data and returns
                            // immediately if it is empty.
                            IBraceletplusSQLiteHelper.addRunningData(
                                    iBraceletplusHelper, "userid",
                                    para.getString("uid"));
                            getSyncKeyByServer();

                        }
                        if (!para.isNull("name")) {
                            String mName = para.getString("name");
                            // The server sends the name URL-encoded, so "a%20b" is stored and
                            // displayed as "a b". A malformed escape throws, and the outer catch
                            // then skips the remaining fields.
                            mName = URLDecoder.decode(mName, "utf-8");
                            IBraceletplusSQLiteHelper.addRunningData(
                                    iBraceletplusHelper, "nickname", mName);
                            tv_nickname.setText(mName);
                        }
                        if (!para.isNull("gender")) {
                            IBraceletplusSQLiteHelper.addRunningData(
                                    iBraceletplusHelper, "Gender",
                                    para.getString("gender"));
                        }
                        // Height, weight and stride are stored as received only if they parse as
                        // floats. Otherwise a default replaces them: "170", "60" and "45". For
                        // example, "175.5" is kept as is, while "abc" becomes "170".
                        if(!para.isNull("height")){
                            String tempV = para.getString("height");
                            try {
                                Float.parseFloat(para.getString("height"));
                            }catch (Exception ex){
                                tempV="170";
                            }
                            IBraceletplusSQLiteHelper.addRunningData(
                                    iBraceletplusHelper, "Height",
                                    tempV);
                        }
                        if(!para.isNull("weight")){
                            String tempV = para.getString("weight");
                            try {
                                Float.parseFloat(para.getString("weight"));
                            }catch (Exception ex){
                                tempV="60";
                            }
                            IBraceletplusSQLiteHelper.addRunningData(
                                    iBraceletplusHelper, "Weight",
                                    tempV);
                        }
                        if(!para.isNull("stride")){
                            String tempV = para.getString("stride");
                            try {
                                Float.parseFloat(para.getString("stride"));
                            }catch (Exception ex){
                                tempV="45";
                            }
                            IBraceletplusSQLiteHelper.addRunningData(
                                    iBraceletplusHelper, "StepStride",
                                    tempV);
                        }
                        if (!para.isNull("birth")) {
                            IBraceletplusSQLiteHelper.addRunningData(
                                    iBraceletplusHelper, "Birthday",
                                    para.getString("birth"));
                        }
                        // Each avatar key that is present deletes the cached avatar file and then
                        // starts connectNet, which reads imgUrl from the field set just before.
                        try {
                            if (!para.isNull("img_url")) {
                                try {
                                    deleteSDcardImage();
                                    
                                } catch (Exception e) {
                                    Log.i(TAG," deleteSDcardImage Exception"+e);
                                }
                                
                                imgUrl = para.getString("img_url");
                                new Thread(connectNet).start();
                            }
                            if (!para.isNull("headimg")) {
                                
                                try {
                                    deleteSDcardImage();
                                    
                                } catch (Exception e) {
                                    Log.i(TAG," deleteSDcardImage Exception"+e);
                                }
                                imgUrl = para.getString("headimg");
                                new Thread(connectNet).start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                } else {
                    // Code 41004 shows the expired-login dialog. Every other non-200 code is
                    // passed to process_authflag with the whole response.
                    switch (code) {
                        case 41004:
                            TokenOverduePrompt();
                            return true;
                        default:
                            process_authflag(jsonresult);
                            return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
    });

    /**
     * Same worker-to-handler pattern as the profile request: the blocking jpush_update call runs
     * here, and its result goes to updateIDHandler, which only logs the code.
     */
    Runnable JPushRegistrationIDRunnable = new Runnable() {
        @Override
        public void run() {
            String result = updateJPushId();
            Message msg = new Message();
            Bundle b = new Bundle();// 存放数据
            b.putString("result", result);
            msg.setData(b);
            updateIDHandler.sendMessage(msg);

        }
    };

    /**
     * Request code for the Google Fit sign-in resolution. onActivityResult matches on it,
     * alongside codes 2 (profile screen) and 11 (camera).
     */
    private static final int REQUEST_OAUTH = 1;

    /**
     * Created in OpenGoogleFit. The upload threads pass it to the Fitness History API, so uploads
     * need OpenGoogleFit to have run first.
     */
    private GoogleApiClient mApiClient;

     Handler updateIDHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            Log.i(TAG,"updateIDHandler result:"+result);
            try {
                JSONObject jsonresult = new JSONObject(result);
                int code = Integer.valueOf((String) jsonresult.get("error_code"));
                
                Log.w(TAG, "updateIDHandler result : "+code);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
            	e.printStackTrace();
			}
            return true;
        }
    });

    /**
     * Written on the UI thread by getUserInfoHandler and read by the connectNet worker thread.
     */
    protected String imgUrl;
    /*save file path*/
    protected String curAvatarFilename;
    /**
     * Written by the connectNet thread, then read on the UI thread by connectHanlder and by the
     * saveFileRunnable thread it starts.
     */
    protected Bitmap mBitmap;
    protected String mSaveMessage;
    public ProgressDialog progressDialog;
    /**
     * Static flag that is false until onConnected. OpenGoogleFit resets it to false, and
     * receiver_main drops every Google Fit sync broadcast while it is false.
     */
    public static boolean google_fit_enable = false;

    // 下载头像并交给connectHanlder显示和保存
    private Runnable connectNet = new Runnable() {
        @Override
        public void run() {
            // The download runs only if the image directory could be created; an empty path skips
            // it. Because the Toast must be shown from a thread with a Looper, it goes through
            // runOnUiThread. mBitmap ends up holding the result of the second, stream-based fetch,
            // and connectHanlder is signalled whether or not that decode succeeded.
            try {
                String imgPath = SysUtils.createSDCardDir("/smartwristband3/imgs");
                if (imgPath.length() != 0) {
                    curAvatarFilename = imgPath + "/headimg.jpg";
                    byte[] data = getImage(imgUrl);
                    if (data != null) {
                        mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } else {
                        runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, "Image error!", Toast.LENGTH_SHORT).show(); } });
                    }
                    InputStream stream = getImageStream(imgUrl);
                    mBitmap = BitmapFactory.decodeStream(stream);
                    if (stream != null) stream.close();
                    connectHanlder.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Writes the downloaded avatar to curAvatarFilename on a worker thread. mSaveMessage gets a
     * success or failure text depending on whether saveFile throws IOException, and then
     * messageHandler is signalled.
     */
    private Runnable saveFileRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                saveFile(mBitmap, curAvatarFilename);
                mSaveMessage = "\u56fe\u7247\u4fdd\u5b58\u6210\u529f\uff01";
            } catch (IOException e) {
                mSaveMessage = "\u56fe\u7247\u4fdd\u5b58\u5931\u8d25\uff01";
                e.printStackTrace();
            }
            messageHandler.sendMessage(messageHandler.obtainMessage());
        }
    };

    /**
     * Receives the post-save signal and consumes it without further action.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    });

    /**
     * Runs on the UI thread after a download. If a bitmap was decoded, it starts saving it and
     * shows it in the avatar view. A null bitmap means nothing is saved or shown.
     */
    private Handler connectHanlder = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mBitmap != null) {
                new Thread(saveFileRunnable).start();
                if (civUserIcon != null) {
                    civUserIcon.setImageBitmap(mBitmap);
                }
            }
            return true;
        }
    });

    /**
     * Dispatches band broadcasts by action string. An action not matched here falls through with
     * no effect.
     */
    BroadcastReceiver receiver_main = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("smartwristband3.BATTERYDATA_BROADCAST")) {
                int battery = intent.getIntExtra("battery", 0);
                // The battery level is persisted so onCreate can redraw the last known value
                // before the next battery broadcast arrives.
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_battery_value",
                        String.valueOf(battery));
                onNotifyBatteryData(battery);
            } else if (action.equals("smartwristband3.RSSIDATA_BROADCAST")) {
                int rssi = intent.getIntExtra("rssi", 0);
                onNotifyBleRssi(rssi);
            } else if (action.equals("smartwristband3.BLESTATECHANGED_BROADCAST")) {
                int state = intent.getIntExtra("state", 0);
                onNotifyBleState(state);
            } else if (action.equals("smartwristband3.ACTION_NOTIFY_BLE_SYNC_STEP_GoogleFit")) {
                if (!google_fit_enable) {
                    return;
                }
                try {
                    int step = intent.getIntExtra("step", 0);
                    long timemillis = intent.getLongExtra("timemillis", 0L);
                    // The default interval of 540000 ms (9 minutes) equals the one upLoadGoogleFit
                    // uses for devices that are not one-minute devices.
                    int timemode = intent.getIntExtra("timemode", 540000);
                    UpLoadGooglefitStep(step, timemillis, timemode);
                } catch (Exception e) {
                    Log.i("GoogleFit", "ACTION_NOTIFY_BLE_SYNC_STEP_GoogleFit Exception ");
                }
            } else if (action.equals("smartwristband3.ACTION_NOTIFY_BLE_SYNC_HEART_GoogleFit")) {
                if (!google_fit_enable) {
                    return;
                }
                try {
                    int bpm = intent.getIntExtra("bpm", 0);
                    long timemillis = intent.getLongExtra("timemillis", 0L);
                    UpLoadGooglefitHeart(bpm, timemillis);
                } catch (Exception e) {
                    Log.i("GoogleFit", "ACTION_NOTIFY_BLE_SYNC_HEART_GoogleFit Exception ");
                }
            } else if (action.equals("smartwristband3.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_GoogleFit")) {
                if (!google_fit_enable) {
                    return;
                }
                try {
                    upLoadGoogleFit();
                } catch (Exception e) {
                    Log.i("GoogleFit", "ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_GoogleFit Exception ");
                }
            }
            // This check is a separate if, not part of the chain above. Notifications are
            // forwarded only while bSetting is false and alMethod is empty.
            if (action.equals("smartwristband3.ACTION_NOTIFY_NLS")) {
                String notification_package = intent.getStringExtra("notification_package");
                String notification_user = intent.getStringExtra("notification_user");
                String notification_text = intent.getStringExtra("notification_text");
                if (!bSetting && alMethod.size() <= 0) {
                    sendNotify(notification_package, notification_user, notification_text);
                }
            }
        }
    };
    
    /**
     * POSTs a JSON envelope (action_cmd member_info, seq_id from the current time in milliseconds,
     * api version, source) whose body carries the stored passport as tid and the vid. It blocks on
     * the network, so it must run off the main thread. It returns the raw response body, or ""
     * when anything throws.
     */
    private String getUserInfo() {
        HttpPost request = new HttpPost(
                "https://api.server.example:8081/ronaldo-member");
        JSONObject myJson = new JSONObject();
        try {
            myJson.put("action_cmd", "member_info");
            myJson.put("seq_id", String.valueOf(System.currentTimeMillis()));// 当前系统时间
            myJson.put("version",
                    SysUtils.getApiVersion());
            myJson.put("source", "origin");
            JSONObject mybody = new JSONObject();
            mybody.put(
                    "tid",
                    IBraceletplusSQLiteHelper.getRunningData(
                            iBraceletplusHelper, "passport", ""));
            mybody.put("vid", SysUtils.getVID());

            myJson.put("body", mybody);
            request.setEntity(new StringEntity(myJson.toString()));
            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            String ref = EntityUtils.toString(defaultHttpClient
                    .execute(request).getEntity());
            return ref;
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
		}
        return "";
    }

    /**
     * Shows a warning dialog whose only button clears the local user info, opens LoginActivity
     * with CLEAR_TOP and SINGLE_TOP so the screens above it are removed, and finishes this
     * activity.
     */
    protected void TokenOverduePrompt() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_warning)
                .setMessage(
                        R.string.error_41004)
                .setNeutralButton(R.string.action_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                resetLocalUserInfo();
                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        }).show();
    }
    /*
     * delete the image in the sdcard
     */
    private void deleteSDcardImage(){
            /*
             * get the file in the sdcard
             */
    	String imgDir = SysUtils.createSDCardDir("/smartwristband3/imgs");
    	// An empty path means the image directory could not be created, so there is no cached
    	// avatar to delete.
    	if(imgDir.length()==0){
    		return;
    	}
		if (!TextUtils.isEmpty(imgDir + "/headimg.jpg"))// 输入非空
		{
				// 找到文件所在的路径并删除该文件
				java.io.File file = new java.io.File(imgDir
						+ "/headimg.jpg");
				if (file.exists())// 判断文件是否存在
				{
					file.delete(); // 删除文件
				}
				

				// The media scanner is notified even when no file existed, so its index matches
				// the now-missing avatar file.
				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(file));
				MainActivity.this.sendBroadcast(intent);
		}
    }


    /**
     * Builds the same envelope as getUserInfo with action jpush_update, plus the phone id and the
     * JPush registration ID. It blocks, and returns the raw body or "" on any exception.
     */
    private String updateJPushId() {
        HttpPost request = new HttpPost(
                "https://api.server.example:8081/ronaldo-member");
        JSONObject myJson = new JSONObject();
        try {
            myJson.put("action_cmd", "jpush_update");
            myJson.put("seq_id", String.valueOf(System.currentTimeMillis()));// 当前系统时间
            myJson.put("version",
                    SysUtils.getApiVersion());
            JSONObject mybody = new JSONObject();
            mybody.put(
                    "tid",
                    IBraceletplusSQLiteHelper.getRunningData(
                            iBraceletplusHelper, "passport", ""));
            mybody.put("vid", SysUtils.getVID());
            mybody.put("phone_id", SysUtils.getPhoneId(this));
            mybody.put("registrationID", JPushInterface.getRegistrationID(this));
            myJson.put("body", mybody);
            Log.i(TAG, "updateJPushId request:" + myJson.optString("action_cmd"));
            request.setEntity(new StringEntity(myJson.toString()));
            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            String ref = EntityUtils.toString(defaultHttpClient
                    .execute(request).getEntity());
            return ref;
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
		}
        return "";
    }

    /**
     * Only fetches the profile when a passport is stored, so nothing is requested before login.
     */
    public void startGetUserInfoThread() {
        String user_token = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "passport", "");
        if (user_token.length() != 0) {
            getUserInfoThread = new Thread(getUserInfoRunnable);
            getUserInfoThread.start();
        }
    }
    
    /**
     * Starts the push-ID update on its own thread, without the passport check used for the profile
     * request.
     */
    private void startJPushRegistrationID() {
        Thread getJPushRegistrationIDThread;
        getJPushRegistrationIDThread = new Thread(JPushRegistrationIDRunnable);
        getJPushRegistrationIDThread.start();
    }
    
    /**
     * 
     * @param bm 保存的位图
     * @param url 保存的路径
     * @throws IOException
     */ 
    /* save the Image */
    public void saveFile(Bitmap bm, String url) throws IOException {
    	
        // Encodes at JPEG quality 100 and overwrites any existing file at that path.
        java.io.File imageFile = new java.io.File(url);
        //write pic to system
        java.io.BufferedOutputStream fos = new java.io.BufferedOutputStream(
                new java.io.FileOutputStream(imageFile));
        bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.flush();
        fos.close();
    }
    
    /*
     * from Internet get bitmap
     */
    public InputStream getImageStream(String path) throws Exception {
        // Uses a 5000 ms connect timeout and no read timeout. It returns the open stream only for
        // HTTP 200, and the caller must close it; any other status returns null.
        URL url = new URL(path);
        
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        if (conn.getResponseCode() == 200) {
            return conn.getInputStream();
        }
        return null;
    }
    
    /**
     * Reads the whole body into memory for HTTP 200 and returns null for other statuses.
     * HttpURLConnection.getInputStream throws for error statuses of 400 and above, so those cases
     * throw rather than return null.
     */
    public byte[] getImage(String path) throws Exception{
    	 URL url = new URL(path);
         HttpURLConnection conn = (HttpURLConnection) url.openConnection();
         conn.setConnectTimeout(5000); 
         conn.setRequestMethod("GET");
         InputStream inStream = conn.getInputStream();
         if(conn.getResponseCode()==200){
        	return readStream(inStream);
         }
         inStream.close();
         return null;
    }
    
    /**
     * Copies the stream in 1024-byte chunks until read returns -1, closes the input stream, and
     * returns all collected bytes.
     */
    public static byte[] readStream(InputStream inStream) throws Exception{
    	ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    	byte[] buffer = new byte[1024];
    	int len = 0;
    	while( (len=inStream.read(buffer)) != -1){
    		outStream.write(buffer, 0, len);
    	}
    	outStream.close();
    	inStream.close();
    	return outStream.toByteArray();
    }


    /**
     * Sets up the screen, receivers and background work. The order matters: the layout must be set
     * before initView looks up views, and initView creates iBraceletplusHelper, which
     * initFemaleReminder, initPerson and the later reads depend on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_activity);
        bCreate = true;
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
        bStopService = false;
        Log.i(TAG,"onCreate");
        initView();
        initFemaleReminder();
        initPerson();
        setDefaultFragment();

        IntentFilter filter = new IntentFilter();
        filter.addAction("smartwristband3.TAKE_PICTURE");
        filter.addAction("sendmsgFinishSyncData");
        filter.addAction("smartwristband3.BATTERYDATA_BROADCAST");
        filter.addAction("smartwristband3.BLESTATECHANGED_BROADCAST");
        filter.addAction("smartwristband3.RSSIDATA_BROADCAST");
        filter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_STEP_GoogleFit");
        filter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_HEART_GoogleFit");
        filter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_SPORTS_HISTORY_GoogleFit");
        filter.addAction("smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION");
        filter.addAction("smartwristband3.ACTION_NOTIFY_NLS");
        // From API 33, receivers registered at runtime can be marked RECEIVER_NOT_EXPORTED so that
        // only broadcasts from this app are delivered. Older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver_main, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver_main, filter);
        }

            startService();

            startGetUserInfoThread();
            startGpsUploadThread();
            startJPushRegistrationID();
            OpenGoogleFit();

        // Restores the cached battery level and BLE state so the header is correct before any new
        // broadcast. A stored value that is not numeric would make Integer.valueOf throw here.
        String battery = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "temp_battery_value",String.valueOf(0));
        int batterydata = Integer.valueOf(battery);
        onNotifyBatteryData(batterydata);

        String state = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0));
        int stateData = Integer.valueOf(state);
        onNotifyBleState(stateData);

        // When no device address is stored, WizardActivity is started on top of this screen.
        BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (item.getBleDeviceAddress() == null)
            startActivity(new Intent(getActivity(), WizardActivity.class));

        initPhotoError();

        // The permission and location checks run 1000 ms after onCreate, on a Handler of the main
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAllPermission();
            }
        }, 1000);

    }

    /**
     * Starts the keep-alive service with an empty bundle.
     */
    private void startService() {
        Bundle bd = new Bundle();
        startKeepService(bd);
    }

    /**
     * Builds the share or detail screen for the active tab. top_right_type chooses the branch: 1
     * steps, 2 sport history, 5 sleep, 6 heart rate, 7 blood pressure. The device MAC without
     * colons (for example "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF") is the key suffix for cached
     * values and the device filter for history queries.
     */
    private void onClickShare() {
        String mac_address = "";
        String user_token = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
        BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (item.getBleDeviceAddress() != null) {
            mac_address = item.getBleDeviceAddress().replaceAll(":", "");
        }

        Intent intent = new Intent(this, AppDataShareActivity.class);
        Bundle bd = new Bundle();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String timestamp = sdf.format(new Date());  // 当前日期
        bd.putString("time", timestamp);// 时间 日期
        switch (top_right_type) {
            case 1://step

                // The cached timestamp is in "yyyy-MM-dd HH:mm:ss" form and is cut down to
                // "yyyy-MM-dd". If parsing fails, the raw stored string is used unchanged.
                String temp_running_data_timestamp = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "temp_running_data_timestamp" + mac_address, "");//获取当前的时间和日期
                SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
                String temp_display_timestamp = temp_running_data_timestamp;// 时间 日期
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date = sdf1.parse(temp_running_data_timestamp);
                    temp_display_timestamp = sdf3.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                temp_running_data_timestamp = temp_display_timestamp;
                int step;

                // When the cached step count is from today it is used directly. Otherwise today's
                // total is read from the history table with type 0.
                if (SysUtils.isToday(temp_running_data_timestamp)) {
                    step = Integer.valueOf(IBraceletplusSQLiteHelper
                            .getRunningData(iBraceletplusHelper, "temp_running_data_step" + mac_address,
                                    String.valueOf(0)));
                } else {
                    Date d = new Date();
                    Calendar date = Calendar.getInstance();
                    date.setTime(d);
                    SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
                    String dateStr = dft.format(d.getTime());
                    step = IBraceletplusSQLiteHelper
                            .getSportHistoryByDate(iBraceletplusHelper, user_token, mac_address, dateStr, 0).getStep();
                }

                temp_running_data_timestamp = temp_display_timestamp;
                    /* calculate to wipe off the date,so the timestamp was 'yyyy-MM-dd' format*/
                timestamp = temp_running_data_timestamp;
                bd.putString("time", timestamp);// 时间 日期
                bd.putInt("step", step);
                intent.putExtra("bundle", bd);
                intent.putExtra("type", "step");
                startActivity(intent);
                break;
            case 2://sport
                Intent historyIntent = new Intent(this, MainHistoryActivity.class);
                historyIntent.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 4);
                startActivity(historyIntent);
                break;
            case 5://sleep
                String deviceVersion = SysUtils.hexStr2Str(MainActivity
                        .getdeviceVersion());
                if (deviceVersion.length() == 12) {
                        /* 对不同设备型号的设置 */
                    if (MatchUtil.IsOneMinute(deviceVersion)) {
                        isE09_OneMinute = true;
                    }
                }
                // The sleep window runs from 18:00:00 yesterday to 17:59:59 today and covers
                // history records of type 12.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                String start_time = sdf.format(calendar.getTime()) + " 18:00:00";
                String end_time = sdf.format(new Date()) + " 17:59:59";
                HashMap<String, SportHistoryItem> alHistoryItem = IBraceletplusSQLiteHelper
                        .getSportHistory(iBraceletplusHelper,
                                "sport_history", user_token, mac_address, 12,
                                start_time, end_time)
                        .getAlHistoryItem();
                Object[] key = alHistoryItem.keySet().toArray();
                int temp_totalSleeps = 0;
                int temp_deepSleeps = 0;
                int temp_lightSleeps = 0;
                int temp_awakeSleeps = 0;
                // Each sleep record is classified by its step value: above 2 is awake, exactly 2
                // is light, and 1 or less is deep. For example, values 3, 2, 1, 0 give awake 1,
                // light 1, deep 2.
                for (int i = 0; i < key.length; i++) {
                    SportHistoryItem tempItem = alHistoryItem
                            .get(key[i]);
                    Integer mInteger = Integer.valueOf(tempItem.getStep());
                    if (mInteger > 2) {
                        temp_awakeSleeps++;
                    } else if (mInteger > 1) {
                        temp_lightSleeps++;
                    } else {
                        temp_deepSleeps++;
                    }
                }
                if (isE09_OneMinute) {//E09 1 minute 1 packet
                    temp_awakeSleeps *= 1;
                    temp_deepSleeps *= 1;
                    temp_lightSleeps *= 1;
                } else {
                    // For devices that are not one-minute devices each record counts as 10. The
                    // example above becomes awake 10, light 10, deep 20, total 40.
                    temp_awakeSleeps *= 10;
                    temp_deepSleeps *= 10;
                    temp_lightSleeps *= 10;
                }

                temp_totalSleeps += temp_awakeSleeps;
                temp_totalSleeps += temp_deepSleeps;
                temp_totalSleeps += temp_lightSleeps;

                totalSleeps = temp_totalSleeps;
                deepSleeps = temp_deepSleeps;
                lightSleeps = temp_lightSleeps;
                awakeSleeps = temp_awakeSleeps;

                bd.putInt("totalSleeps", totalSleeps);
                bd.putInt("deepSleeps",  deepSleeps);
                bd.putInt("lightSleeps", lightSleeps);
                bd.putInt("awakeSleeps", awakeSleeps);
                intent.putExtra("bundle", bd);
                intent.putExtra("type", "sleep");
                startActivity(intent);
                break;
            // Heart-rate statistics come from type 1 records between 00:00:00 and 23:59:59 of
            // today's date.
            case 6://rate
                //查询历史心率数据最大值，最小值和平均值
                heartMaxMinItem mHeartMaxMinItem = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(iBraceletplusHelper, 1, user_token, mac_address,
                        timestamp + " 00:00:00", timestamp + " 23:59:59");
                if (mHeartMaxMinItem.average == 0) {
                    averageHearts = mHeartMaxMinItem.average;
                    maxHearts = mHeartMaxMinItem.max;
                    minHearts = mHeartMaxMinItem.min;
                } else {
                    averageHearts = mHeartMaxMinItem.average;
                    maxHearts = mHeartMaxMinItem.max;
                    minHearts = mHeartMaxMinItem.min;
                }

                bd.putInt("averageHearts", averageHearts);
                bd.putInt("maxHearts", maxHearts);
                bd.putInt("minHearts", minHearts);
                intent.putExtra("bundle", bd);
                intent.putExtra("type", "heart");
                startActivity(intent);
                break;
            case 7:
                //查询历史血压数据最大值，最小值和平均值
                BloodPressureItem mBloodPressureItem = IBraceletplusSQLiteHelper.getHealthDataBloodPressureHistoryInfosByDay(iBraceletplusHelper, 4, user_token, mac_address,
                        timestamp + " 00:00:00", timestamp + " 23:59:59");
                // A maximum of 0 means no blood-pressure record today, so both strings show "--".
                // Otherwise values 130 and 110 for valueMax and valueMin, for example, give
                // "130~110".
                if (mBloodPressureItem.valueMax == 0) {
                    BloodPressure_Max = "--";
                    BloodPressure_Min = "--";
                } else {
                    BloodPressure_Max = mBloodPressureItem.valueMax
                            + "~" + mBloodPressureItem.valueMin;
                    BloodPressure_Min = mBloodPressureItem.shrinkvalueMax
                            + "~" + mBloodPressureItem.shrinkvalueMin;
                }
                bd.putString("BloodPressure_Max", BloodPressure_Max);
                bd.putString("BloodPressure_Min", BloodPressure_Min);
                intent.putExtra("bundle", bd);
                intent.putExtra("type", "bloodPressure");
                startActivity(intent);
                break;
        }

    }
    /**
     * The annotation on this line applies to top_right_type. The field records the active tab (1
     * main, 2 sport, 3 setting, 4 person, 5 moments) and is set in onClick and setDefaultFragment;
     * onClickShare reads it.
     */
    @SuppressLint("SimpleDateFormat")
    public int top_right_type =1;
    private void initView(){

        main_title_bg = (RelativeLayout)findViewById(R.id.main_title_bg);
        main_female_reminder_layout = (LinearLayout)findViewById(R.id.main_female_reminder_layout);
        setTitleBg(R.color.main_blue_text,false);

        initDb();
        // Pattern "Z" gives the numeric UTC offset such as "+0800". It is captured once here and
        // stored with downloaded history rows.
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.getDefault());
        timezone = sdf.format(new Date());
        findViewById(R.id.main).setOnClickListener(this);
        findViewById(R.id.sport_moments).setOnClickListener(this);
        findViewById(R.id.sport).setOnClickListener(this);
        findViewById(R.id.setting).setOnClickListener(this);
        findViewById(R.id.person).setOnClickListener(this);

        main_female_reminder_layout.setOnClickListener(this);

        top_right_image = (TextView) findViewById(R.id.top_right_image);

        main_text = (TextView) findViewById(R.id.main_text);
        sport_text = (TextView) findViewById(R.id.sport_text);
        setting_text = (TextView) findViewById(R.id.setting_text);
        person_text = (TextView) findViewById(R.id.person_text);
        sport_moments_text = (TextView) findViewById(R.id.sport_moments_text);
        main_date_text = (TextView) findViewById(R.id.main_date_text);

        main_bottom_one = (ImageView) findViewById(R.id.main_bottom_one);
        main_bottom_two = (ImageView) findViewById(R.id.main_bottom_two);
        main_bottom_three = (ImageView) findViewById(R.id.main_bottom_three);
        main_bottom_fourth = (ImageView) findViewById(R.id.main_bottom_fourth);
        main_bottom_sport_moments = (ImageView) findViewById(R.id.main_bottom_sport_moments);
        main_female_reminder_type_image = (ImageView)findViewById(R.id.main_female_reminder_type_image);

        civUserIcon = (CircleImageView)findViewById(R.id.civUserIcon);
        civUserIcon.setOnClickListener(this);

        tv_nickname = (TextView)findViewById(R.id.tv_nickname);
        ivSignal = (ImageView) findViewById(R.id.ivSignal);
        ivBattery = (ImageView) findViewById(R.id.ivBattery);
        ivLogo = (ImageView) findViewById(R.id.ivLogo);
        ivLogo.setOnClickListener(this);
        mBatteryDrawCG = new DrawCG (ivBattery.getContext(), 58, 40);
        findViewById(R.id.share_layout).setOnClickListener(this);
        findViewById(R.id.ivClose).setOnClickListener(this);
        // The hand hint is shown only while "bFirstCard" is still true. The flag is set to false
        // straight away, so the hint appears on one launch only.
        if ((boolean) ShareUtil.getValue("bFirstCard", true))
            findViewById(R.id.rlHand).setVisibility(View.VISIBLE);
        ShareUtil.setValue("bFirstCard", false);
    }

    /**
     * Installs a StrictMode VM policy built from a fresh builder before any detection is added, so
     * the policy has no detections set.
     */
    private void initPhotoError() 
    {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(); 
        StrictMode.setVmPolicy(builder.build()); 
        builder.detectFileUriExposure(); 
    }

    /**
     * First offers to open location settings when GPS is off, falling back to the general settings
     * screen if that activity is missing. Then it requests any missing runtime permissions.
     */
    private void checkAllPermission() {
        if (!SysUtils.gpsIsOpen(this) && SysUtils.checkAndroid6()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.android_6_needs_location_message)
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                intent.setAction(Settings.ACTION_SETTINGS);
                                try {
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    ).show();
        }

        String[] perMissions = { Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.ADD_VOICEMAIL, Manifest.permission.USE_SIP, Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_WAP_PUSH,
                Manifest.permission.RECEIVE_MMS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

        if (Build.VERSION.SDK_INT >= 23) {
            // The "Manifest.permission" entry defaults to true, so the first run requests every
            // missing permission. After a request it is stored as false.
            String permission = IBraceletplusSQLiteHelper.getRunningData(null, "Manifest.permission", String.valueOf(true));
            boolean firstRun = Boolean.parseBoolean(permission);

            List<String> permissionList = new ArrayList<>();
            for (int i = 0; i < perMissions.length; i++) {
                boolean hasPermission = (checkSelfPermission(perMissions[i]) == PackageManager.PERMISSION_GRANTED);
                boolean showRational = shouldShowRequestPermissionRationale(perMissions[i]);
                // On later runs, a missing permission is only requested again when the system
                // would show a rationale. For example, a missing CAMERA permission with no
                // rationale is skipped.
                if (!hasPermission && (firstRun || !firstRun && showRational)) {
                    permissionList.add(perMissions[i]);
                }
            }

            if (permissionList.size() > 0) {
                requestPermissions(permissionList.toArray(new String[permissionList.size()]), 0);
                IBraceletplusSQLiteHelper.addRunningData(null, "Manifest.permission", String.valueOf(false));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // the female reminder goes to the band when its switch or state changed since the last resume
        String reminder = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_female_remider", "false")
                + IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "female_reminder_State", String.valueOf(1));
        // The reminder is sent only when the combined string changes between resumes. For example,
        // going from "true1" to "true2" calls checkReminder, while the first resume only records
        // the value.
        if (lastReminder != null && !reminder.equals(lastReminder))
            checkReminder();
        lastReminder = reminder;
    }

    @Override
    protected void onPause() {
	    super.onPause();
    }

    /**
     * Keeps the reminder bar hidden unless the firmware string is 12 characters long, the device
     * supports the feature and the reminder is enabled. A state of 1 to 4 picks the icon; other
     * states leave the icon unchanged.
     */
    private void initFemaleReminder(){
    	main_female_reminder_layout.setVisibility(View.GONE);
        String temp_deviceVersion = SysUtils.hexStr2Str(MainActivity
                .getdeviceVersion());
        int length = temp_deviceVersion.length();
        if (length == 12) {
            if(!MatchUtil.supportFemale(getActivity())){
                return;
            }

            String str = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_female_remider","false");
            boolean enabled = Boolean.valueOf(str);
            if(enabled)
                main_female_reminder_layout.setVisibility(View.VISIBLE);

            String female_reminder_State = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "female_reminder_State",String.valueOf(1));
            int nstate = Integer.valueOf(female_reminder_State);
            switch (nstate){
                case 1:
                    main_female_reminder_type_image.setBackground(getResources().getDrawable(R.drawable.menstruation_white));
                    break;
                case 2:
                    main_female_reminder_type_image.setBackground(getResources().getDrawable(R.drawable.pregnant_white));
                    break;
                case 3:
                    main_female_reminder_type_image.setBackground(getResources().getDrawable(R.drawable.pregnancy_white));
                    break;
                case 4:
                    main_female_reminder_type_image.setBackground(getResources().getDrawable(R.drawable.mummy_white));
                    break;
            }

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String formattedDate = simpleDateFormat.format(calendar.getTime());
            main_date_text.setText(formattedDate);

            // This listener replaces the activity's own listener set in initView, so a tap here
            // opens the calendar and does not go through onClick.
            main_female_reminder_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this,FemaleReminderCalendarActivity.class));
                }
            });
        }
    }
    
    /**
     * Takes a color resource id, not a color value. Passing false hides the title bar entirely.
     */
    public void setTitleBg(int color,boolean isShow){
        main_title_bg.setBackgroundColor(getResources().getColor(color));
        if(isShow)
            main_title_bg.setVisibility(View.VISIBLE);
        else
            main_title_bg.setVisibility(View.GONE);
    }

    /**
     * Asks BluetoothLeService to run its "checkReminder" command, as onResume does after the
     * reminder settings change.
     */
    private void checkReminder() {

        Intent intent = new Intent(this,BluetoothLeService.class);
        Bundle params = new Bundle();
        params.putString("cmd", "checkReminder");		
        intent.putExtras(params);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    private MainFragment mainFragment = new MainFragment();
    private SettingFragment settingFragment = new SettingFragment();
    private SportFragment sportFragment = new SportFragment();
    private PersonFragment personFragment = new PersonFragment();
    private SportMomentsFragment sportMomentsFragment = new SportMomentsFragment();
    private GpsFragment gpsFragment = new GpsFragment();
    private CardFragment cardFragment = new CardFragment();
    /**
     * Tabs are addressed by 1-based index into this array: 1 card, 2 gps, 3 setting, 4 person, 5
     * moments. onClick and setFragmentsSelection subtract one to index it.
     */
    private Fragment[] fragments = { cardFragment, gpsFragment, settingFragment, personFragment, sportMomentsFragment };

    /**
     * 1-based index of the fragment currently in id_content. It starts at 1, so setDefaultFragment
     * shows cardFragment.
     */
    private int lastIndex = 1;

    /**
     * Reselecting the current tab returns without committing, which leaves the passed transaction
     * unused. Otherwise the old fragment is removed and the new one added in one commit, and
     * lastIndex is updated to match.
     */
    private void setFragmentsSelection(int index, FragmentTransaction transaction) {
        if (index == lastIndex) {
            return;
        }

        transaction.remove(fragments[lastIndex - 1]).add(R.id.id_content, fragments[index - 1]).commit();

        if (index != 0)
            StatusBarUtil.setColor(this, getResources().getColor(R.color.main_blue_bg));
        lastIndex = index;
    }

    /**
     * Adds the starting fragment without removing anything, because id_content is empty at
     * creation. It also sets the first tab's text and icon as selected.
     */
    private void setDefaultFragment() {
        getFragmentManager().beginTransaction().add(R.id.id_content, fragments[(lastIndex - 1)]).commit();

        main_text.setTextColor(getResources().getColor(R.color.main_blue_text));
        sport_text.setTextColor(getResources().getColor(R.color.main_gray_text));
        setting_text.setTextColor(getResources().getColor(R.color.main_gray_text));
        person_text.setTextColor(getResources().getColor(R.color.main_gray_text));
        sport_moments_text.setTextColor(getResources().getColor(R.color.main_gray_text));

        main_bottom_one.setBackground(getResources().getDrawable(R.drawable.main_bottom_one));
        main_bottom_two.setBackground(getResources().getDrawable(R.drawable.main_bottom_training_nopress));
        main_bottom_three.setBackground(getResources().getDrawable(R.drawable.main_bottom_three_nopress));
        main_bottom_fourth.setBackground(getResources().getDrawable(R.drawable.main_bottom_fourth_nopress));
        main_bottom_sport_moments.setBackground(getResources().getDrawable(R.drawable.main_bottom_two_nopress));
        top_right_type =1;
    }

    /**
     * Every handled click first greys all five tabs, including share, close and avatar clicks, and
     * only the tab cases then highlight their own text and icon.
     */
    @Override
    public void onClick(View v) {

        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        main_text.setTextColor(getResources().getColor(R.color.main_gray_text));
        sport_text.setTextColor(getResources().getColor(R.color.main_gray_text));
        setting_text.setTextColor(getResources().getColor(R.color.main_gray_text));
        person_text.setTextColor(getResources().getColor(R.color.main_gray_text));
        sport_moments_text.setTextColor(getResources().getColor(R.color.main_gray_text));

        main_bottom_one.setBackground(getResources().getDrawable(R.drawable.main_bottom_one_nopress));
        main_bottom_two.setBackground(getResources().getDrawable(R.drawable.main_bottom_training_nopress));
        main_bottom_three.setBackground(getResources().getDrawable(R.drawable.main_bottom_three_nopress));
        main_bottom_fourth.setBackground(getResources().getDrawable(R.drawable.main_bottom_fourth_nopress));
        main_bottom_sport_moments.setBackground(getResources().getDrawable(R.drawable.main_bottom_two_nopress));
        switch (v.getId()) {
            case R.id.ivClose:
                findViewById(R.id.rlHand).setVisibility(View.GONE);
                break;
            case R.id.share_layout:
                onClickShare();
                break;
            case R.id.main:
                setTitleBg(R.color.main_fragment_step_top,false);
                main_text.setTextColor(getResources().getColor(R.color.main_blue_text));
                main_bottom_one.setBackground(getResources().getDrawable(R.drawable.main_bottom_one));
                setFragmentsSelection(1, transaction);
                // After switching to the main tab, it broadcasts "mainFragmentOnShow" so listeners
                // can refresh.
                sendBroadcast(new Intent("mainFragmentOnShow"));
                top_right_type =1;
                top_right_image.setVisibility(View.VISIBLE);
                top_right_image.setBackground(getResources().getDrawable(R.drawable.share_history));
                break;
            case R.id.sport_moments:
                sport_moments_text.setTextColor(getResources().getColor(R.color.main_bottom_two_text));
                main_bottom_sport_moments.setBackground(getResources().getDrawable(R.drawable.main_bottom_two));
                setFragmentsSelection(5, transaction);
                top_right_type =5;
                top_right_image.setVisibility(View.INVISIBLE);
                break;
            case R.id.sport:
                setTitleBg(R.color.title_bar_bg_premier,false);
                sport_text.setTextColor(getResources().getColor(R.color.main_bottom_training));
                main_bottom_two.setBackground(getResources().getDrawable(R.drawable.main_bottom_training));
                setFragmentsSelection(2, transaction);
                top_right_type =2;
                top_right_image.setVisibility(View.VISIBLE);
                top_right_image.setBackground(getResources().getDrawable(R.drawable.sport_history_icon));
                main_female_reminder_layout.setVisibility(View.GONE);
                break;
            case R.id.setting://equipment
                setTitleBg(R.color.title_bar_bg_premier,false);
                setting_text.setTextColor(getResources().getColor(R.color.main_bottom_device));
                main_bottom_three.setBackground(getResources().getDrawable(R.drawable.main_bottom_three));
                setFragmentsSelection(3, transaction);
                top_right_type =3;
                top_right_image.setVisibility(View.INVISIBLE);
                break;
            case R.id.person://my
                setTitleBg(R.color.title_bar_bg_premier,false);
                person_text.setTextColor(getResources().getColor(R.color.main_bottom_person));
                main_bottom_fourth.setBackground(getResources().getDrawable(R.drawable.main_bottom_fourth));
                setFragmentsSelection(4, transaction);
                top_right_type =4;
                top_right_image.setVisibility(View.INVISIBLE);
                break;
            case R.id.civUserIcon:
                // Request code 2 makes onActivityResult reload the nickname and avatar when the
                // profile screen returns.
                Intent _intent = new Intent(getApplicationContext(), PersonInfoActivity.class);
                startActivityForResult(_intent, 2);
                break;
        }
    }
    
    /**
     * Shows a horizontal progress dialog that the user cannot cancel, and exports the named table
     * on a worker thread. getTable receives this activity, and nothing in this method dismisses
     * the dialog.
     */
    private void exportTable(final String table_name){
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(table_name);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgress(0);
        progressDialog.show();
        
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				iBraceletplusHelper.getTable(table_name,MainActivity.this);
			}
		}).start();
        
    }

    // 控制命令包，最后一字节为异或校验
    private void writeCmdcontrol(int cammand){
        // With a 4-byte packet the checksum loop covers only byte 2, so the checksum always equals
        // the command byte. For example, command 0x00 is sent with checksum 0x00.
        int bccflag=0;
        byte[] bs =new byte[]{
                (byte)0xf5,0x01,
                (byte) cammand
                ,(byte)0x00
        };
        for(int i=2;i<bs.length-1;i++)
            bccflag^=bs[i];
        bs[bs.length-1] =(byte)bccflag;
        Intent intent = new Intent(this,BluetoothLeService.class);
        Bundle params = new Bundle();
        params.putString("cmd", "send");
        params.putByteArray("params", bs);
        intent.putExtras(params);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }
    /**
     * Shows the stored nickname and the cached avatar file. It falls back to the default drawable
     * when the file is absent and leaves the avatar untouched when the image directory cannot be
     * created.
     */
    private void initPerson() {
        String nickName = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname","");
            tv_nickname.setText(nickName);// 设置显示的昵称
        String imgDir = SysUtils.createSDCardDir("/smartwristband3/imgs");
        if(imgDir.length()==0){
        }else{
            /*
             * get the file in the sdcard
             */
            String picPath =imgDir + "/headimg.jpg";
            if(SysUtils.fileIsExists(picPath)){
                java.io.File file = new java.io.File(picPath);
                Bitmap bitmap;
                Uri uri = Uri.fromFile(file);
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(
                            getContentResolver(), uri);
                    civUserIcon.setImageBitmap(bitmap);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }else {
                    civUserIcon.setImageResource(R.drawable.male);
            }

        }

    }
    /**
     * Back does not finish the activity. It sends the user to the home screen and reports the key
     * as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backHome();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Stores "P_EXIT_APP" as false and launches the home screen, so this activity stays alive in
     * the background.
     */
    public void backHome() {
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "P_EXIT_APP",String.valueOf(false));

        Intent home = new Intent(Intent.ACTION_MAIN);

        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        home.addCategory(Intent.CATEGORY_HOME);

        startActivity(home);

    }

    /**
     * Needs two calls within 2000 ms to quit. The first shows a toast and arms isExit. The second
     * clears the abnormal-exit flag, stops location, marks "ble_disconnect_mode" true, stops the
     * service, finishes and ends the process with System.exit(0).
     */
    public void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_exit_confirm), Toast.LENGTH_SHORT).show();
            // 利用handler延迟发送更改状态信息
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            AbnormalExit();
            startLocation(false);
            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(true));

            finishService();
            finish();
            System.exit(0);
        }
    }

    /*
     * if abnormal exit the system
     */

    private void AbnormalExit() {
        // Uses commit rather than apply because commit writes synchronously, so the flag is on
        // disk before exit() kills the process.
        SharedPreferences sharedPreferences = getSharedPreferences(AbnormalExit_SHAREDPREFERENCES_NAME, 0);
        SharedPreferences.Editor valuesEditor = sharedPreferences.edit();
        valuesEditor.putBoolean("Abnormal_Exit", false);
        valuesEditor.commit();

    }

    /**
     * Reads the cached BLE state. 0 and 1 count as disconnected and any other value as connected,
     * matching onNotifyBleState, where 2 shows the coloured logo.
     */
    public static boolean isBleStateConnected() {
        int cur_state = Integer.valueOf(IBraceletplusSQLiteHelper
                .getRunningData(iBraceletplusHelper,
                        "cur_ble_state",
                        String.valueOf(0)));

        return cur_state != 0 && cur_state != 1;
    }

    /**
     * Returns 7 by default. For a 12-character firmware string, characters 4 to 7 form the model:
     * the "E08_"/"E08A" models give 9 when compareVer of the remaining suffix against "V090" is
     * true, models starting with S1 or S3 give 15, and models MatchUtil.supportDate accepts give
     * 24.
     */
    @SuppressLint("DefaultLocale") public static int getByteSetparams () {
        String deviceVersion = SysUtils.hexStr2Str(getdeviceVersion());
        int byteparams = 7;
        if (deviceVersion == null) {
        	;
        } else if (deviceVersion.length() == 12) {
            String modelNO	 = deviceVersion.substring(4, 8);

            if ("E08_".equalsIgnoreCase(modelNO) || "E08A".equalsIgnoreCase(modelNO)) {
                if (SysUtils.compareVer(deviceVersion.substring(8), "V090")) {
                    byteparams = 9;
                }
            } else if (modelNO.toUpperCase().startsWith("S1") || modelNO.toUpperCase().startsWith("S3"))	{
                byteparams = 8 + 7;
            } else if (MatchUtil.supportDate(modelNO))	{
                byteparams = 24;
            }
        }
        return byteparams;
    }

    // 获取设备版本
    public static String getdeviceVersion() {
        // Looks up the firmware string stored under "device_fw_" plus the MAC without colons. It
        // is still hex-encoded, so callers pass it through SysUtils.hexStr2Str before checking its
        // length.
        BleDeviceItem item = IBraceletplusSQLiteHelper
                .getBleDeviceInfo(iBraceletplusHelper);

        String mac_address = "";
        if (item.getBleDeviceAddress() != null) {
            mac_address = item.getBleDeviceAddress();
            mac_address = mac_address.replaceAll(":", "");
        }
        return IBraceletplusSQLiteHelper.getRunningData(
                iBraceletplusHelper, "device_fw_" + mac_address,
                MainActivity.deviceVersion);
    }

    /**
     * Compares the locally saved download key with the server's key. The local key is read on the
     * calling thread, the server key is fetched on a worker thread, and the comparison runs back
     * on handlerkey. For example, local 10 and server 25 create a task from 10 to 25 and store 25
     * as the new key.
     */
    private void getSyncKeyByServer() {
        String uid = IBraceletplusSQLiteHelper
                .getRunningData(iBraceletplusHelper,
                        "userid", "");

        if (uid.length() == 0) {
            return;
        }
        final int downkey = IBraceletplusSQLiteHelper.getServerDataDownKey(
                iBraceletplusHelper, uid);
        handlerkey = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int targetkey = gettargetkeyByServer();
                Log.i("test", "targetkey = " + targetkey);
                handlerkey.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downkey < targetkey) {
                            IBraceletplusSQLiteHelper.insertDownloadTask(
                                    uid, downkey, targetkey);
                            IBraceletplusSQLiteHelper.insertServerDataKey(iBraceletplusHelper, uid, targetkey);
                        }

                        // Pending tasks are resumed even when the server call failed and returned
                        // -1, since only the insert depends on the comparison.
                        ArrayList<DownloadInfoItem> downlist = IBraceletplusSQLiteHelper
                                        .getDownloadData(uid);
                        if (downlist.size() != 0) {
                            startDownloadAlltask(downlist);
                            Log.i("test", "startDownloadAlltask = ");
                        }

                    }
                });

            }
        }).start();
    }
    /**
     * Starts every stored task that has not yet reached its target, each with its own download
     * chain.
     */
    private void startDownloadAlltask(ArrayList<DownloadInfoItem> list) {
        for (int i = 0; i < list.size(); i++) {
            int id = list.get(i).getId();
            int currentkey = list.get(i).getCurrentkey();
            int targetkey = list.get(i).getTargetkey();
            if (currentkey < targetkey) {
                DownloadingData(id, currentkey, targetkey);
            }
        }
    }
    // 使用递归的方法去下载任务
    private void DownloadingData(final int taskid, final int currentkey,
                                 final int target_key) {
        // Needs a stored user id and a Wi-Fi connection; otherwise the task stays at its saved key
        // until a later run. Each page is inserted on its own thread, then afterDownload saves
        // progress and recurses until the target is reached. For example, with 10 to 25, a page
        // ending at 18 saves 18 and requests 18 to 25 next.
        String uid = IBraceletplusSQLiteHelper.getRunningData(
                iBraceletplusHelper, "userid", "");
        if (uid.length() == 0) {
            return;

        }
        if (HttpDownload.isWifi(this) == false) {
            return;
        }
        ServerDataLoad.setLog(true);
        ServerDataDownload DT = new ServerDataDownload(this);
        DT.setOnDownloadListener(new ServerDataDownload.OnDownloadListener() {
            @Override
            public void beforeDownload() {
            }
            @Override
            @SuppressLint("SimpleDateFormat") public boolean onDownload(final JSONArray jsonArray) {
                String uid = IBraceletplusSQLiteHelper.getRunningData(
                        iBraceletplusHelper, "userid", "");
                Thread thread = new Thread(new Runnable() {
                    @SuppressLint("SimpleDateFormat") @Override
                    public void run() {
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject record = jsonArray
                                        .getJSONObject(i);
                                int step = record.getInt("step");
                                int heartrate = record.getInt("heartrate");
                                int distance = record.getInt("distance");
                                int cal = record.getInt("calories");
                                int mode = record.getInt("mode");
                                int nwType = SysUtils.getLocalId(mode);
                                String datetime = record.getString("datetime");
                                String mac_id = record.getString("mac_id");
                                // Turns a "date T time" string into "date time" with a space
                                // before it is stored.
                                datetime = datetime.replace("T", " ");
                                long timestamp = record
                                        .getInt("timestamp");
                                IBraceletplusSQLiteHelper
                                        .addSportHistoryData(
                                                iBraceletplusHelper,
                                                uid,
                                                mac_id, step,
                                                distance, cal,
                                                heartrate,
                                                timezone,
                                                timestamp, nwType,
                                                60, datetime);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();


                return true;
            }

            @Override
            public void afterDownload(int sync_key) {
                Log.i("test", "progress = " + sync_key + "   goal="+target_key);
                IBraceletplusSQLiteHelper.updateDownloadTask(uid, taskid, sync_key);
                if (sync_key < target_key) {
                    DownloadingData(taskid, sync_key, target_key);
                }

            }
        });

        SetDownloadParam(DT, currentkey, target_key,uid);
    }
    /**
     * Creates a device id once from the phone id plus the current time in milliseconds and stores
     * it as "DID", so later downloads reuse the same value. The timezone is computed fresh for
     * each request.
     */
    @SuppressLint("SimpleDateFormat") private void SetDownloadParam(ServerDataDownload DT, int sync_key, int target_key,String uid){
        SimpleDateFormat sdf = new SimpleDateFormat("Z");
        String timezone = sdf.format(new Date());
        JSONObject myJson = new JSONObject();
        try {
            String passport = IBraceletplusSQLiteHelper.getRunningData(
                    iBraceletplusHelper, "passport", "");
            String did = IBraceletplusSQLiteHelper.getRunningData(
                    iBraceletplusHelper, "DID", "");
            if (did.length() <= 0) {
                long mNow = System.currentTimeMillis();
                did = SysUtils.getPhoneId(this) + String.valueOf(mNow);
                IBraceletplusSQLiteHelper.addRunningData(
                        iBraceletplusHelper, "DID",
                        did);
            }
            myJson.put("tid", passport);
            myJson.put("vid", "YOUR_VID");
            myJson.put("uid", uid);
            myJson.put("did", did);
            myJson.put("timezone", timezone);
            myJson.put("data_type", "fitness");
            myJson.put("sync_key", sync_key);
            myJson.put("target_key", target_key);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        DT.setDownloadParam(myJson);
        DT.downloadFitness();
    }
    /**
     * Created on the thread that calls getSyncKeyByServer, so the comparison posted to it runs on
     * that thread.
     */
    private Handler handlerkey;
    // ------获取服务上的key------------
    protected int gettargetkeyByServer() {
        // Requests query_synckey and parses a sync_key string made of "|"-separated "type_key"
        // parts, returning the key of part type "100". For example, "100_25|200_7" returns 25. A
        // non-200 code, a missing "100" part or any exception returns -1. It blocks.
        String passport = IBraceletplusSQLiteHelper.getRunningData(
                iBraceletplusHelper, "passport", "");
        HttpPost request = new HttpPost(
                "https://api.server.example:8081/ronaldo-member");
        JSONObject myJson = new JSONObject();
        JSONObject mybody;
        try {
            myJson.put("action_cmd", "query_synckey");
            myJson.put("seq_id", String.valueOf(System.currentTimeMillis()));// 当前系统时间
            myJson.put("version",
                    SysUtils.getApiVersion());
            mybody = new JSONObject();
            mybody.put("tid", passport);
            mybody.put("vid", "YOUR_VID");
            myJson.put("body", mybody);
            request.setEntity(new StringEntity(myJson.toString()));
            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            String ref = EntityUtils.toString(defaultHttpClient.execute(request)
                    .getEntity());
            JSONObject jsonresult;
            jsonresult = new JSONObject(ref);
            int code = Integer.valueOf((String) jsonresult.get("error_code"));
            if (code == 200) {
                JSONObject jsonbody = jsonresult.getJSONObject("body");
                String temp = (String) jsonbody.get("sync_key");
                String sp1[] = temp.split("\\|");
                for (int i = 0; i < sp1.length; i++) {
                    String s = sp1[i].split("_")[0];
                    if (s.equals("100")) {
                        return Integer.parseInt(sp1[i].split("_")[1]);
                    }
                }
            } 
            return -1;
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
		}
        return -1;
    }
    //-------------------上传数据到googlefit------------------------
    public void upLoadGoogleFit() {
        // Uploads history rows not yet sent to Google Fit. Heart rate is sent when positive; steps
        // are sent when positive and the row type is not 12, the type queried for sleep in
        // onClickShare.
        String uid = IBraceletplusSQLiteHelper.getRunningData(
                iBraceletplusHelper, "userid", "");
        BleDeviceItem item = IBraceletplusSQLiteHelper
                .getBleDeviceInfo(iBraceletplusHelper);
        String mac_address = "";
        if (item.getBleDeviceAddress() != null) {
            mac_address = item.getBleDeviceAddress();
            mac_address = mac_address.replace(":", "");
        }
        ArrayList<UploadSport> allData = IBraceletplusSQLiteHelper.getNoUploadDataToGoogleFit(uid,mac_address);
        if(allData.size()==0){
            return;
        }
        // Each step row covers 9*60*1000 = 540000 ms, or 59*1000 = 59000 ms for one-minute
        // devices.
        int time_minute = 9*60*1000;
        boolean isE09 = false;
        String deviceVersion = SysUtils.hexStr2Str(MainActivity
                .getdeviceVersion());
        int length = deviceVersion.length();
        if (length == 12) {
	            /* 对不同设备型号的设置 */
            if (MatchUtil.IsOneMinute(deviceVersion)) {
                time_minute = 59*1000;
                isE09 = true;
            }
        }
        for(int i=0;i<allData.size();i++) {
            UploadSport sport = allData.get(i);
            long timestamp = sport.getTimestamp();
            float heartrate = sport.getHeartrate();
            int step = sport.getStep();
            int id = sport.getId();
            try {
                if(heartrate > 0) {
                    UpLoadGooglefitHeart(heartrate,(timestamp * 1000));
                }
                if (step > 0 && sport.getType() != 12) {
                    if(isE09){
                        time_minute = 59*1000;
                    }
                    UpLoadGooglefitStep(step, (timestamp * 1000),time_minute);
                }
            }catch (Exception e){

            }
            // The row is marked as uploaded right after the upload threads are started, without
            // waiting for their result, so a failed insert is not retried.
            IBraceletplusSQLiteHelper.updateSportHistoryGoogleFitById(iBraceletplusHelper, "sport_history", id, 1);
        }
    }
        /**
         * Skips a zero reading. Otherwise it inserts one heart-rate point on a worker thread,
         * because await blocks for up to one minute. The millisecond timestamp is truncated to
         * whole minutes, for example 90061000 ms becomes 1501 minutes.
         */
        public void UpLoadGooglefitHeart(final float heart, final long timestamp) {
            if (heart == 0) {
                return ;
            }
        try {
            new Thread(new Runnable() {
                public void run() {
                    // Create a data source
                   DataSource dataSource =
                            new DataSource.Builder()
                                    .setAppPackageName(getApplicationContext().getPackageName())
                                    .setStreamName("Googlefit - heart rate")
                                    .setDataType(DataType.TYPE_HEART_RATE_BPM)
                                    .setType(DataSource.TYPE_RAW)
                                    .build();
                    // Then, create a dataset with some data points
                    DataSet dataSet = DataSet.create(dataSource);
                    DataPoint dataPoint = dataSet.createDataPoint();
                    dataPoint.setTimestamp(timestamp / 60000, TimeUnit.MINUTES);
                    dataPoint.getValue(Field.FIELD_BPM).setFloat(heart);
                    dataSet.add(dataPoint);
                    // And send them to the History API.
                    com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(mApiClient, dataSet).await(1, TimeUnit.MINUTES);
                    if (!insertStatus.isSuccess()) {
                        Log.i("GoogleFit", "There was a problem inserting the heartdataSet.");
                    }
                    Log.i("GoogleFit", "heartdataSet insert was successful!");
                }
            }).start();

        } catch (Exception e) {

        }
    }
    /**
     * Skips zero steps. Otherwise, on a worker thread, it inserts three points over the same
     * interval from timestamp to timestamp plus time_minute: steps, distance from calcDistance,
     * and calories from calcCalorie2 divided by 1000. Each insert blocks for up to one minute.
     */
    public void UpLoadGooglefitStep(final int step, final long timestamp,final int time_minute) {
        if (step == 0) {
            return ;
        }
        try {
            new Thread(new Runnable() {
                public void run() {
                    // Create a data source
                    DataSource dataSource =
                            new DataSource.Builder()
                                    .setAppPackageName(getApplicationContext().getPackageName())
                                    .setStreamName("Googlefit - step count")
                                    .setDataType(DataType.AGGREGATE_STEP_COUNT_DELTA)
                                    .setType(DataSource.TYPE_RAW)
                                    .build();
                    DataSet dataSet = DataSet.create(dataSource);
                    DataPoint dataPoint = dataSet.createDataPoint();
                    dataPoint.setTimeInterval(timestamp,timestamp + time_minute,TimeUnit.MILLISECONDS);
                    dataPoint.getValue(Field.FIELD_STEPS).setInt(step);
                    dataSet.add(dataPoint);
                    com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(mApiClient, dataSet).await(1, TimeUnit.MINUTES);
                    if (!insertStatus.isSuccess()) {
                        Log.i("GoogleFit", "There was a problem inserting the dataset.");
                    }
                    Log.i("GoogleFit", "step insert was successful!"+step);
                    //distance
                    DataSource dataSource2 =
                            new DataSource.Builder()
                                    .setAppPackageName(getApplicationContext().getPackageName())
                                    .setStreamName("Googlefit - distance count")
                                    .setDataType(DataType.AGGREGATE_DISTANCE_DELTA)
                                    .setType(DataSource.TYPE_RAW)
                                    .build();
                    DataSet dataSet2 = DataSet.create(dataSource2);
                    DataPoint dataPoint2 = dataSet2.createDataPoint();
                    dataPoint2.setTimeInterval(timestamp,timestamp + time_minute,TimeUnit.MILLISECONDS);
                    int distance = calcDistance(step);
                    dataPoint2.getValue(Field.FIELD_DISTANCE).setFloat(distance);
                    dataSet2.add(dataPoint2);
                    com.google.android.gms.common.api.Status insertStatus2 = Fitness.HistoryApi.insertData(mApiClient, dataSet2).await(1, TimeUnit.MINUTES);
                    if (!insertStatus2.isSuccess()) {
                        Log.i("GoogleFit", "There was a problem inserting the distanceSet.");
                    }
                    Log.i("GoogleFit", "distance insert was successful!"+distance);
                    //cal
                    DataSource dataSource3 =
                            new DataSource.Builder()
                                    .setAppPackageName(getApplicationContext().getPackageName())
                                    .setStreamName("Googlefit - cal count")
                                    .setDataType(DataType.AGGREGATE_CALORIES_EXPENDED)
                                    .setType(DataSource.TYPE_RAW)
                                    .build();
                    DataSet dataSet3 = DataSet.create(dataSource3);
                    DataPoint dataPoint3= dataSet3.createDataPoint();
                    dataPoint3.setTimeInterval(timestamp,timestamp + time_minute,TimeUnit.MILLISECONDS);
                    float cal = calcCalorie2(step)/1000f;

                    dataPoint3.getValue(Field.FIELD_CALORIES).setFloat(cal);
                    dataSet3.add(dataPoint3);
                    com.google.android.gms.common.api.Status insertStatus3 = Fitness.HistoryApi.insertData(mApiClient, dataSet3).await(1, TimeUnit.MINUTES);
                    if (!insertStatus3.isSuccess()) {
                        Log.i("GoogleFit", "There was a problem inserting the calSet.");
                    }
                    Log.i("GoogleFit", "cal insert was successful!" + cal);
                }
            }).start();
        } catch (Exception e) {
            Log.i("GoogleFit", "Data insert Exception!"+e);
        }
    }
    /**
     * Turns uploads off and then builds and connects a client for the sensors, history and
     * recording APIs with write scopes. The result arrives in onConnected or onConnectionFailed.
     */
    public void OpenGoogleFit() {
        Log.e("GoogleFit", "OpenGoogleFit");
        google_fit_enable = false;
        mApiClient = new GoogleApiClient.Builder(this)
                .addApi(Fitness.SENSORS_API)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.RECORDING_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mApiClient.connect();
    }

    /**
     * A suspended connection does not clear google_fit_enable, so broadcast uploads keep being
     * attempted.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * authInProgress makes sure only one resolution flow runs at a time. It is cleared if the
     * resolution intent cannot be sent, and otherwise when REQUEST_OAUTH comes back in
     * onActivityResult.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Error while connecting. Try to resolve using the pending intent returned.
        if (!authInProgress) {
            try {
                authInProgress = true;
                connectionResult.startResolutionForResult(this,REQUEST_OAUTH);
            } catch(IntentSender.SendIntentException e) {
                authInProgress = false;
            }
        }else {
                Log.e("GoogleFit", "authInProgress");
        }
    }
    /**
     * Set while a Google sign-in resolution is showing. Further connection failures only log until
     * it is cleared.
     */
    private boolean authInProgress = false;
    /**
     * After an approved sign-in, it connects again unless the client is already connected or
     * connecting. Code 2 reloads the profile header, and code 11 marks the camera closed and sends
     * control command 0x00 to the band.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case REQUEST_OAUTH:
                authInProgress = false;
                if (resultCode == RESULT_OK) {
                    if (mApiClient == null) return;
                    // Make sure the app is not already connected or attempting to connect
                    if (!mApiClient.isConnecting() && !mApiClient.isConnected()) {
                        mApiClient.connect();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                        Log.e("GoogleFit", "RESULT_CANCELED");
                } else {
                        Log.e("GoogleFit", "requestCode NOT request_oauth");
                }
                break;
            case 2:
                initPerson();
                break;
            case 11://take picture
                bCameraOpen=false;
                writeCmdcontrol(0x00);
                break;
        }
    }
    /**
     * Enables the Google Fit uploads driven by receiver_main broadcasts.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.e("GoogleFit", "onConnected");
        google_fit_enable = true;
    }
    @Override
    public void onDataPoint(DataPoint dataPoint) {
    }

    /**
     * Unregisters the receiver registered in onCreate, which keeps registration and removal paired
     * for each activity instance.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver_main);
        super.onDestroy();
    }

    // 把来电、短信和其他应用的通知转发到手环
    private void sendNotify(String notification_package, String notification_user, String notification_text) {
        // The phone branch is gated by "Enable_New_Call". Text "1" sends the caller's contact name
        // as type 0. Text "0" or "2" sends the off-hook command, and any other text is only
        // logged. The SMS and app stages below still run afterwards.
        if (notification_package.equals("phone")) {
            if (!Boolean.parseBoolean(IBraceletplusSQLiteHelper.getRunningData(null, "Enable_New_Call",
                    String.valueOf(true)))) {
                return;
            }
            LogUtil.logI(TAG, String.format("call state recv notify package:[%1$s] user:[%2$s] content:[%3$s]",
                    notification_package, notification_user, notification_text));
            if (notification_text.equalsIgnoreCase(String.valueOf(1))) {
                String contactName = SysUtils.getContactName(getActivity(), notification_user);
                LogUtil.logI(TAG, "call state contactName " + contactName);
                writeCommandToBLE.sendTextToBle(contactName, 0);
            } else if (!notification_text.equalsIgnoreCase(String.valueOf(2))
                    && !notification_text.equalsIgnoreCase(String.valueOf(0))) {
                LogUtil.logI(TAG, "call state unknown.");
            } else {
                LogUtil.logI(TAG, "call state offhook or idle");
                writeCommandToBLE.sendOffHookCommand();
            }
        }

        String defaultSmsPackage;
        // Telephony.Sms.getDefaultSmsPackage exists from API 19. Below that the empty string only
        // matches an empty package name.
        if (Build.VERSION.SDK_INT >= 19) {
            defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(getActivity());
        } else {
            defaultSmsPackage = "";
        }
        LogUtil.logI(TAG, "getDefaultSmsPackage " + defaultSmsPackage);
        if (notification_package.startsWith(CommonAttributes.NOTIFICATION_PACKAGE_MMS)
                || notification_package.equalsIgnoreCase(defaultSmsPackage)) {
            // Both the per-package switch for the default SMS app and "Enable_New_Sms" must be
            // true; missing entries count as true. The sender number is saved to the settings
            // preferences before the text is sent as type 3.
            if (!Boolean.parseBoolean(IBraceletplusSQLiteHelper.getRunningData(null, "nls_" + defaultSmsPackage,
                    String.valueOf(true))) || !Boolean.parseBoolean(IBraceletplusSQLiteHelper.getRunningData(null,
                    "Enable_New_Sms", String.valueOf(true)))) {
                return;
            }
            String contactName = SysUtils.getContactName(getActivity(), notification_user);
            LogUtil.logI(TAG, "contactName " + contactName);
            SharedPreferences.Editor editor = getSharedPreferences(GlobalVariable.SettingSP, 0).edit();
            editor.putString("sms_received_number", notification_user);
            editor.apply();
            writeCommandToBLE.sendTextToBle(notification_text, 3);
        }

        String content = notification_user + ": " + notification_text;
        // 应用包名对应的手环消息类型，4表示不转发
        int msgType;
        // Maps a fixed set of package names to band message types. Any other package gets 4 and is
        // not forwarded.
        switch (notification_package) {
            case "com.tencent.mobileqq":
                msgType = 1;
                break;
            case "com.tencent.mm":
                msgType = 2;
                break;
            case "com.facebook.orca":
                msgType = 5;
                break;
            case "com.twitter.android":
                msgType = 6;
                break;
            case "com.whatsapp":
                msgType = 7;
                break;
            case "com.skype.raider":
                msgType = 8;
                break;
            case "jp.naver.line.android":
                msgType = 11;
                break;
            case "com.instagram.android":
                msgType = 13;
                break;
            case "com.kakao.talk":
                msgType = 15;
                break;
            case "com.snapchat.android":
                msgType = 17;
                break;
            default:
                msgType = 4;
                break;
        }
        // Forwards "user: text" only when the package's "nls_" switch is true or missing and the
        // package is one of the mapped ones.
        if (Boolean.parseBoolean(IBraceletplusSQLiteHelper.getRunningData(null, "nls_" + notification_package,
                String.valueOf(true))) && msgType != 4) {
            writeCommandToBLE.sendTextToBle(content, msgType);
        }
    }

    /**
     * Converts a percentage to a fraction for the drawing, for example 75 becomes 0.75. The null
     * check covers calls made before initView has bound the view.
     */
    public void onNotifyBatteryData(int battery) {
        if (ivBattery != null) {
            ivBattery.setImageBitmap(mBatteryDrawCG.drawRect(battery / 100.0));
        }
    }

    /**
     * Maps signal strength in dBm to five icons using strict comparisons. For example, -70 is not
     * above -65 but is above -80, so it shows signal2, and exactly -50 shows signal3.
     */
    private void onNotifyBleRssi(int rssi) {
        int resId;
        if (rssi > -50) {
            resId = R.drawable.main_icon_signal4;
        } else if (rssi > -65) {
            resId = R.drawable.main_icon_signal3;
        } else if (rssi > -80) {
            resId = R.drawable.main_icon_signal2;
        } else if (rssi > -95) {
            resId = R.drawable.main_icon_signal1;
        } else {
            resId = R.drawable.main_icon_signal0;
        }
        if (ivSignal != null) {
            ivSignal.setImageResource(resId);
        }
    }

    /**
     * States 0 and 1 grey the logo, and state 2 colours it and starts device authentication.
     * onCreate passes the cached state, so a cached 2 also starts authentication at startup. Other
     * values change nothing.
     */
    public void onNotifyBleState(int state) {
        switch (state) {
            case 0:
            case 1:
                if (ivLogo != null) {
                    ivLogo.setBackground(getResources().getDrawable(R.drawable.ic_launcher_grey));
                }
                break;
            case 2:
                if (ivLogo != null) {
                    ivLogo.setBackground(getResources().getDrawable(R.drawable.ic_launcher));
                }
                startAuthDeviceThread();
                break;
        }
    }

    /**
     * Opens database "smartwristband3.db" at version 1. iBraceletplusHelper is read by static
     * methods here, so it is a static field, and each onCreate replaces it.
     */
    private void initDb() {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "smartwristband3.db", null, 1);
    }
}
