/*
 * Asks the given activity to rebuild its options menu through invalidateOptionsMenu.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.app.Activity;

class VersionHelper {

    static void refreshActionBarMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }
}
