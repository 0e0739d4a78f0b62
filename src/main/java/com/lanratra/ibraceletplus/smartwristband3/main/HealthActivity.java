/*
 * Fills the health detail screen once, at creation, from values returned by
 * BaseActivity.getLastHealth. It shows a target and a current value for two measures as percentage
 * rings, plus two index numbers and a hint text. onCreate inflates the layout, initView finds the
 * views, and then initData reads and shows the data, so initData depends on initView having run
 * first.
 */
package com.lanratra.ibraceletplus.smartwristband3.main;

import android.os.Bundle;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.widget.CircleProgressView;

/**
 * description: 健康详细页
 */

public class HealthActivity extends BaseActivity {
    private TextView tvIndexSport,tvIndexSleep;
    //圆形进度条
    private CircleProgressView cpvSportAll,cpvSportOxygen;
    private TextView tvTargetAll,tvTargetOxygen;
    private TextView tvState;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health);
        initView();
        initData();
    }

    /**
     * description: 视图布局
     */
    private void initView()
    {
        tvState=(TextView)findViewById(R.id.tvState);
        tvIndexSport=(TextView)findViewById(R.id.tvIndexSport);
        tvIndexSleep=(TextView)findViewById(R.id.tvIndexSleep);
        //圆形进度条
        cpvSportAll=(CircleProgressView) findViewById(R.id.cpvSportAll);
        cpvSportOxygen=(CircleProgressView)findViewById(R.id.cpvSportOxygen);
        tvTargetAll=(TextView)findViewById(R.id.tvTargetAll);
        tvTargetOxygen=(TextView)findViewById(R.id.tvTargetOxygen);
    }

    /**
     * description: 初始化需要的数据
     */
    private void initData()
    {
        BaseActivity activity=(BaseActivity)getActivity();
        String uid=getUid();
        String macid=getMacid();
        int doubleTargetAll=0;
        // Targets are read with a first argument of -1 and the flag true. If the result cast to
        // int is 0, the targets fall back to 120 and 40, which also keeps the divisions below from
        // dividing by zero.
        doubleTargetAll=(int)activity.getLastHealth(-1,uid,macid,103,true);
        int doubleTargetOxygen=0;
        doubleTargetOxygen=(int)activity.getLastHealth(-1,uid,macid,105,true);
        if(doubleTargetAll==0)
        {
            doubleTargetAll=120;
        }
        if(doubleTargetOxygen==0)
        {
            doubleTargetOxygen=40;
        }
        //总运动值和血氧值
        int doubleSportAll=0;
        doubleSportAll=(int)activity.getLastHealth(0,uid,macid,103,false);
        int doubleSportOxygen=0;
        doubleSportOxygen=(int)activity.getLastHealth(0,uid,macid,105,false);
        // Percentages are computed in integers and truncated, so 90 against a target of 120 gives
        // 90*100/120 = 75. A value above its target gives more than 100.
        int progressAll=doubleSportAll*100/doubleTargetAll;
        int progressOxygen=doubleSportOxygen*100/doubleTargetOxygen;
        //最新最合适的总运动指数和睡眠指数
        int doubleLastIndexSport=0;
        doubleLastIndexSport=(int)activity.getLastHealth(0,uid,macid,102,false);
        int doubleLastIndexSleep=0;
        doubleLastIndexSleep=(int)activity.getLastHealth(0,uid,macid,102,true);
        // The index texts and the hint are set only when at least one index is above zero;
        // otherwise those views keep their text from the layout.
        if(doubleLastIndexSport>0||doubleLastIndexSleep>0)
        {
            tvIndexSport.setText(String.valueOf(doubleLastIndexSport));
            tvIndexSleep.setText(String.valueOf(doubleLastIndexSleep));
            // The hint takes the sleep index, the raw second value, the first measure's percentage
            // and the sport index, in that order.
            String stateText=activity.getHealthHint(doubleLastIndexSleep,doubleSportOxygen,progressAll,doubleLastIndexSport);
            tvState.setText(stateText);
        }
        //目标总运动值和血氧值
        tvTargetAll.setText(String.valueOf(doubleTargetAll));
        tvTargetOxygen.setText(String.valueOf(doubleTargetOxygen));
        //圆形进度条
        cpvSportAll.setProgress(progressAll,String.valueOf(doubleSportAll),"", getString(R.string.sleep_min));
        cpvSportOxygen.setProgress(progressOxygen,String.valueOf(doubleSportOxygen),"", getString(R.string.sleep_min));
    }








}
