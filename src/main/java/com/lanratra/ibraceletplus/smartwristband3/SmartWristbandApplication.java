/*
 * Android runs onCreate once per process before any activity or service starts, so these init
 * calls hand the application context to the helpers before any screen can reach them.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.app.Application;

import com.lanratra.ibraceletplus.smartwristband3.util.ShareUtil;
import com.lanratra.ibraceletplus.smartwristband3.util.SysUtils;

/** Hands the application context to the classes that are reached without one. */
public class SmartWristbandApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ShareUtil.init(this);
        SysUtils.init(this);
        IBraceletplusSQLiteHelper.init(this);
        // the screens' helper is opened again on this application's context
        BaseActivity.iBraceletplusHelper = null;
    }
}
