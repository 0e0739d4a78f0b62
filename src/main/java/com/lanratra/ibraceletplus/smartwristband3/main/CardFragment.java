/*
 * Drives the main screen: one large top card and a grid of smaller cards, each showing today's
 * figure for one mode (steps, sleep, weight, sport calories, heart rate, blood pressure, health
 * index). The string field queue holds the mode digits in display order. Its first digit picks the
 * top card, which switchData styles and fills, and each later digit i maps to grid entry alCard[i
 * - 1], which putCard fills from the cached texts in saCardData. setAllData reloads every cached
 * value from the local database, and broadcasts, activity results, resume and drag-and-drop all
 * lead back into setAllData, initQueue or switchData. A long-press drag reorders the cards and
 * saves the new queue under MAIN_CARD_QUEUE, while pull-to-refresh and a ten-minute timer start a
 * band sync.
 */
package com.lanratra.ibraceletplus.smartwristband3.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jaeger.library.StatusBarUtil;
import com.lanratra.ibraceletplus.smartwristband3.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.NLService;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.SyncDataActivity;
import com.lanratra.ibraceletplus.smartwristband3.adapter.SportCardAdapter;
import com.lanratra.ibraceletplus.smartwristband3.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.HealthDataHistoryInfoItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.heartMaxMinItem;
import com.lanratra.ibraceletplus.smartwristband3.newui.FemaleReminderCalendarActivity;
import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband3.util.ConvertUtil;
import com.lanratra.ibraceletplus.smartwristband3.util.DateUtil;
import com.lanratra.ibraceletplus.smartwristband3.util.LogUtil;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;
import com.yc.pedometer.info.StepOneDayAllInfo;
import com.yc.pedometer.utils.GetFunctionList;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import me.imid.view.WalkProgressBar;

/**
 * Must be hosted by MainActivity, which is cast in initCommon, and that activity also has to be a
 * BaseActivity for setAllData and setHealthData. Clicks on the share button, the value area and
 * the test button all arrive in this class's onClick.
 */
public class CardFragment extends Fragment implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();
    /**
     * sdf1 gives the day strings used for day-wide queries and the share date, and sdf2 gives the
     * second-precision stamps for the sleep window. Neither sets a locale, so the default locale
     * applies.
     */
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private View view;
    /**
     * True only between onResume and onPause; syncAuto refuses to sync while it is false.
     */
    private boolean bDisplay = false;

    /**
     * Mode numbers serve as the single digits stored in queue and as indexes into every iaCard*
     * array and into saCardData, so they must stay single digits and the arrays must keep this
     * order.
     */
    public static final int MODE_STEP = 0;
    public static final int MODE_SLEEP = 1;
    public static final int MODE_WEIGHT = 2;
    public static final int MODE_SPORT = 3;
    public static final int MODE_HEART = 4;
    public static final int MODE_BLOOD = 5;
    public static final int MODE_HEALTH = 6;

    private int[] iaCardTitle = {R.string.customize_ui_step, R.string.dup_main_chart_sleep, R.string.weight, R.string.premier_slide_menu_moresports, R.string.heart_rate, R.string.blood_pressure_title, R.string.health_index};
    private int[] iaCardIcon = {R.mipmap.ico_in_step, R.mipmap.ico_in_sleep, R.mipmap.ico_in_weight, R.mipmap.ico_in_kcal, R.mipmap.ico_in_haterate, R.mipmap.ico_in_blood, R.mipmap.ico_in_health_pric};
    /**
     * The weight entry is rewritten by setAllData to kg or lb according to the distance unit
     * setting, so the weight grid card follows the user's unit.
     */
    private int[] iaCardUnit = {R.string.step_unit, R.string.empty, R.string.weight_unit_kg, R.string.calorie_unit, R.string.heart_history_unit, R.string.empty, R.string.empty};
    private int[] iaCardBack = {R.mipmap.bg_in_step_content, R.mipmap.bg_in_sleep_content, R.mipmap.bg_in_weghit_content, R.mipmap.bg_in_kcal_content, R.mipmap.bg_in_heart_content, R.mipmap.bg_in_heart_content, R.mipmap.bg_in_health_pric_content};
    private int[] iaCardSub = {R.string.step, R.string.daily_sleep, R.string.weight, R.string.moresport_history_the_day_cal, R.string.share_heart, R.string.share_heart, R.string.empty};
    /**
     * Hex colours that switchData applies to the status bar for the top card's mode.
     */
    private String[] iaCardBg = {"#ee6234", "#1b2870", "#75c09c", "#f0824d", "#ed6b6d", "#ed6b6d", "#3c7bf6"};

    /**
     * Backing list for the grid SimpleAdapter. Once initQueue has run, entry i - 1 mirrors queue
     * digit i, and setAllData, changePosition and the receiver all index it that way.
     */
    private ArrayList<HashMap<String, Object>> alCard = new ArrayList<>();
    /**
     * Defaults to step, sleep, weight, sport. initData replaces it with the stored order and
     * initQueue adds or drops the heart, blood and health digits. Example: stored "0123" with
     * heart supported, blood unsupported and a 12-character version becomes "012346".
     */
    private String queue = "0123";

    /**
     * Rows for the horizontal sport list, each with tvName and tvValue keys, rebuilt by
     * setSportData.
     */
    private ArrayList<HashMap<String, String>> alSport = new ArrayList<>();

    /**
     * Device version decoded from hex by initQueue; its length decides whether the optional cards
     * appear.
     */
    private String version = "";

    /**
     * Registered in initData and unregistered in onDestroy, so it receives band and app events for
     * the fragment's whole life, including while paused.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "smartwristband3.BLESTATECHANGED_BROADCAST":
                    // Only state 2 shows the connected icon; any other value, including a missing
                    // extra, shows the disconnected one.
                    int state = intent.getIntExtra("state", 0);
                    ivState.setImageResource(state == 2 ? R.mipmap.ico_w_connect : R.mipmap.ico_w_unconnect);
                    break;
                case "smartwristband3.RUNNINGDATA_BROADCAST":
                    int stepCount = intent.getIntExtra("stepCount", 0);
                    float distanceCount = intent.getFloatExtra("distanceCount", 0.f);
                    float calorieCount = intent.getFloatExtra("calorieCount", 0.f);
                    // Cache the live step count so putCard shows it later, even when steps are not
                    // on top.
                    saCardData[MODE_STEP] = "" + stepCount;
                    // The step card is on top, so the large views are updated directly. Calorie
                    // and distance are divided by 1000 and shown with one decimal; for example,
                    // calorieCount 84500 shows "84.5".
                    if (queue.substring(0, 1).equals(String.valueOf(MODE_STEP))) {
                        tvValue.setText("" + stepCount);
                        if (stepGoal > 0) {
                            // Progress is a percentage, so 2500 steps against a 5000 goal gives
                            // 50. The goal check avoids a division by zero.
                            wpbStep.setProgress(stepCount * 100.f / stepGoal);
                        }
                        tvValue21.setText(decimalFormat.format(calorieCount / 1000.f));
                        // Unit "0" keeps kilometres; any other value converts the distance with
                        // KM2MILE.
                        if (unit.equals("0")) {
                            tvValue22.setText(decimalFormat.format(distanceCount / 1000.f));
                        } else {
                            tvValue22.setText(decimalFormat.format(distanceCount * CommonAttributes.KM2MILE / 1000.f));
                        }
                    } else {
                        // The step card is in the grid, so its queue index minus one gives its
                        // alCard slot. For queue "1023", step sits at index 1 and therefore in
                        // slot 0.
                        int index = queue.indexOf(String.valueOf(MODE_STEP)) - 1;
                        HashMap<String, Object> map = alCard.get(index);
                        map.put("tvData", String.valueOf(stepCount));
                        simpleAdapter.notifyDataSetChanged();
                    }
                    break;
                case "smartwristband3.ACTION_NOTIFY_HEALTH":
                    // Health data changed: reload every cached value, then redraw the top card for
                    // the current first digit.
                    setAllData();
                    switchData(Integer.parseInt(queue.substring(0, 1)));
                    break;
                case "smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION":
                    // A new device version can change which cards exist, so the queue is rebuilt
                    // before the data is reloaded.
                    initQueue();
                    setAllData();
                    switchData(Integer.parseInt(queue.substring(0, 1)));
                    break;
                case "smartwristband3.SETTINGUPDATE_BROADCAST":
                    // Clear the busy flag first, because syncAuto will not sync while it is set.
                    mainActivity.bSetting = false;
                    syncAuto();
                    break;
                case "smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH":
                    setAllData();
                    switchData(Integer.parseInt(queue.substring(0, 1)));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Grid texts per mode, indexed like the iaCard arrays. These defaults show until setAllData, a
     * setter or a broadcast replaces them.
     */
    private String[] saCardData = {"0", "00:00", "60", "0", "--", "--/--", "- | -"};
    private GridView gvCard;
    private TextView tvTitle, tvSub, tvValue, tvUnit;
    private TextView tvGoalTitle, tvGoalValue;
    private TextView tvTitle11, tvValue11, tvUnit11;
    private TextView tvTitle12, tvValue12, tvUnit12;
    private TextView tvTitle13, tvValue13, tvUnit13;
    private TextView tvTitle21, tvValue21, tvUnit21;
    private TextView tvTitle22, tvValue22, tvUnit22;
    private LinearLayout llData, llValue1, llValue2, rlValue13, llFemale;
    private LinearLayout llValue;
    private TextView tvTest;
    private SimpleAdapter simpleAdapter;
    private ImageView ivState, ivShare, ivFemale;
    private TextView tvFemale;
    /**
     * Visible only while a card is being dragged.
     */
    private TextView tvDragHint;
    private WalkProgressBar wpbStep;
    private ImageView ivLast;
    /**
     * macid is the band address with its colons removed and is used as a suffix of running-data
     * keys. Unit "0" means metric.
     */
    private String macid = "", uid = "", unit = "0";
    private float height = 170.f;
    /**
     * Today's date as yyyy-MM-dd, set in initCommon; it bounds the heart and blood day queries.
     */
    private String mainShowDate = "";
    private int stepGoal = 0;
    /**
     * Shows one decimal place and at least one integer digit, so 12.34 shows "12.3" and 0.5 shows
     * "0.5".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("##0.0");

    private MainActivity mainActivity = null;

    /**
     * Difference between the first and second weight history entries, kept signed for the share
     * screen.
     */
    private float weightCompare = 0.f;

    private SwipeRefreshLayout srlSync;
    private RecyclerView rvSport;

    private SportCardAdapter sportCardAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_card, container, false);
        initView();
        initData();
        initLayout();
        return view;
    }

    /**
     * Binds every view once per inflated layout; these fields stay tied to this layout for all
     * later callbacks.
     */
    private void initView() {
        llData = view.findViewById(R.id.llData);
        gvCard = view.findViewById(R.id.gvCard);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setOnClickListener(this);
        tvSub = view.findViewById(R.id.tvSub);
        tvValue = view.findViewById(R.id.tvValue);
        tvUnit = view.findViewById(R.id.tvUnit);
        tvGoalTitle = view.findViewById(R.id.tvGoalTitle);
        tvGoalValue = view.findViewById(R.id.tvGoalValue);
        tvTitle11 = view.findViewById(R.id.tvTitle11);
        tvValue11 = view.findViewById(R.id.tvValue11);
        ivLast = view.findViewById(R.id.ivLast);
        tvUnit11 = view.findViewById(R.id.tvUnit11);
        tvTitle12 = view.findViewById(R.id.tvTitle12);
        tvValue12 = view.findViewById(R.id.tvValue12);
        tvUnit12 = view.findViewById(R.id.tvUnit12);
        tvTitle13 = view.findViewById(R.id.tvTitle13);
        tvValue13 = view.findViewById(R.id.tvValue13);
        tvUnit13 = view.findViewById(R.id.tvUnit13);
        llValue1 = view.findViewById(R.id.llValue1);
        tvTitle21 = view.findViewById(R.id.tvTitle21);
        tvValue21 = view.findViewById(R.id.tvValue21);
        tvUnit21 = view.findViewById(R.id.tvUnit21);
        tvTitle22 = view.findViewById(R.id.tvTitle22);
        tvValue22 = view.findViewById(R.id.tvValue22);
        tvUnit22 = view.findViewById(R.id.tvUnit22);
        llValue2 = view.findViewById(R.id.llValue2);
        rlValue13 = view.findViewById(R.id.rlValue13);
        tvTest = view.findViewById(R.id.tvTest);
        ivState = view.findViewById(R.id.ivState);
        ivShare = view.findViewById(R.id.ivShare);
        ivShare.setOnClickListener(this);
        tvDragHint = view.findViewById(R.id.tvDragHint);
        wpbStep = view.findViewById(R.id.wpbStep);
        llValue = view.findViewById(R.id.llValue);
        llValue.setOnClickListener(this);
        tvTest.setOnClickListener(this);
        srlSync = view.findViewById(R.id.srlSync);
        rvSport = view.findViewById(R.id.rvSport);
        ivFemale = view.findViewById(R.id.ivFemale);
        tvFemale = view.findViewById(R.id.tvFemale);
        llFemale = view.findViewById(R.id.llFemale);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.llValue:
                int type = Integer.parseInt(queue.substring(0, 1));
                clickMode(type);
                break;
            case R.id.tvTest:
                // Only the heart and blood modes start a measurement; switchData hides tvTest for
                // the other modes.
                int iPri = Integer.parseInt(queue.substring(0, 1));
                switch (iPri) {
                    case MODE_HEART:
                        doSensor(1);
                        break;
                    case MODE_BLOOD:
                        doSensor(2);
                        break;
                }
                break;
            case R.id.ivShare:
                // The share screen receives the texts as they are displayed rather than
                // recomputing them, so it shows exactly what switchData last drew.
                intent = new Intent(getActivity(), AppDataShareActivity.class);
                intent.putExtra("date", sdf1.format(new Date()));
                int iShare = Integer.parseInt(String.valueOf(queue.charAt(0)));
                intent.putExtra("type", iShare);
                switch (iShare) {
                    case MODE_STEP:
                        intent.putExtra("step", tvValue.getText().toString());
                        intent.putExtra("calorie", tvValue21.getText().toString());
                        intent.putExtra("distance", tvValue22.getText().toString());
                        intent.putExtra("unit", tvUnit22.getText().toString());
                        break;
                    case MODE_SLEEP:
                        intent.putExtra("sleep", tvValue.getText().toString());
                        intent.putExtra("deep", tvValue11.getText().toString());
                        intent.putExtra("light", tvValue12.getText().toString());
                        intent.putExtra("wake", tvValue13.getText().toString());
                        break;
                    case MODE_WEIGHT:
                        intent.putExtra("weight", tvValue.getText().toString());
                        intent.putExtra("change", tvValue21.getText().toString());
                        intent.putExtra("state", tvValue22.getText().toString());
                        intent.putExtra("unit", tvUnit.getText().toString());
                        // Passes the signed difference, because the displayed change text is an
                        // absolute value.
                        intent.putExtra("compare", weightCompare);
                        break;
                    case MODE_SPORT:
                        intent.putExtra("calorie", tvValue.getText().toString());
                        break;
                    case MODE_HEART:
                        intent.putExtra("ave", tvValue.getText().toString());
                        intent.putExtra("min", tvValue21.getText().toString());
                        intent.putExtra("max", tvValue22.getText().toString());
                        break;
                    case MODE_BLOOD:
                        // tvValue21 holds the systolic value and tvValue22 the diastolic value;
                        // they are passed as max and min.
                        intent.putExtra("max", tvValue21.getText().toString());
                        intent.putExtra("min", tvValue22.getText().toString());
                        break;
                    case MODE_HEALTH:
                        intent.putExtra("health", tvValue.getText().toString());
                        intent.putExtra("sport", tvValue21.getText().toString());
                        intent.putExtra("sleep", tvValue22.getText().toString());
                        break;
                }
                startActivity(intent);
                break;
        }
    }

    /**
     * bEnter prevents repeated swaps with the top card during one drag. dragPosition is the queue
     * index of the grid slot the drag started from or last swapped into, where grid slot i matches
     * queue index i + 1.
     */
    private boolean bEnter = false;
    private int dragPosition = 0;

    /**
     * Maps a mode to its detail screen. The MainHistoryActivity layout extra is 1 for steps, 2 for
     * sleep, 3 for heart rate and 6 for blood pressure.
     */
    private void clickMode(int iPri) {
        Intent intent;
        switch (iPri) {
            case MODE_STEP:
                intent = new Intent(getActivity(), MainHistoryActivity.class);
                intent.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 1);
                startActivity(intent);
                break;
            case MODE_SLEEP:
                intent = new Intent(getActivity(), MainHistoryActivity.class);
                intent.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 2);
                startActivity(intent);
                break;
            case MODE_WEIGHT:
                intent = new Intent(getActivity(), WeightDetialActivity.class);
                // Started for a result with request code 20, so a weight edited there is reloaded
                // in onActivityResult.
                startActivityForResult(intent, 20);
                break;
            case MODE_SPORT:
                startActivity(new Intent(getActivity(), CalorieActivity.class));
                break;
            case MODE_HEART:
                intent = new Intent(getActivity(), MainHistoryActivity.class);
                intent.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 3);
                startActivity(intent);
                break;
            case MODE_BLOOD:
                intent = new Intent(getActivity(), MainHistoryActivity.class);
                intent.putExtra(MainFragment.MainFragment_MORE_LAYOUT, 6);
                startActivity(intent);
                break;
            case MODE_HEALTH:
                startActivity(new Intent(getActivity(), HealthActivity.class));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 and 2 come from doSensor for heart and blood, and 20 comes from the weight
        // screen. resultCode is ignored, so a cancelled screen also triggers a reload.
        switch (requestCode) {
            case 20:
                setAllData();
                switchData(Integer.parseInt(queue.substring(0, 1)));
                break;
            case 1:
                setAllData();
                // switchData restyles the top card for heart, but setHeartData fills the values
                // only while heart is the first digit of queue. That holds when the measurement
                // was started from the top card.
                switchData(MODE_HEART);
                break;
            case 2:
                setAllData();
                switchData(MODE_BLOOD);
                break;
            case 6:
                setAllData();
                switchData(Integer.parseInt(queue.substring(0, 1)));
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        LogUtil.logI(TAG, "onPause");
        super.onPause();
        // Cleared so that syncAuto, reached from the settings broadcast, does not start a sync
        // while the screen is hidden.
        bDisplay = false;
    }

    @Override
    public void onResume() {
        LogUtil.logI(TAG, "onResume");
        super.onResume();
        // Must be set before syncAuto, which requires it.
        bDisplay = true;
        initCommon();
        initQueue();
        syncAuto();
        // syncAuto skips syncing while mainActivity.bCreate is true. Clearing the flag after the
        // call lets the next resume sync.
        mainActivity.bCreate = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initData; both go through the hosting activity.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Syncs only when more than 600000 ms (ten minutes) have passed since the last sync stored for
     * this user and band. It also requires that no settings write is running, the fragment is
     * visible and the activity is not in its creation pass. The default "0" makes the elapsed time
     * equal to the full epoch time, so a user and band pair with no stored sync always passes the
     * time check.
     */
    private void syncAuto() {
        String sLastTime = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
                String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid), "0");
        long lLast = System.currentTimeMillis() - Long.parseLong(sLastTime);
        LogUtil.logI(TAG, "syncAuto " + lLast + " " + mainActivity.bSetting + " " + bDisplay + " " + mainActivity.bCreate);
        if (lLast > 600000 && !mainActivity.bSetting && bDisplay && !mainActivity.bCreate) {
            syncData();
        }
    }

    /**
     * Type 1 opens the heart measurement and type 2 the blood pressure one. The type doubles as
     * the request code so onActivityResult knows which card to redraw. With no stored band
     * address, or with a stored state other than 2, it only shows an error dialog.
     */
    private void doSensor(int type) {
        // cur_ble_state is stored as text, and 2 is the same state the broadcast shows as
        // connected.
        int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(MainActivity.iBraceletplusHelper,
                "cur_ble_state", String.valueOf(0)));
        String macid = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceAddress();
        if(macid != null && state == 2) {
            Intent intent = new Intent(getActivity(), HeartActivity.class);
            if(type == 2) {
                intent = new Intent(getActivity(), BloodPressureActivity.class);
            }
            intent.putExtra("type", type);
            startActivityForResult(intent, type);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.app_device_error_not_available)).setPositiveButton(R.string.action_ok, null).show();
        }
    }

    /**
     * Order matters here. initCommon sets mainActivity and macid. The adapters must exist before
     * initQueue fills alCard and calls notifyDataSetChanged. initQueue must size alCard before
     * setAllData indexes it.
     */
    private void initData() {
        initCommon();
        rvSport.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        sportCardAdapter = new SportCardAdapter(getActivity(), alSport);
        rvSport.setAdapter(sportCardAdapter);

        // Restores the card order saved when the last drag ended, defaulting to step, sleep,
        // weight, sport.
        queue = IBraceletplusSQLiteHelper.getRunningData(null, "MAIN_CARD_QUEUE", "0123");
        // Binds map keys to item views, where ivIcon holds a drawable resource id. The extra mode
        // key is not bound to a view; the item click handler reads it back.
        simpleAdapter = new SimpleAdapter(getActivity(), alCard,
                R.layout.item_gridview_card,
                new String[]{"tvTitle", "ivIcon", "tvUnit", "tvData"},
                new int[]{R.id.tvTitle, R.id.ivIcon, R.id.tvUnit, R.id.tvData});
        gvCard.setAdapter(simpleAdapter);

        initQueue();

        setAllData();

        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("smartwristband3.BLESTATECHANGED_BROADCAST");
            intentFilter.addAction("smartwristband3.RUNNINGDATA_BROADCAST");
            intentFilter.addAction("smartwristband3.ACTION_NOTIFY_HEALTH");
            intentFilter.addAction("smartwristband3.ACTION_NOTIFY_GET_DEVICEVERSION");
            intentFilter.addAction("smartwristband3.SETTINGUPDATE_BROADCAST");
            intentFilter.addAction("smartwristband3.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
            // Registered on the activity, so broadcasts keep arriving while paused until
            // onDestroy.
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }
        // Sets the initial connection icon from the stored state, using the same state-2 rule as
        // the broadcast.
        int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "cur_ble_state", String.valueOf(0)));
        ivState.setImageResource(state == 2 ? R.mipmap.ico_w_connect : R.mipmap.ico_w_unconnect);
    }

    private void initQueue() {
        // 获取设备支持功能
        version = SysUtils.hexStr2Str(mainActivity.getDeviceVersion());
        // Support flags are queried only when the decoded version has exactly 12 characters;
        // otherwise the heart and blood cards are removed.
        if(version.length() == 12) {
            boolean heartB = GetFunctionList.isSupportFunction(getActivity(), 524288);
            LogUtil.logI(TAG, "IS_SUPPORT_HEART_RATE_FUNCTION " + heartB);
            // matchMode appends the digit when the feature is supported but missing, and strips it
            // when unsupported, so repeated calls leave queue unchanged.
            matchMode(heartB, MODE_HEART);

            boolean bloodB = GetFunctionList.isSupportFunction(getActivity(), 1048576);
            LogUtil.logI(TAG, "IS_SUPPORT_BLOOD_PRESSURE_FUNCTION " + bloodB);
            matchMode(bloodB, MODE_BLOOD);
        } else {
            matchMode(false, MODE_HEART);
            matchMode(false, MODE_BLOOD);
        }
        // The health indices come from the band, so the health card shows while one is known.
        matchMode(version.length() == 12, MODE_HEALTH);

        // Draw the top card first; an empty queue leaves it as it was.
        if(queue.length() > 0) {
            int iFirst = Integer.parseInt(String.valueOf(queue.charAt(0)));
            switchData(iFirst);
        }

        // Rebuild the grid entries from digit 1 onward, keeping alCard exactly one shorter than
        // queue as setAllData and changePosition expect.
        alCard.clear();
        for (int i = 1; i < queue.length(); i++) {
            int iPri = Integer.parseInt(String.valueOf(queue.charAt(i)));
            HashMap<String, Object> map = new HashMap<>();
            putCard(map, iPri);
            alCard.add(map);
        }
        simpleAdapter.notifyDataSetChanged();

        // The default value makes a missing timestamp count as earlier than today.
        String sTime = IBraceletplusSQLiteHelper.getRunningData(null, "temp_running_data_timestamp" + macid, "1970-01-01 00:00:00");
        LogUtil.logI(TAG, "onResume " + sTime);
        try {
            // An unparsable timestamp is only logged, and the step counters are left untouched.
            Date date = mainActivity.sdfHMS.parse(sTime);
            Date dCur = DateUtil.dateAddDay0(mainActivity.dToday, 0);
            long lTime = dCur.getTime();
            // running data is from before today: reset the step counters
            if (date.getTime() < lTime) {
                StepOneDayAllInfo info = new StepOneDayAllInfo(0, 0.f, 0.f, 0, 0.f, 0.f, 0, 0, 0.f, 0.f, 0);
                mainActivity.sendStepAll(info);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * New digits are appended, so a newly supported card lands last in the grid. Example: "01234"
     * with false for type 4 becomes "0123", and "0123" with true for type 5 becomes "01235".
     */
    private void matchMode(boolean bMode, int type) {
        if (bMode && !queue.contains(String.valueOf(type))) {
            queue += String.valueOf(type);
        }
        if (!bMode && queue.contains(String.valueOf(type))) {
            queue = queue.replace(String.valueOf(type), "");
        }
    }

    private void initCommon() {
        // Hard cast, so the fragment must sit in MainActivity.
        mainActivity = (MainActivity) getActivity();

        unit = IBraceletplusSQLiteHelper.getRunningData(null, "DistanceUnit", "0");
        uid = IBraceletplusSQLiteHelper.getRunningData(null, "userid", "");// 查询数据库获取用户id
        BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(null);
        // Reset before reading so a band without a stored address leaves macid empty, which
        // setAllData and setStepData treat as zero steps. Colons are dropped, so AA:BB:CC becomes
        // AABBCC.
        macid = "";
        if (item.getBleDeviceAddress() != null) {
            macid = item.getBleDeviceAddress().replaceAll(":", "");
        }
        // Read as centimetres by setWeightData, which divides it by 100; the default is 170.
        height = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "Height", "170"));
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        mainShowDate = simpleDateFormat1.format(new Date());
        // Step goal, default 5000. A goal of zero stops the progress bar from being updated.
        stepGoal = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(null, "goal_step", String.valueOf(5000)));
    }

    /**
     * Refreshes saCardData for every mode from stored data, whichever card is on top, then pushes
     * the new texts into the grid maps. It relies on alCard already holding one map per grid
     * digit.
     */
    private void setAllData() {
        String steps = IBraceletplusSQLiteHelper.getRunningData(null, "temp_running_data_step" + macid, String.valueOf(0));
        // With no band address, show zero steps instead of a value stored under the bare key.
        if(macid.isEmpty()) {
            steps = "0";
        }
        saCardData[MODE_STEP] = steps;

        // Uses the same 17:59:59-to-17:59:59 sleep window as setSleepData, but anchored on the
        // current date rather than mainShowDate: it ends at 17:59:59 today and starts one calendar
        // day earlier.
        String time = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        ParsePosition pos = new ParsePosition(0);
        String strtoDate = time + " 17:59:59";
        Date strtodate = sdf2.parse(strtoDate, pos);
        String endTime = sdf2.format(strtodate);
        Calendar ca = Calendar.getInstance();
        ca.setTime(strtodate);
        ca.add(Calendar.DATE, -1);
        strtodate = ca.getTime();
        String beginTime = sdf2.format(strtodate);
        HashMap<String, SportHistoryItem> alLocalHistorySportDatas = IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", uid, macid, 12, beginTime, endTime).getAlHistoryItem();
        // Only the number of sleep records is used here, converted by DateUtil.getHM.
        saCardData[MODE_SLEEP] = DateUtil.getHM(alLocalHistorySportDatas.size());

        ArrayList<Bar> myweightDataList = IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(null, 20, uid);
        float weight = Float.valueOf("60");
        // With no weight history, fall back to the profile weight and accept a comma separator, so
        // "72,5" reads as 72.5. That weight is stored as a record so later reads find one. An
        // unparsable value keeps 60.
        if (myweightDataList.size() == 0) {
            String sWeight = IBraceletplusSQLiteHelper.getRunningData(null, "Weight", "60").replace(",", ".");// 查询数据库获取用户体重
            try {
                weight = Float.valueOf(sWeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
            IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(null, weight, 0f,
                    System.currentTimeMillis(), 20, uid);
        } else {
            weight = myweightDataList.get(0).getValue();
        }
        // Unit "0" shows the stored value in kilograms. Other units convert with KG2LB and switch
        // the card's unit label too.
        if (unit.equals("0")) {
            saCardData[MODE_WEIGHT] = "" + decimalFormat.format(weight);
            iaCardUnit[MODE_WEIGHT] = R.string.weight_unit_kg;
        } else {
            saCardData[MODE_WEIGHT] = "" + decimalFormat.format(weight * CommonAttributes.KG2LB);
            iaCardUnit[MODE_WEIGHT] = R.string.weight_unit_lb;
        }

        // The query runs from today's date string to the date string 86400000 ms (one day) later.
        // The empty type array is passed straight through to getSportHistory.
        String beginTime1 = sdf1.format(new Date());
        Date strtodate1 = sdf1.parse(beginTime1, new ParsePosition(0));
        long now = strtodate1.getTime();
        String endTime1 = sdf1.format(new Date(now + 86400000L));
        alLocalHistorySportDatas = IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", uid, macid, new int[0], beginTime1, endTime1).getAlHistoryItem();
        float fTotalCalorie = 0.f;
        for (String key : alLocalHistorySportDatas.keySet()) {
            SportHistoryItem sportHistoryItem = alLocalHistorySportDatas.get(key);
            int calorie = sportHistoryItem.getCalorie();
            fTotalCalorie += calorie;
        }
        // Summed calories are divided by 1000, so a total of 84500 shows "84.5".
        saCardData[MODE_SPORT] = decimalFormat.format(fTotalCalorie / 1000);

        heartMaxMinItem maxminItem = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null, 1, uid, macid, mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        // A zero or negative average shows "--".
        saCardData[MODE_HEART] = maxminItem.average > 0 ? ("" + maxminItem.average) : "--";

        ArrayList<HealthDataHistoryInfoItem> alTemp = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(null, 4, uid, macid, mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        if (alTemp.size() > 0) {
            // The last item of the recent list is used. Both values must be positive, and they are
            // truncated, so 121.6 and 79.2 give "121/79".
            HealthDataHistoryInfoItem infoItem = alTemp.get(alTemp.size() - 1);
            if (infoItem.value > 0 && infoItem.shrinkvalue > 0) {
                saCardData[MODE_BLOOD] = (int) infoItem.value + "/" + (int) infoItem.shrinkvalue;
            } else {
                saCardData[MODE_BLOOD] = "--/--";
            }
        } else {
            saCardData[MODE_BLOOD] = "--/--";
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        int exercise = (int) baseActivity.getLastHealth(0, uid, macid, 102, false);
        int sleep = (int) baseActivity.getLastHealth(0, uid, macid, 102, true);
        // The health text is replaced only when one figure is positive; otherwise the previous
        // text, initially "- | -", stays.
        if(exercise > 0 || sleep > 0) {
            saCardData[MODE_HEALTH] = exercise + " | " + sleep;
        }

        // Push the refreshed texts into the grid maps in queue order.
        for (int i = 1; i < queue.length(); i++) {
            int iPri = Integer.parseInt(String.valueOf(queue.charAt(i)));
            HashMap<String, Object> map = alCard.get(i - 1);
            putCard(map, iPri);
        }
        simpleAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the top card for steps. macid is reloaded from mainActivity here, so later queries in
     * this fragment use that value until initCommon runs again.
     */
    private void setStepData() {
        tvSub.setText(R.string.step);
        tvTitle21.setText(R.string.moresport_history_the_day_cal);
        tvUnit21.setText(R.string.calorie_unit);
        tvTitle22.setText(R.string.distance);
        tvUnit22.setText(R.string.distance_unit_km);

        macid = mainActivity.getMacid();
        String sStep = IBraceletplusSQLiteHelper.getRunningData(null, "temp_running_data_step" + macid, String.valueOf(0));
        String sDistance = IBraceletplusSQLiteHelper.getRunningData(null, "temp_running_data_distance" + macid, String.valueOf(0));
        String sCalorie = IBraceletplusSQLiteHelper.getRunningData(null, "temp_running_data_calorie" + macid, String.valueOf(0));
        // Stored values are parsed as numbers. With no band address, all three show zero.
        int step = Integer.valueOf(sStep);
        float distance = Float.parseFloat(sDistance);
        float calorie = Float.parseFloat(sCalorie);
        if(macid.isEmpty()) {
            step = 0;
            distance = 0.f;
            calorie = 0.f;
        }

        tvValue.setText("" + step);
        tvGoalValue.setText("" + stepGoal);
        if (stepGoal > 0) {
            wpbStep.setProgress(step * 100.f / stepGoal);
        }
        tvValue21.setText(decimalFormat.format(calorie));
        tvValue22.setText(decimalFormat.format(distance));
        // Non-metric units convert the distance to miles and switch the unit label; otherwise the
        // km label set above stays.
        if (!unit.equals("0")) {
            tvValue22.setText(decimalFormat.format(distance * CommonAttributes.KM2MILE));
            tvUnit22.setText(R.string.distance_unit_mile);
        }
        saCardData[MODE_STEP] = tvValue.getText().toString();
    }

    /**
     * Classifies each record in the window by its step field: 2 or more counts as awake, 1 as
     * light and anything lower as deep, matching the order of the three titles. The total is the
     * count of all records, and each figure is converted by DateUtil.getHM.
     */
    private void setSleepData() {
        tvSub.setText(R.string.daily_sleep);
        tvTitle11.setText(R.string.sleep_deep);
        tvTitle12.setText(R.string.sleep_light);
        tvTitle13.setText(R.string.sleep_awake);

        // sleep day runs from 17:59:59 of the previous day to 17:59:59 of the shown day
        String time = mainShowDate;
        ParsePosition pos = new ParsePosition(0);
        String strtoDate = time + " 17:59:59";
        Date strtodate = sdf2.parse(strtoDate, pos);
        String endTime = sdf2.format(strtodate);
        Calendar ca = Calendar.getInstance();
        ca.setTime(strtodate);
        ca.add(Calendar.DATE, -1);
        strtodate = ca.getTime();
        String beginTime = sdf2.format(strtodate);
        HashMap<String, SportHistoryItem> alLocalHistorySportDatas = IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", uid, macid, 12, beginTime, endTime).getAlHistoryItem();

        int[] type = {0, 0, 0};
        for (String key : alLocalHistorySportDatas.keySet()) {
            SportHistoryItem sportHistoryItem = alLocalHistorySportDatas.get(key);
            int state = sportHistoryItem.getStep();
            if (state >= 2) {
                type[2]++;
            } else if (state >= 1) {
                type[1]++;
            } else {
                type[0]++;
            }
        }
        tvValue.setText(DateUtil.getHM(alLocalHistorySportDatas.size()));
        tvValue11.setText(DateUtil.getHM(type[0]));
        tvValue12.setText(DateUtil.getHM(type[1]));
        tvValue13.setText(DateUtil.getHM(type[2]));
    }

    /**
     * Does nothing unless weight is the top card, because it writes the shared top views. The
     * first history entry is shown and compared with the second. With one entry the change is
     * zero, and with none 60 is assumed.
     */
    private void setWeightData() {
        if (!queue.substring(0, 1).equals(String.valueOf(MODE_WEIGHT))) {
            return;
        }

        tvTitle21.setText(R.string.weight_compare_last);
        tvTitle22.setText(R.string.weight_state);
        ArrayList<Bar> alWeight = IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(null, 20, uid);
        float lastWeight = Float.parseFloat("60");
        if (alWeight.size() > 0) {
            lastWeight = alWeight.get(0).getValue();
        }
        float secWeight = alWeight.size() > 1 ? alWeight.get(1).getValue() : lastWeight;
        weightCompare = lastWeight - secWeight;
        // For example, 61.2 against 60.0 gives +1.2, an up arrow and "1.2". A zero or negative
        // change shows the down arrow.
        ivLast.setImageResource(weightCompare > 0 ? R.mipmap.ico_in_add_arr : R.mipmap.ico_in_sub_arr);
        if (unit.equals("0")) {
            tvValue.setText(decimalFormat.format(lastWeight));
            tvUnit.setText(R.string.weight_unit_kg);
            tvValue21.setText(decimalFormat.format(Math.abs(weightCompare)));
            tvUnit21.setText(R.string.weight_unit_kg);
        } else {
            tvValue.setText(decimalFormat.format(lastWeight * CommonAttributes.KG2LB));
            tvUnit.setText(R.string.weight_unit_lb);

            tvValue21.setText(decimalFormat.format(Math.abs(weightCompare * CommonAttributes.KG2LB)));
            tvUnit21.setText(R.string.weight_unit_lb);
        }

        // body mass index
        double m = lastWeight / (height / 100 * (height / 100));
        // Level 1 covers values up to 18.4, level 2 up to 23.9, level 3 up to 27.9, and level 4
        // anything higher. For example, 60 at a height of 170 gives 60 / 2.89 ≈ 20.8, which is
        // level 2.
        if (m <= 18.4) {
            tvValue22.setText(R.string.weight_lv1);
        } else if (m <= 23.9) {
            tvValue22.setText(R.string.weight_lv2);
        } else if (m <= 27.9) {
            tvValue22.setText(R.string.weight_lv3);
        } else {
            tvValue22.setText(R.string.weight_lv4);
        }

        saCardData[MODE_WEIGHT] = tvValue.getText().toString();
    }

    /**
     * Sums today's calories per sport type. Every default type in SportAttr.alDef starts at zero,
     * so it shows even without records, and other types are added as they are found. Types are
     * then sorted by total, largest first. Each row shows its total divided by 1000, and the
     * headline shows the grand total the same way. Each type must be a valid index into
     * SportAttr.iaMainText.
     */
    private void setSportData() {
        ParsePosition pos = new ParsePosition(0);
        String strtodate1 = sdf1.format(new Date());
        Date strtodate = sdf1.parse(strtodate1, pos);
        long now = strtodate.getTime();
        String endTime = sdf1.format(new Date(now + 86400000L));
        HashMap<String, SportHistoryItem> alLocalHistorySportDatas = IBraceletplusSQLiteHelper.getSportHistory(null, "sport_history", uid, macid, new int[0], strtodate1, endTime).getAlHistoryItem();
        HashMap<Integer, Float> hm = new HashMap<>();
        for (int i = 0; i < SportAttr.alDef.size(); i++) {
            hm.put(SportAttr.alDef.get(i), 0.f);
        }
        float fTotalCalorie = 0.f;
        for (String key : alLocalHistorySportDatas.keySet()) {
            SportHistoryItem sportHistoryItem = alLocalHistorySportDatas.get(key);
            int iPri = sportHistoryItem.getType();
            float calorie = alLocalHistorySportDatas.get(key).getCalorie();
            LogUtil.logI(TAG, iPri + " " + calorie);
            fTotalCalorie += calorie;
            if (hm.containsKey(iPri)) {
                hm.put(iPri, hm.get(iPri) + calorie);
            } else {
                hm.put(iPri, calorie);
            }
        }
        ArrayList<Integer> alSort = new ArrayList<Integer>(hm.keySet());
        Collections.sort(alSort, new Comparator<Integer>() {
            public int compare(Integer obj1, Integer obj2) {
                // Descending order: obj2's total minus obj1's.
                return (int) (hm.get(obj2) - hm.get(obj1));
            }
        });

        alSport.clear();
        for(int i = 0; i < alSort.size(); i++) {
            int iPri = alSort.get(i);
            HashMap<String, String> alCal = new HashMap<>();
            alCal.put("tvName", getString(SportAttr.iaMainText[iPri]));
            alCal.put("tvValue", decimalFormat.format(hm.get(iPri) / 1000.f));
            alSport.add(alCal);
        }
        sportCardAdapter.notifyDataSetChanged();
        tvValue.setText(decimalFormat.format(fTotalCalorie / 1000.f));
    }

    /**
     * Runs only with heart on top. The average, minimum and maximum each show "--" unless
     * positive, and the average is cached for the grid.
     */
    private void setHeartData() {
        if (!queue.substring(0, 1).equals(String.valueOf(MODE_HEART))) {
            return;
        }

        tvTitle21.setText(R.string.heart_Alarm_text_min);
        tvTitle22.setText(R.string.heart_Alarm_text);
        tvUnit21.setText(R.string.heart_history_unit);
        tvUnit22.setText(R.string.heart_history_unit);

        heartMaxMinItem maxminItem = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null, 1, uid, macid, mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        String sTvHr = maxminItem.average > 0 ? ("" + maxminItem.average) : "--";
        tvValue.setText(sTvHr);
        tvValue21.setText(maxminItem.min > 0 ? ("" + maxminItem.min) : "--");
        tvValue22.setText(maxminItem.max > 0 ? ("" + maxminItem.max) : "--");

        saCardData[MODE_HEART] = tvValue.getText().toString();
    }

    /**
     * Runs only with blood on top. Systolic and diastolic come from the last item of today's
     * recent type-4 list, each "--" unless positive. The cached grid text joins them, giving for
     * example "121/79" or "--/--".
     */
    private void setBloodData() {
        if (!queue.substring(0, 1).equals(String.valueOf(MODE_BLOOD))) {
            return;
        }

        tvTitle21.setText(R.string.blood_systolic);
        tvTitle22.setText(R.string.blood_diastolic);

        heartMaxMinItem maxminItem = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosByDay(null, 1, uid, macid, mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        String sTvHr = maxminItem.average > 0 ? ("" + maxminItem.average) : "--";
        tvValue.setText(sTvHr);

        ArrayList<HealthDataHistoryInfoItem> alTemp = IBraceletplusSQLiteHelper.getHealthDataHistoryInfosRecent(null, 4, uid, macid, mainShowDate + " 00:00:00", mainShowDate + " 23:59:59");
        if (alTemp.size() > 0) {
            HealthDataHistoryInfoItem infoItem = alTemp.get(alTemp.size() - 1);
            tvValue21.setText(infoItem.value > 0 ? ("" + (int) infoItem.value) : "--");
            tvValue22.setText(infoItem.shrinkvalue > 0 ? ("" + (int) infoItem.shrinkvalue) : "--");
        } else {
            tvValue21.setText("--");
            tvValue22.setText("--");
        }

        saCardData[MODE_BLOOD] = tvValue21.getText().toString() + "/" + tvValue22.getText().toString();
    }

    /**
     * Runs only with health on top. The default hint and the "-" values remain unless the stored
     * exercise or sleep figure is positive.
     */
    private void setHealthData() {
        if (!queue.substring(0, 1).equals(String.valueOf(MODE_HEALTH))) {
            return;
        }

        tvTitle21.setText(R.string.health_sport);
        tvTitle22.setText(R.string.health_sleep);

        tvValue.setText(R.string.health_hint_defult);
        tvValue21.setText("-");
        tvValue22.setText("-");

        BaseActivity baseActivity = (BaseActivity) getActivity();
        int exercise = (int) baseActivity.getLastHealth(0, uid, macid, 102, false);
        int sleep = (int) baseActivity.getLastHealth(0, uid, macid, 102, true);
        if(exercise > 0 || sleep > 0) {
            tvValue21.setText(String.valueOf(exercise));
            tvValue22.setText(String.valueOf(sleep));

            int deep = (int)baseActivity.getLastHealth(0, uid, macid, 105, false);
            int heart = (int)baseActivity.getLastHealth(0, uid, macid, 103, false);
            // Integer scaling before the value goes to getHealthHint, so 90 becomes 90 * 100 / 120
            // = 75.
            heart = heart * 100 / 120;
            String sHint = baseActivity.getHealthHint(sleep, deep, heart, exercise);
            tvValue.setText(sHint);
        }

        // Cached grid text such as "80 | 70", or "- | -" when nothing was found.
        saCardData[MODE_HEALTH] = tvValue21.getText().toString() + " | " + tvValue22.getText().toString();
    }

    /**
     * Restyles and refills the top card for a mode. Every optional view is first reset to its
     * default visibility, and then the mode's case hides what it does not use, so no views are
     * left over from the previous mode. iPri must be 0 to 6 because it indexes the card arrays.
     */
    private void switchData(int iPri) {
        llData.setBackground(getResources().getDrawable(iaCardBack[iPri]));
        StatusBarUtil.setColor(getActivity(), Color.parseColor(iaCardBg[iPri]));
        tvTitle.setText(getString(iaCardTitle[iPri]));
        tvUnit.setText(getString(iaCardUnit[iPri]));
        tvSub.setText(getString(iaCardSub[iPri]));
        tvUnit.setVisibility(View.VISIBLE);
        wpbStep.setVisibility(View.GONE);
        tvTest.setVisibility(View.VISIBLE);
        tvGoalTitle.setVisibility(View.VISIBLE);
        tvGoalValue.setVisibility(View.VISIBLE);
        llValue1.setVisibility(View.VISIBLE);
        tvUnit11.setVisibility(View.VISIBLE);
        tvUnit12.setVisibility(View.VISIBLE);
        rlValue13.setVisibility(View.VISIBLE);
        tvUnit13.setVisibility(View.VISIBLE);
        tvUnit21.setVisibility(View.VISIBLE);
        tvUnit22.setVisibility(View.VISIBLE);
        llValue2.setVisibility(View.VISIBLE);
        ivLast.setVisibility(View.VISIBLE);
        // for sport
        ((LinearLayout)rvSport.getParent()).setVisibility(View.GONE);
        // for health
        tvValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 44f);
        switch (iPri) {
            case MODE_STEP:
                tvTest.setVisibility(View.GONE);
                llValue1.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);
                wpbStep.setVisibility(View.VISIBLE);
                setStepData();
                break;
            case MODE_SLEEP:
                tvUnit.setVisibility(View.GONE);
                tvTest.setVisibility(View.GONE);
                tvGoalTitle.setVisibility(View.INVISIBLE);
                tvGoalValue.setVisibility(View.INVISIBLE);
                llValue2.setVisibility(View.GONE);
                tvUnit11.setVisibility(View.GONE);
                tvUnit12.setVisibility(View.GONE);
                tvUnit13.setVisibility(View.GONE);
                setSleepData();
                break;
            case MODE_WEIGHT:
                tvTest.setVisibility(View.GONE);
                tvGoalTitle.setVisibility(View.INVISIBLE);
                tvGoalValue.setVisibility(View.INVISIBLE);
                llValue1.setVisibility(View.GONE);
                tvUnit22.setVisibility(View.GONE);
                setWeightData();
                break;
            case MODE_SPORT:
                tvTest.setVisibility(View.GONE);
                tvGoalTitle.setVisibility(View.GONE);
                tvGoalValue.setVisibility(View.GONE);
                rlValue13.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);
                llValue1.setVisibility(View.GONE);
                llValue2.setVisibility(View.GONE);
                ((LinearLayout)rvSport.getParent()).setVisibility(View.VISIBLE);
                setSportData();
                break;
            case MODE_HEART:
                tvGoalTitle.setVisibility(View.GONE);
                tvGoalValue.setVisibility(View.GONE);
                llValue1.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);
                setHeartData();
                break;
            case MODE_BLOOD:
                tvGoalTitle.setVisibility(View.GONE);
                tvGoalValue.setVisibility(View.GONE);
                llValue1.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);
                tvUnit21.setVisibility(View.GONE);
                tvUnit22.setVisibility(View.GONE);
                setBloodData();
                break;
            case MODE_HEALTH:
                tvTest.setVisibility(View.GONE);
                tvGoalTitle.setVisibility(View.GONE);
                tvGoalValue.setVisibility(View.GONE);
                llValue1.setVisibility(View.GONE);
                ivLast.setVisibility(View.GONE);
                tvUnit21.setVisibility(View.GONE);
                tvUnit22.setVisibility(View.GONE);
                // Health shows a text hint, so it uses a smaller size; the reset above restores 44
                // dip on the next switch.
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32f);
                setHealthData();
                break;
            default:
                break;
        }
    }

    /**
     * Attaches the refresh, tap, long-press and drag listeners, then sets up the female reminder
     * entry and checks notification access. It runs once per view creation, not on resume.
     */
    private void initLayout() {
        srlSync.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner always stops after 3000 ms, whatever the sync outcome.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        srlSync.setRefreshing(false);
                    }
                }, 3000);
                // Only state 2 with no settings write in progress may sync; the other cases only
                // show a toast.
                if(mainActivity.getState() != 2) {
                    Toast.makeText(getActivity(), getString(R.string.app_device_disconnected), Toast.LENGTH_LONG).show();
                } else if(mainActivity.bSetting) {
                    Toast.makeText(getActivity(), getString(R.string.state_connecting), Toast.LENGTH_LONG).show();
                } else {
                    syncData();
                }
            }
        });
        gvCard.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Drag listeners are attached once the grid has a child for every entry, so the
                // child at index i swaps into queue index i + 1.
                if(gvCard.getChildCount() == alCard.size()) {
                    for(int i = 0; i < gvCard.getChildCount(); i++) {
                        final int index = i;
                        gvCard.getChildAt(i).setOnDragListener(new View.OnDragListener() {
                            @Override
                            public boolean onDrag(View v, DragEvent event) {
                                switch (event.getAction()) {
                                    case DragEvent.ACTION_DRAG_ENTERED:
                                        // Entering another card swaps the dragged card into that
                                        // slot and updates dragPosition, so the next swap starts
                                        // from there. Dragging from grid slot 0 over slot 2 calls
                                        // changePosition(1, 3).
                                        changePosition(dragPosition, index + 1);
                                        dragPosition = index + 1;
                                        break;
                                    default:
                                        break;
                                }
                                return true;
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });
        gvCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The mode stored by putCard, not the position, picks the screen, because drags
                // reorder the entries.
                HashMap<String, Object> map = alCard.get(position);
                int iPri = (int) map.get("mode");
                clickMode(iPri);
            }

        });
        gvCard.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // The clip data is empty because the drag only carries the gesture; the order
                // itself lives in queue.
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDrag(data, shadowBuilder, null, 0);
                // The original cell is hidden and the grid dimmed during the drag; the drag-ended
                // case in llData's listener restores both.
                view.setVisibility(View.INVISIBLE);
                tvDragHint.setVisibility(View.VISIBLE);
                gvCard.setAlpha(0.5f);
                // Grid position p corresponds to queue index p + 1.
                dragPosition = position + 1;
                return true;
            }
        });
        llData.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        // Swap with the top card only on the first entry of this drag; bEnter
                        // resets when the drag ends. The swapped card's slot is hidden again
                        // because changePosition just made slot a - 1 visible.
                        if(!bEnter) {
                            changePosition(dragPosition, 0);
                            gvCard.getChildAt(dragPosition - 1).setVisibility(View.INVISIBLE);
                        }
                        bEnter = true;
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Restores the slot, the hint and the grid alpha, then saves the current
                        // order, which initData loads next time.
                        gvCard.getChildAt(dragPosition - 1).setVisibility(View.VISIBLE);
                        tvDragHint.setVisibility(View.GONE);
                        gvCard.setAlpha(1.f);
                        bEnter = false;
                        IBraceletplusSQLiteHelper.addRunningData(null, "MAIN_CARD_QUEUE", queue);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        initFemaleReminder();

        checkNLService();
    }

    /**
     * If this app already has notification-listener access, its listener component is switched off
     * and on again; otherwise the user is asked to grant access.
     */
    private void checkNLService() {
        if(isEnabledNotificationListener()) {
            toggleNotificationListenerService();
        } else {
            dialogShowMain(R.string.action_opennotification);
        }
    }

    /**
     * DONT_KILL_APP keeps the app process running while the component state changes.
     */
    private void toggleNotificationListenerService() {
        PackageManager pm = getActivity().getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(getActivity(), NLService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(getActivity(), NLService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
    /**
     * The secure setting is a colon-separated list of flattened component names such as
     * "pkg/.Service:other/.Listener". A match on the package alone counts, not the specific
     * NLService class, and entries that cannot be parsed are skipped.
     */
    private boolean isEnabledNotificationListener() {
        String pkgName = getActivity().getPackageName();
        final String flat = Settings.Secure.getString(getActivity().getContentResolver(),
                "enabled_notification_listeners");
        String names[] = null;
        if (flat != null && flat.length() > 0) {
            names = flat.split(":");
        }
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Shows a bottom-anchored dialog with the given message. The first button only dismisses it,
     * and the second opens the system notification-listener settings. The remember row of the
     * shared layout is hidden.
     */
    private void dialogShowMain(int resId) {
        View view = null;

        view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_layout, null);
        TextView tv1 = view.findViewById(R.id.tv_backtobackground);
        TextView tv0 = view.findViewById(R.id.tv_exit);
        TextView contenttext=view.findViewById(R.id.content_text);

        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_FS);
        dialog.setTitle("");
        dialog.setContentView(view);
        // 设置窗口的显示模式
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        tv1.setText(getResources().getString(R.string.action_cancel));
        tv0.setText(getResources().getString(R.string.setting_alarm));

        tv1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        tv0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            }
        });
        view.findViewById(R.id.ll_remember).setVisibility(View.GONE);
        contenttext.setText(getResources().getText(resId));
        dialog.show();
    }

    /**
     * The entry stays hidden unless the band reports the physiological-period function and the
     * user has enabled the reminder. The click listener is set whenever the function is supported,
     * even if the entry stays hidden.
     */
    private void initFemaleReminder() {
        llFemale.setVisibility(View.GONE);

        boolean b = GetFunctionList.isSupportFunction_Third(getActivity(), 32768);
        LogUtil.logI(TAG, "IS_SUPPORT_PHYSIOLOGICAL_PERIOD " + b);
        if(!b) {
            return;
        }

        // Stored as text, and only "true" in any letter case enables it.
        if(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_female_remider", "false"))) {
            llFemale.setVisibility(View.VISIBLE);
        }

        // Defaults to state 1 when nothing is stored. Values outside 1 to 4 keep the layout's own
        // icon.
        int female_reminder_State = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "female_reminder_State", String.valueOf(1)));
        switch (female_reminder_State) {
            case 1:
                ivFemale.setImageResource(R.drawable.menstruation_white);
                break;
            case 2:
                ivFemale.setImageResource(R.drawable.pregnant_white);
                break;
            case 3:
                ivFemale.setImageResource(R.drawable.pregnancy_white);
                break;
            case 4:
                ivFemale.setImageResource(R.drawable.mummy_white);
                break;
        }
        llFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FemaleReminderCalendarActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Acts only with state 2. It brings SyncDataActivity to the front, calls the activity's
     * addMethod and removeMethod, then stores the current time under the user-and-band key that
     * syncAuto reads, restarting the ten-minute interval.
     */
    private void syncData() {
        LogUtil.logI(TAG, "syncData " + mainActivity.getState());
        if(mainActivity.getState() == 2) {
            Intent intent = new Intent(getActivity(), SyncDataActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);

            mainActivity.addMethod();
            mainActivity.removeMethod();
            String sLast = String.valueOf(System.currentTimeMillis());
            IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_auto_sync_time", uid, macid), sLast);
        }
    }

    /**
     * Fills one grid map with the mode's title, icon, unit and cached text, and records the mode
     * for item clicks. Reused maps are overwritten key by key.
     */
    private void putCard(HashMap<String, Object> map, int iPri) {
        map.put("tvTitle", getString(iaCardTitle[iPri]));
        map.put("ivIcon", iaCardIcon[iPri]);
        map.put("tvUnit", getString(iaCardUnit[iPri]));
        map.put("tvData", saCardData[iPri]);
        map.put("mode", iPri);
    }

    /**
     * Swaps the cards at queue indexes a and b. a is a grid position plus one, and b is 0 for the
     * top card or a grid position plus one. Slot a - 1 receives b's card and is shown, and the
     * queue string is rebuilt by ConvertUtil.exchange. Then slot b - 1 receives a's card and is
     * hidden as the drag's new home, or, when b is 0, a's mode becomes the top card. With queue
     * "0123", changePosition(2, 0) puts the step card in grid slot 1 and makes weight the top
     * card.
     */
    private void changePosition(int a, int b) {
        // change card
        int iRes = Integer.parseInt(String.valueOf(queue.charAt(b)));
        HashMap<String, Object> mapB = alCard.get(a - 1);
        putCard(mapB, iRes);
        gvCard.getChildAt(a - 1).setVisibility(View.VISIBLE);
        // change top title
        int iEnter = Integer.parseInt(String.valueOf(queue.charAt(a)));
        // change queue
        queue = ConvertUtil.exchange(queue, a, b);
        // iEnter was read before the queue was rebuilt, so it still holds a's original mode.
        if (b > 0) {
            HashMap<String, Object> mapA = alCard.get(b - 1);
            putCard(mapA, iEnter);
            gvCard.getChildAt(b - 1).setVisibility(View.INVISIBLE);
        } else {
            switchData(iEnter);
        }

        // A single notify covers both changed maps.
        simpleAdapter.notifyDataSetChanged();
    }
}
