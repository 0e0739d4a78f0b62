/*
 * Shows a titled screen with a WebView, which can show an HTML raw resource handed in by the
 * caller. It also wires four help links to HtmlContentHelpActivity. The help links are active only
 * when the stored firmware version of the saved device decodes to a 12-character string; four
 * characters of it replace the "S1__" default in fw. ShowPage passes fw and a page number from 1
 * to 4 to the help screen.
 */
package com.lanratra.ibraceletplus.smartwristband3.theme.premier;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband3.R;
import com.lanratra.ibraceletplus.smartwristband3.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;

public class HtmlContentActivity extends BleFragmentActivity {
    private String TAG = "User manual activity";
    private String title_name;
    private int type = 0;
    private WebView wvContent;
    /**
     * Passed to the help screen as "fw"; it keeps this default when no valid firmware version is
     * stored.
     */
    private String fw = "S1__";

    private TextView user_manual_text;
    private TextView solution_Text1_text;
    private TextView solution_Text2_text;
    private TextView solution_Text3_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bStopService = false;
        // Bundle getters return null for a missing "title_name" and 0 for a missing "type".
        Bundle bundle = getIntent().getExtras();
        title_name = bundle.getString("title_name");
        type = bundle.getInt("type");

        setContentView(R.layout.activity_html_content);
        // Must follow setContentView, because init looks up the back button and the title view.
        init();

        // Get Browser of Web user manual
        wvContent = (WebView) findViewById(R.id.wvContent);
        final WebSettings webSetting = wvContent.getSettings();
        webSetting.setJavaScriptEnabled(true); // Allow javascript
        webSetting.setSupportZoom(false);
        // the raw page a caller hands on (AboutActivity: licence, data protocol)
        if (bundle.containsKey("raw_id")) {
            // The "\\A" delimiter matches only the start of input, so next() returns the whole raw
            // resource as one string; an empty resource would make next() throw
            // NoSuchElementException.
            wvContent.loadDataWithBaseURL(null, new java.util.Scanner(getResources().openRawResource(bundle.getInt("raw_id")),
                    "UTF-8").useDelimiter("\\A").next(), "text/html", "utf-8", null);
        }

        // Pick the help pages by the device firmware version
        String deviceVersion = SysUtils.hexStr2Str(getdeviceVersion());
        // For a 12-character version, substring(4, 8) takes the four characters at indexes 4 to 7;
        // otherwise fw is unchanged and the help links get no click listeners.
        if(deviceVersion!=null && deviceVersion.length()==12) {
            fw = deviceVersion.substring(4, 8);
            user_manual_text = (TextView)findViewById(R.id.user_manual_text);
            solution_Text1_text = (TextView)findViewById(R.id.solution_Text1_text);
            solution_Text2_text = (TextView)findViewById(R.id.solution_Text2_text);
            solution_Text3_text = (TextView)findViewById(R.id.solution_Text3_text);

            user_manual_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  ShowPage(1);
                }
            });
            solution_Text1_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowPage(2);
                }
            });
            solution_Text2_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowPage(3);
                }
            });
            solution_Text3_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   ShowPage(4);
                }
            });
        }
    }

    /**
     * The parameter shadows the type field; the values 1 to 4 match the four help links.
     */
    protected void ShowPage(int type){
        Intent intent = new Intent(HtmlContentActivity.this, HtmlContentHelpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type",type);
        bundle.putString("fw",fw);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public String getdeviceVersion(){
        String device_address;
        // Reads the stored firmware version for the saved device, keyed by its address with the
        // colons removed: "AA:BB:CC" gives the key "device_fw_AABBCC".
        BleDeviceItem savedDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if(savedDeviceItem.getBleDeviceAddress()!=null){
            device_address = savedDeviceItem.getBleDeviceAddress().replaceAll(":","");
        }else{
            // With no saved address, the key has no address part after "device_fw_".
            device_address = "";
        }
        // Returns the stored text as it is, or an empty string when there is no entry.
        return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "device_fw_"+device_address, "");
    }


    private void init() {
        ((LinearLayout) findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.tvTitle)).setText(title_name);

    }


}
