/*
 * Holds one compile-time switch, LOG, which is fixed to false here.
 */
package com.lanratra.ibraceletplus.smartwristband3;

public class MyDebug {

    public static final boolean LOG = false;
}
