/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms), which needs
 * Google's own repository and a device with Play services: a plain stand-in that lets the app's
 * Google Fit upload run. It stands for a failed connection that has no resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Always false here. The real class answers true when the result carries a pending intent that
     * can resolve it.
     */
    public boolean hasResolution() {
        return false;
    }

    /** There is no sign-in screen to start here, so this always fails as the real one does without one. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
    }
}
