/*
 * Shows the splash layout, then after 1000 ms opens MainActivity or LoginActivity, depending on
 * the "isFirstIn" value kept through ShareUtil. Both routes first require API level 18 or higher.
 * On older systems they show an alert whose OK button finishes the activity. Navigation goes
 * through mHandler messages, which onDestroy clears.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanratra.ibraceletplus.smartwristband3.newui.MainActivity;
import com.lanratra.ibraceletplus.smartwristband3.util.ShareUtil;

public class SplashActivity extends Activity {
    private static final String PREFERENCES_NAME = "debuginfo";
    private static final int GO_HOME = 1000;
    private static final int GO_LOGIN = 1001;

    private static final long SPLASH_DELAY_MILLIS = 1000;

    private static final String SHAREDPREFERENCES_NAME = "first_pref";

    boolean isFirstIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is only being brought to the front of an existing task, it finishes at
        // once without a layout or timer.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        init();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending GO_HOME or GO_LOGIN, so no navigation fires after the activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private boolean checkOsVersion() {
        // API level 18 corresponds to Android 4.3.
        if (android.os.Build.VERSION.SDK_INT < 18) {//4.3
            return false;
        }
        return true;
    }

    private void init() {
        // Defaults to true, so the first launch goes to login and later launches go home.
        isFirstIn = (boolean) ShareUtil.getValue("isFirstIn", true);
        if (!isFirstIn) {
            // 延迟SPLASH_DELAY_MILLIS后跳转到MainActivity
            mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
        } else {
            mHandler.sendEmptyMessageDelayed(GO_LOGIN, SPLASH_DELAY_MILLIS);
        }
        // Written right away, before the delayed message fires, so leaving during the delay still
        // counts as the first launch.
        ShareUtil.setValue("isFirstIn", false);
    }

    //check system version
    private boolean checkSysAbility() {

        if (!checkOsVersion()) {
            (new AlertDialog.Builder(SplashActivity.this))
                    .setTitle(getString(R.string.app_version_unsurpported))
                    .setMessage(String.format(getString(R.string.app_version_alarm_message), Build.VERSION.RELEASE))
                    .setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
            return false;
        }
        return true;
    }

    private void goHome() {
        // On an unsupported system this returns without navigating; the alert's OK button is then
        // the only way out.
        if (!checkSysAbility()) {
            return;
        }
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void goLogin() {
        if (!checkSysAbility()) {
            return;
        }
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_LOGIN:
                    goLogin();
                    break;
            }
            return true;
        }
    });
}
