/*
 * Shows an about screen: it reads the installed package's version name into a text view, then
 * wires five rows to actions. Back closes the screen. Two rows open HtmlContentActivity with a
 * title and a raw resource id passed in a Bundle. One row builds a mailto send intent from string
 * resources, and one starts an update check against a URL held in resources. All wiring happens
 * once in init, which onCreate calls only after the layout is set, so every findViewById lookup
 * finds its view.
 */
package com.lanratra.ibraceletplus.smartwristband3.theme.premier;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband3.R;

import ezy.boost.update.UpdateManager;

public class AboutActivity extends BleFragmentActivity {

    private long SevenClicktime;
    private long OneClicktime;
    private int ClickTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView; requesting it after
        // content is added makes Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        bStopService = false;
        setContentView(R.layout.activity_about);
        // Runs after setContentView because every lookup in init depends on the inflated
        // activity_about layout.
        init();
    }


    private void init() {
        try {
            // The version name comes from the package manager at run time, so the shown version
            // follows the installed build.
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            String versionName = packageInfo.versionName;
            ((TextView) findViewById(R.id.tvAppVer)).setText(getString(R.string.app_name) + " V" + versionName +  " (20190516)" ) ;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, only the stack trace is printed and the version text
            // keeps whatever the layout defines.
            e.printStackTrace();
        }
        ((LinearLayout) this.findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
        ((LinearLayout) this.findViewById(R.id.llSoftLicense)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, HtmlContentActivity.class);
                Bundle bundle = new Bundle();
                // Both document rows differ only in the title string and the raw resource id,
                // which HtmlContentActivity receives under the keys title_name and raw_id.
                bundle.putString("title_name", getResources().getString(R.string.soft_license));
                bundle.putInt("raw_id", R.raw.softwarelicense);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        ((LinearLayout) this.findViewById(R.id.llDataProtocol)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, HtmlContentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title_name", getResources().getString(R.string.data_protocol));
                bundle.putInt("raw_id", R.raw.dataprotocol);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        ((LinearLayout) this.findViewById(R.id.llContactUs)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI targets only apps that handle email, and the
                // recipient, subject and body all come from string resources.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + getResources().getString(R.string.contact_us_email)));
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contact_us_default_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.contact_us_default_content));
                startActivity(intent);
            }
        });

        ((LinearLayout) this.findViewById(R.id.llCheckForUpdates)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update check runs only when this row is tapped, using the descriptor URL
                // from the auto_update_xml resource.
                String url =  getString(R.string.auto_update_xml);
                UpdateManager.create(getActivity())
                        .setUrl(url)
                        .setManual(true)
                        .check();
            }
        });
    }
}
