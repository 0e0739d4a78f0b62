/*
 * Shows the user's weight history as a bar graph, with the selected reading, its BMI and its
 * change from the reading before it. onCreate reads height and unit settings, then
 * initWeightDetail binds the views and listeners and ends by calling initWeightDetailData, which
 * reloads the rows from the database into the graph. Adding or deleting a reading writes through
 * IBraceletplusSQLiteHelper and then calls initWeightDetailData again. The field current_bar is
 * shared by the loader, the graph selection listener and the delete button. Readings are stored in
 * kilograms and converted for display by changeUnitValue.
 */
package com.lanratra.ibraceletplus.smartwristband3.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.smartwristband3.BaseActivity;
import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.BluetoothLeService;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.Bar;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband3.util.LogUtil;
import com.lanratra.ibraceletplus.smartwristband3.util.ScreenShot;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import me.imid.view.WeightBmiView;
import me.imid.view.WeightDialog;
import me.imid.view.WeightTrendBarGraph;

public class WeightDetialActivity extends BaseActivity
{
    private LinearLayout llNavBar;
    private ImageView    iv_delete;
    private WeightTrendBarGraph weighttrendbargraph;
    private TextView     tv_cureent_weight;
    private TextView     tv_cureent_weight_unit;
    private TextView     tv_cuuren_index;
    private TextView     tv_compare_last_value;
    private TextView     tv_compare_last_value_unit;
    private TextView     tv_compare_last_value_dec;
    private TextView     tv_bmi;
    private ImageView     iv_bmi_tip;
    private ImageView    iv_changen;
    private WeightBmiView wb_bmiview;
    /**
     * Height in centimetres from the "Height" running data, read once in onCreate; getBmi divides
     * it by 100 to get metres.
     */
    private float        height;

    private LinearLayout share_layout;
    private String uid;
    private String macid;
    /**
     * Display unit from "DistanceUnit": 0 shows kilograms, 1 shows pounds; any other value leaves
     * unit labels as the layout sets them and shows stored values unconverted.
     */
    private int          unit            = 0;
    private float        firstWeight     = 0;
    private float        currenWeight;
    private WeightDialog weightDialog;
    /**
     * Rows of type 20 for the current uid, replaced on every initWeightDetailData call; the delete
     * button reads its size.
     */
    private ArrayList<Bar> weightlist = new ArrayList<Bar>();
    /**
     * The reading the delete button removes: set to index 0 on each load and replaced by value1
     * whenever the graph reports a selection.
     */
    private Bar current_bar;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_weight_detial);
        findViewById(R.id.llMenu).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
        // Both settings are stored as strings, so they are parsed here; a stored value that does
        // not parse throws from onCreate.
        height = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Height", "170"));
        unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
        // Must run before the switch below, because it assigns tv_cureent_weight_unit and
        // tv_compare_last_value_unit; until then they are null.
        initWeightDetail();
        switch (unit)
        {
        case 0:
            tv_cureent_weight_unit.setText(getResources().getString(R.string.weight_unit_kg));
            tv_compare_last_value_unit.setText(getResources().getString(R.string.weight_unit_kg));
            break;
        case 1:
            tv_cureent_weight_unit.setText(getResources().getString(R.string.weight_unit_lb));
            tv_compare_last_value_unit.setText(getResources().getString(R.string.weight_unit_lb));
            break;
        }
    }

    private void initWeightDetail()
    {
        llNavBar = (LinearLayout)findViewById(R.id.llNavBar);
        share_layout = (LinearLayout)findViewById(R.id.share_layout);
        tv_cureent_weight = (TextView)findViewById(R.id.tv_cureent_weight);
        tv_cureent_weight_unit = (TextView)findViewById(R.id.tv_cureent_weight_unit);
        weighttrendbargraph = (WeightTrendBarGraph)findViewById(R.id.weighttrendbargraph);
        iv_delete = (ImageView)findViewById(R.id.iv_delete);
        tv_cuuren_index = (TextView)findViewById(R.id.tv_cuuren_index);
        tv_compare_last_value = (TextView)findViewById(R.id.tv_compare_last_value);
        iv_changen = (ImageView)findViewById(R.id.iv_changen);
        wb_bmiview = (WeightBmiView)findViewById(R.id.wb_bmiview);
        tv_bmi = (TextView)findViewById(R.id.tv_bmi);
        iv_bmi_tip = (ImageView)findViewById(R.id.iv_bmi_tip);
        tv_compare_last_value_unit = (TextView)findViewById(R.id.tv_compare_last_value_unit);
        tv_compare_last_value_dec = (TextView)findViewById(R.id.tv_compare_last_value_dec);
        iv_bmi_tip.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(WeightDetialActivity.this);
                mBuilder.setTitle("BMI").setMessage(getResources().getString(R.string.weight_bmi_tip))
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {

                        }
                    }).show();
            }
            
        });
        // The user id keys every insert, load and delete below; an empty default selects rows
        // stored under that same value.
        uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        macid = "";
        BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        if (bleDeviceInfo.getBleDeviceAddress() != null)
        {
            // Stores the device address with its colons stripped.
            macid = bleDeviceInfo.getBleDeviceAddress().replaceAll(":", "");
        }
        share_layout.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Drawing caches of both custom views are enabled and built before
                    // ScreenShot.share is called; the bitmaps returned by getDrawingCache are not
                    // kept.
                    weighttrendbargraph.setDrawingCacheEnabled(true);
                    weighttrendbargraph.buildDrawingCache();
                    weighttrendbargraph.getDrawingCache();
                    wb_bmiview.setDrawingCacheEnabled(true);
                    wb_bmiview.buildDrawingCache();
                    wb_bmiview.getDrawingCache();
                    ScreenShot.share(WeightDetialActivity.this, "");

                }
            });

        weightDialog = new WeightDialog(this);

        weightDialog.setOnSelectedListener(new WeightDialog.OnSelectedListener()
            {

                @Override
                public void onSelected(String text)
                {
                    // Parses the dialog text as kilograms and stores it directly, without range
                    // checks or unit conversion; any parse or database failure is only logged.
                    Log.i(TAG, "weight onselect :" + text);
                    try
                    {
                        float weight = Float.valueOf(text);
                        // Same record type 20 and uid as the loader uses, so the new row appears
                        // in the reload that follows.
                        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(
                            BleFragmentActivity.iBraceletplusHelper,
                            weight,
                            0,
                            System.currentTimeMillis(),
                            20,
                            uid);
                        tv_cureent_weight.setText("" + changeUnitValue(weight));
                        initWeightDetailData(true);
                    } catch (Exception e)
                    {
                        Log.i(TAG, "weight onselect  Exception:" + e.toString());
                    }
                }

                @Override
                public void onCanceled(String text)
                {
                    Log.i(TAG, "onCanceled :" + text);

                }
            });
        findViewById(R.id.tv_addWeight).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    LayoutInflater factory = LayoutInflater.from(WeightDetialActivity.this);
                    final View inputView = factory.inflate(R.layout.weight_input_dialog, null);
                    final TextView tv_weight_input_unit = (TextView)inputView.findViewById(R.id.tv_weight_input_unit);
                    final EditText et_weight_input = (EditText)inputView.findViewById(R.id.et_weight_input);
                    LogUtil.logI(TAG, "onClick tv_addWeight " + unit);
                    // Labels the input field with the current unit so the user types in that unit;
                    // the OK handler converts pounds back to kilograms.
                    switch (unit)
                    {
                    case 0:
                        tv_weight_input_unit.setText(getResources().getString(R.string.weight_unit_kg));
                        break;
                    case 1:
                        tv_weight_input_unit.setText(getResources().getString(R.string.weight_unit_lb));
                        break;
                    }
            
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(WeightDetialActivity.this);
                    mBuilder.setTitle(R.string.weight_add)
                        .setView(inputView)
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
                        {
            
                            public void onClick(DialogInterface dialog, int id)
                            {
                                try
                                {
                                    String input = et_weight_input.getText().toString();
                                    LogUtil.logI(TAG, "input " + input);
                                    // Accepts a comma as the decimal separator, e.g. "70,5"
                                    // becomes "70.5" and parses to 70.5.
                                    input = input.replace(",", ".");
                                    if (input.length() > 0)
                                    {
                                        float weight = Float.valueOf(input);
                                        // Range checks use the entered unit: 44 to 500 for pounds,
                                        // 20 to 227 for kilograms; a value outside them shows a
                                        // toast and returns without storing or setting a result.
                                        if (unit == 1)
                                        {
                                            if (weight < 44 || weight > 500)
                                            {
                                                Toast.makeText(WeightDetialActivity.this, getResources().getString(R.string.weight_add_tip_lb), Toast.LENGTH_SHORT).show();
                                                return;
                                            }else{
                                                // From here on weight is in kilograms, so the
                                                // database and the "Weight" running data always hold
                                                // kilograms whichever unit was typed.
                                                weight = SysUtils.LB2KG(weight, false);
                                            }
                                            
                                        } else
                                        {
                                            if (weight < 20 || weight > 227)
                                            {
                                                Toast.makeText(WeightDetialActivity.this, getResources().getString(R.string.weight_add_tip_kg), Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            
                                        }
                                        LogUtil.logI(TAG, "uid " + uid);

                                        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByUserWeight(
                                            BleFragmentActivity.iBraceletplusHelper,
                                            weight,
                                            0,
                                            System.currentTimeMillis(),
                                            20,
                                            uid);
                                        // Keeps the "Weight" running data equal to the value just
                                        // added; initWeightDetailData overwrites it again with
                                        // index 0 of the reloaded list.
                                        IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", (weight + "").replace(",", "."));
                                        tv_cureent_weight.setText("" + changeUnitValue(weight));
                                        LogUtil.logI(TAG, "weight " + weight);
                                        // Reloading resets current_bar and the comparison text to
                                        // index 0, replacing any bar selected earlier.
                                        initWeightDetailData(true);
                                    } else
                                    {
                                        Toast.makeText(WeightDetialActivity.this, getResources().getString(R.string.weight_add_tip), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (NumberFormatException E)
                                {
                                    Toast.makeText(WeightDetialActivity.this, getResources().getString(R.string.weight_add_tip), Toast.LENGTH_SHORT).show();
                                    return;
                                } catch (Exception E)
                                {
                                }
                                // This is reached for empty input. It is not reached for
                                // out-of-range or unparsable input.
                                setResult(RESULT_OK);
                            }
                        })
                        .show();
                }
            });
        // Called by the graph when a bar is chosen: value1 is the chosen reading and value2 the
        // one to compare against, which may be null.
        weighttrendbargraph.setListener(new WeightTrendBarGraph.OnBarClickedListener()
            {

                @Override
                public void onSelectTwo(Bar value1, Bar value2)
                {
                    LogUtil.logI(TAG, "onSelectTwo " + value1.toString());
                    // Makes the delete button act on the bar the user chose rather than the latest
                    // reading.
                    current_bar = value1;
                    tv_cureent_weight.setText("" + changeUnitValue(value1.getValue()));
                    if (value1.getStartTime() != null && value1.getStartTime().length() >= 10)
                    {
                        // Shows only the first ten characters of the start time, and only when the
                        // string has at least that many.
                        tv_cuuren_index.setText(value1.getStartTime().substring(0, 10));
                    }
                    float bmi = getBmi(value1.getValue(), height);
                    LogUtil.logI(TAG, "bmi " + bmi);
                    tv_bmi.setText("" + bmi);
                    // The rounded BMI drives both the text and the scale view, e.g. 70 kg at 170
                    // cm gives 70 / 2.89 = 24.22.
                    wb_bmiview.setData(bmi);
                    if (value2 != null)
                    {
                        // Shows the size of the change and picks the icon from its sign; zero
                        // counts as a rise, e.g. 70.5 minus 71.0 gives -0.5, shown as 0.5 with
                        // weight_low.
                        float change = value1.getValue() - value2.getValue();
                        tv_compare_last_value.setText("" + changeUnitValue(Math.abs(change)));
                        if (change >= 0)
                        {
                            iv_changen.setImageResource(R.drawable.weight_hight);

                        } else
                        {
                            iv_changen.setImageResource(R.drawable.weight_low);
                        }
                        // Uses characters 5 to 10 of the comparison reading's start time as the
                        // label.
                        tv_compare_last_value_dec.setText(String.format(getResources().getString(R.string.weight_compare_last) + "(%1$s)", (value2.getStartTime()).substring(5, 10)));
                        Log.i(TAG, value1.getStartTime() + ",time");
                    } else
                    {
                        // With no earlier reading there is no difference to show, so the value is
                        // "--" and the label uses value1's own start time.
                        tv_compare_last_value.setText("--");
                        tv_compare_last_value_dec.setText(String.format(getResources().getString(R.string.weight_compare_last) + "(%1$s)", (value1.getStartTime()).substring(5, 10)));
                        Log.i(TAG, value1.getStartTime() + ",time2");
                        iv_changen.setImageResource(R.drawable.weight_hight);
                    }                   
                }

            });
        iv_delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Deletion needs at least two stored readings; with one or none a toast is
                    // shown instead of the confirmation dialog.
                    if (weightlist.size() >= 2)
                    {
                        // With no current_bar the click does nothing.
                        if (current_bar != null)
                        {
                            AlertDialog.Builder mBuilder = new AlertDialog.Builder(WeightDetialActivity.this);
                            mBuilder.setTitle(R.string.action_delete)
                                .setMessage(getResources().getString(R.string.weight_delete_tip))
                                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        Log.i(TAG, "current_bar :" + current_bar.toString());
                                        // Deletes by the bar's id within type 20 and the current
                                        // uid, then reloads so the graph and current_bar move to
                                        // the new index 0.
                                        IBraceletplusSQLiteHelper.deleteWeightDataHistoryInfos(BleFragmentActivity.iBraceletplusHelper, current_bar.getId(), 20, uid);
                                        initWeightDetailData(true);
                                        setResult(RESULT_OK);
                                    }
                                })
                                .setNegativeButton(R.string.action_cancel, null)
                                .show();
                        }                      
                    } else
                    {
                        Toast.makeText(WeightDetialActivity.this, getResources().getString(R.string.weight_delete_tip2), Toast.LENGTH_LONG).show();
                    }

                }
            });
        // Populates the graph once on creation; the listeners above call it again after each
        // change.
        initWeightDetailData(true);
    }


    /**
     * Loads the stored readings and treats index 0 as the current reading and index 1 as the one
     * before it. max and min are seeded from index 0, so they cover only stored values, e.g. 71,
     * 70.5, 72 gives max 72 and min 70.5. With an empty list, nothing is updated except the graph,
     * which is given the empty list with max and min of 0.
     */
    private void initWeightDetailData(boolean ifall)
    {
        LogUtil.logI(TAG, "initWeightDetailData " + ifall);
        weightlist = IBraceletplusSQLiteHelper.getWeightDataHistoryInfos(BleFragmentActivity.iBraceletplusHelper, 20, uid);
        LogUtil.logI(TAG, "weightlist.size " + weightlist.size());
        float change = 0;
        float max = 0;
        float min = 0;
        if (weightlist.size() > 0)
        {
            for (int i = 0; i < weightlist.size(); i++)
            {
                Bar bar = weightlist.get(i);
                LogUtil.logI(TAG, i + " " + bar.getValue());
                if (i == 0)
                {
                    current_bar = bar;
                    currenWeight = bar.getValue();
                    max = bar.getValue();
                    min = bar.getValue();
                    // Writes the current reading back to the "Weight" running data on every load.
                    IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight", (bar.getValue() + "").replace(",", "."));
                }
                if (i == 1)
                {
                    // Current minus previous, e.g. 70.5 after 71.0 gives -0.5, shown as 0.5 with
                    // the weight_low icon.
                    change = currenWeight - bar.getValue();
                    LogUtil.logI(TAG, "change " + change);
                    tv_compare_last_value.setText("" + changeUnitValue(Math.abs(change)));
                    if (change >= 0)
                    {
                        iv_changen.setImageResource(R.drawable.weight_hight);
                    } else
                    {
                        iv_changen.setImageResource(R.drawable.weight_low);
                    }
                }
                // Records the last listed value only when there are at least two readings, so a
                // single reading leaves firstWeight unchanged.
                if (i == weightlist.size() - 1 && weightlist.size() > 1)
                {
                    firstWeight = bar.getValue();
                }
                if (max <= bar.getValue())
                {
                    max = bar.getValue();
                }
                if (min >= bar.getValue())
                {
                    min = bar.getValue();
                }
            }
        }
        // Sends the whole list with the computed bounds; ifall is passed through unchanged.
        weighttrendbargraph.setBars(weightlist, 7, max, min, 100f, ifall);
    }

    /**
     * BMI is weight in kilograms over height in metres squared, rounded to two decimals.
     */
    private float getBmi(float weight, float height)
    {
        float cm = height / 100;
        float bmi = weight / (cm * cm);
        try
        {
            DecimalFormat df = new DecimalFormat("0.00");
            // DecimalFormat follows the default locale and may write a comma, which Float.valueOf
            // rejects, hence the replace; if parsing still fails the unrounded value is returned.
            bmi = Float.valueOf(df.format(bmi).replace(",", "."));
        } catch (Exception E)
        {
        }
        return bmi;
    }

    /**
     * Converts a stored kilogram value for display. Unit 0 only rounds to two decimals, e.g.
     * 70.456 gives 70.46; unit 1 converts through SysUtils.KG2LB; other units return the input
     * unchanged. On any exception the value is returned as it was at that point.
     */
    private float changeUnitValue(float weight)
    {
        try
        {
            switch (unit)
            {
            case 0:
                DecimalFormat df = new DecimalFormat("0.00");
                weight = Float.valueOf(df.format(weight).replace(",", "."));
                break;
            case 1:
                weight = SysUtils.KG2LB(weight, true);
                break;
            }
        } catch (Exception E)
        {
        }
        return weight;
    }

    /**
     * Asks BluetoothLeService to run its "setpersonalinfo" command, passed as the "cmd" extra.
     */
    private void syncDevice()
    {
        Intent cmdintent = new Intent(this, BluetoothLeService.class);
        Bundle cmd = new Bundle();
        String act_cmd = "setpersonalinfo";
        cmd.putString("cmd", act_cmd);
        cmdintent.putExtras(cmd);
        cmdintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(cmdintent);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Reads the connection state through MainActivity's helper and syncs only in the connected
        // state, so a disconnected device is not sent the command.
        int cur_ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
            MainActivity.iBraceletplusHelper,
            "cur_ble_state",
            String.valueOf(0)));
        // 2 = connected
        if (cur_ble_state == 2)
        {
            syncDevice();
        }
    }
}
