/*
 * Plain holder filled through setters; packageName is also public, so callers can read or write it
 * directly as well as through its accessors.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

/** An app whose notifications can be forwarded to the band. */
public class AppShowNotificationItem {

    public String packageName;
    private int appicon;
    private String appname;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getAppicon() {
        return appicon;
    }

    public void setAppicon(int appicon) {
        this.appicon = appicon;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }
}
