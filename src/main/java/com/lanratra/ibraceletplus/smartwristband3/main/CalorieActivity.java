/*
 * Shows today's activity as one list row per sport type, ordered by calorie total. initData reads
 * the user id and device address, sets up the adapter and click handler, then calls initSport.
 * initSport loads today's history on a worker thread, adds each record's calories into
 * quarter-hour slots per type, and posts the finished rows to the UI thread. Tapping a row opens
 * MainHistoryActivity with that row's type. The three HashMap fields carry each type's slot array,
 * peak slot and total between these steps, and mLoadComplete stops a second load from starting
 * before the first one's post has run.
 */
package com.lanratra.ibraceletplus.smartwristband3.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanratra.ibraceletplus.smartwristband3.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.adapter.ListSportViewAdapter;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportAttr;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.smartwristband3.bean.SportInfo;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

//消耗
public class CalorieActivity extends BaseActivity {

    /**
     * Used as Intent extra keys when a tapped row opens MainHistoryActivity.
     */
    public static String MainFragment_MORE_LAYOUT = "mainfragment_more_layout";
    public static String MainFragment_SPORT_TYPE = "MainFragment_SPORT_TYPE";

    private ListView lvCalorie;

    private String uid = "";
    private String macid = "";
    /**
     * True when no load is running. initSport returns at once while it is false, and only the
     * posted UI-thread runnable sets it back.
     */
    private boolean mLoadComplete = true;
    private Handler mhandle;

    /**
     * Per sport type, 96 slots (24 hours times 4 quarters) of summed calories for today. hmMax
     * holds the largest single slot for the same type and hmTotal the sum of all its records.
     */
    private HashMap<Integer, float[]> hmProgress = new HashMap<>();
    private HashMap<Integer, Float> hmMax = new HashMap<>();
    private HashMap<Integer, Float> hmTotal = new HashMap<>();

    private ArrayList<SportInfo> SportInfoList;
    private ListSportViewAdapter sportViewAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calorie);
        initView();
        initData();
    }

    private void initView()
    {
        lvCalorie = (ListView) findViewById(R.id.lvCalorie);
    }
    /**
     * description: 初始化需要的数据
     */
    private void initData()
    {
        uid=IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"userid", "");
        BleDeviceItem mBleDeviceItem=IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (mBleDeviceItem.getBleDeviceAddress() != null) {
            // Colons are removed before the address is passed to the history query, so 12:34:56
            // would become 123456.
            macid = mBleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
        }
        SportInfoList = new ArrayList<>();
        sportViewAdapter = new ListSportViewAdapter(this.getActivity(), SportInfoList);
        lvCalorie.setAdapter(sportViewAdapter);
        lvCalorie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // Reads the type from the tapped row and sends it as an extra, together with the
                // fixed value 5 under the layout key.
                int sport_type = SportInfoList.get(position).getType();
                Intent intent = new Intent(CalorieActivity.this, MainHistoryActivity.class);
                intent.putExtra(MainFragment_MORE_LAYOUT, 5);
                intent.putExtra(MainFragment_SPORT_TYPE, sport_type);
                startActivity(intent);
            }
        });
        initSport();
    }

    private void initSport() {
        if (!mLoadComplete) {
            return;
        }
        mLoadComplete = false;
        // The worker builds the rows apart. The post below clears the list, refills it and tells
        // the adapter, all on the UI thread.
        if (mhandle == null)
            mhandle = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<SportInfo> rows = new ArrayList<>();
                final float[] iaProgressRunning = new float[24 * 4];
                for (int i = 0; i < iaProgressRunning.length; i++) {
                    iaProgressRunning[i] = 0;
                }
                final float[] iaProgressWalking = new float[24 * 4];
                for (int i = 0; i < iaProgressWalking.length; i++) {
                    iaProgressWalking[i] = 0;
                }
                final float[] iaProgressHiking = new float[24 * 4];
                for (int i = 0; i < iaProgressHiking.length; i++) {
                    iaProgressHiking[i] = 0;
                }
                final float[] iaProgressClimbing = new float[24 * 4];
                for (int i = 0; i < iaProgressClimbing.length; i++) {
                    iaProgressClimbing[i] = 0;
                }
                final float[] iaProgressBiking = new float[24 * 4];
                for (int i = 0; i < iaProgressBiking.length; i++) {
                    iaProgressBiking[i] = 0;
                }
                // The query window runs from today to tomorrow. Today is formatted and then parsed
                // back to get midnight, and one day of milliseconds is added before formatting
                // again.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String date_show = formatter.format(new Date());
                Date currentTime = formatter.parse(date_show, new ParsePosition(0));
                Date time_tomorrow = new Date(currentTime.getTime() + 24 * 60 * 60 * 1000);
                String time_oneday_l = formatter.format(time_tomorrow);
                // The query gets null as its first argument and an empty type array. Each entry's
                // key is a timestamp string, and its value is the record for that moment.
                for (Map.Entry<String,SportHistoryItem> entry:IBraceletplusSQLiteHelper.getSportHistory(null,"sport_history",
                        uid,macid,new int[]{},date_show,time_oneday_l).getAlHistoryItem().entrySet())
                {
                    String timenow=entry.getKey();
                    int sport_type=entry.getValue().getType();
                    entry.getValue().getStep();
                    float calorie=entry.getValue().getCalorie();
                    String[] dateStrings = timenow.split(" ");
                    // The key must contain a space followed by HH:mm. For a time part of 09:37
                    // this gives time_h 9 and time_m 37.
                    int time_h = Integer.valueOf(dateStrings[1].substring(0, 2));
                    int time_m = Integer.valueOf(dateStrings[1].substring(3, 5));
                    int index_m = 0;
                    // Minutes 0-14, 15-29, 30-44 and 45-59 map to quarters 0 to 3. For example, 37
                    // gives 2, so the record lands in slot 9*4+2 = 38.
                    if (time_m > 44) {
                        index_m = 3;
                    } else if (time_m > 29) {
                        index_m = 2;
                    } else if (time_m > 14) {
                        index_m = 1;
                    } else {
                        index_m = 0;
                    }
                    // For a type seen before, the calories are added into its existing slot. The
                    // peak is raised if that slot now exceeds it, and the total grows by the same
                    // amount.
                    if (hmProgress.containsKey(sport_type))
                    {
                        float[] iaProgressAllType = hmProgress.get(sport_type);
                        iaProgressAllType[time_h * 4 + index_m] =
                                iaProgressAllType[time_h * 4 + index_m] + calorie;
                        if (iaProgressAllType[time_h * 4 + index_m] > hmMax.get(sport_type))
                            hmMax.put(sport_type,iaProgressAllType[time_h * 4 + index_m]);
                        hmTotal.put(sport_type,hmTotal.get(sport_type) + calorie);
                    } else {
                        // On the first record of a type, a fresh zeroed 96-slot array holds it,
                        // and both the peak and the total start at this one calorie value.
                        float[] iaProgressRunningTemp = new float[24 * 4];
                        iaProgressRunningTemp[time_h * 4 + index_m] = calorie;
                        hmProgress.put(sport_type, iaProgressRunningTemp);
                        hmMax.put(sport_type, iaProgressRunningTemp[time_h * 4 + index_m]);
                        hmTotal.put(sport_type, calorie);
                    }
                }
                //按照hmTotal的值（卡路里总和）降序排序
                ArrayList<Integer> list_hmtotal = new ArrayList<>(hmTotal.keySet());
                // Collections.sort is stable, so types with equal totals keep the iteration order
                // of the HashMap key set.
                Collections.sort(list_hmtotal, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return Float.compare(hmTotal.get(o2), hmTotal.get(o1));
                    }
                });//使用回调函数进行排序
                for (int sport_type : list_hmtotal)
                {
                    // Each SportAttr lookup indexes an array by sport type, so a type outside
                    // those arrays throws here. Only the total is divided by 1000; the progress
                    // array and the peak keep their raw values.
                    SportInfo aTypeSportInfo = new SportInfo(
                            sport_type,
                            3,
                            SportAttr.iaMainIcon[sport_type],
                            hmTotal.get(sport_type) / 1000,
                            hmProgress.get(sport_type),
                            getString(SportAttr.iaMainText[sport_type]),
                            SportAttr.getMainColor(sport_type),
                            getString(R.string.calorie_unit),
                            hmMax.get(sport_type)
                    );
                    rows.add(aTypeSportInfo);
                }
                // The list only changes in this post, on the UI thread. mLoadComplete is reset on
                // the same thread, which allows the next load.
                mhandle.post(new Runnable() {
                    @Override
                    public void run() {
                        if (SportInfoList != null)
                            SportInfoList.clear();//清空后
                        SportInfoList.addAll(rows);
                        sportViewAdapter.notifyDataSetChanged();//刷新适配器
                        mLoadComplete = true;
                    }
                });
            }
        }).start();
    }
}
