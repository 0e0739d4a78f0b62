/*
 * Exposes the app's JPUSH_MESSAGE permission name as a compile-time string constant.
 */
package com.lanratra.ibraceletplus.smartwristband3;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.lanratra.ibraceletplus.smartwristband3.permission.JPUSH_MESSAGE";
    }
}
