/*
 * Shows seven on/off switch rows whose titles, storage keys and second lookup arguments arrive as
 * parallel arrays in the launching intent's extras. Each switch starts from the value read through
 * IBraceletplusSQLiteHelper.getRunningData and writes its new state back under the same key
 * whenever it changes. initDb must run before createList, because createList reads through the
 * helper, and the table is committed only after all rows are added. Both the back row and the
 * hardware back key finish with result code 7.
 */
package com.lanratra.ibraceletplus.smartwristband3.theme.premier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;

import me.imid.view.SwitchButton;

public class DupSettingAlarmClockPeriodInfoActivity extends Activity {

    UITableView functionPeriod ;

    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    /**
     * Parallel arrays indexed by row position; each must hold at least seven entries, or
     * createList throws ArrayIndexOutOfBoundsException.
     */
    private int[] arrTitles ;
    private String[] arrKeys ;
    private String[] arrKeysValues ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting_notify_alarm_clock_period);

        arrTitles = new int[0] ;
        arrKeys = new String[0] ;
        arrKeysValues = new String[0] ;

        Intent intent = getIntent();
        // The activity must be started with extras; with none, b is null and the next line throws.
        Bundle b = intent.getExtras();
        String caption = b.getString("caption");
        arrTitles = b.getIntArray("titles");
        arrKeys = b.getStringArray("keys");
        arrKeysValues = b.getStringArray("keysValues");

        TextView tvCaption = (TextView) this.findViewById(R.id.tvCaption) ;
        tvCaption.setText(caption);

        functionPeriod = (UITableView) findViewById(R.id.function_period);
        initDb();
        createList() ;

        functionPeriod.commit();

        // 返回
        LinearLayout llBack =(LinearLayout)this.findViewById(R.id.llBack) ;
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                // Result code 7 matches the one set in onKeyDown, so the caller sees the same code
                // whichever way the screen is left.
                setResult(7, mIntent);
                finish();
            }
        });
    }

    private void initDb() {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(
                DupSettingAlarmClockPeriodInfoActivity.this,  "smartwristband3.db", null, 1);
    }


    private void createList() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PeriodSwitchClickListener listener = new PeriodSwitchClickListener() ;
        functionPeriod.setClickListener(listener);

        // The row count is fixed at seven, independent of the array lengths.
        for (int i = 0 ; i < 7 ; i++) {
            RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.setting_function_switch_view, null);

            TextView tvTitle = (TextView) view.findViewById(R.id.setting_function_title);
            tvTitle.setText(getString(arrTitles[i]));

            View switchView = view.findViewById(R.id.switch_id);

            // Only a row whose switch view is Checkable gets a stored state and a change listener;
            // any other row is added without being wired.
            if (switchView != null && switchView instanceof Checkable) {
                SwitchButton switchButton = (SwitchButton)switchView ;

                // Final copies let the change listener capture this row's key after the loop moves
                // on.
                final String key = arrKeys[i]  ;
                final String keyValue = arrKeysValues[i] ;

                // Boolean.valueOf is true only for the text "true" in any case, so "TRUE" checks
                // the switch while "1", any other text or null leaves it unchecked.
                Boolean bChecked = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, keyValue));

                // The state is set before the listener is attached, so loading the stored value
                // does not write it straight back.
                switchButton.setChecked(bChecked) ;

                switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Stores "true" or "false", which reads back through Boolean.valueOf to
                        // the same state.
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, key, String.valueOf(isChecked));
                    }
                });
            }

            ViewItem viewItem = new ViewItem(view);
            functionPeriod.addViewItem(viewItem);
        }

    }

    private class PeriodSwitchClickListener implements UITableView.ClickListener {

        @Override
        public void onClick(int index) {
            // Row taps are only logged; state changes go through each switch's own listener.
            Log.d("FunctionSetting", "item clicked: " + index);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets the same result as the back row, and the event still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent mIntent = new Intent();
            setResult(7, mIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
