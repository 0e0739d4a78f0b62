package com.lanratra.ibraceletplus.smartwristband3;

/** Unit factors and fixed names shared by the screens. */
public class CommonAttributes {

    /** Miles per kilometre. */
    public static final float KM2MILE = 0.621371f;
    /** Pounds per kilogram. */
    public static final float KG2LB = 2.2046226f;
    /** Inches per centimetre. */
    public static final float CM2INCH = 0.3937008f;
    /** Package-name prefix of the system messaging (SMS/MMS) app. */
    public static final String NOTIFICATION_PACKAGE_MMS = "com.android.mms";
}
