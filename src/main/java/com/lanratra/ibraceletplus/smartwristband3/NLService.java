/*
 * Listens to posted status-bar notifications and to phone call-state changes, and turns both into
 * NOTIFY_NLS broadcasts limited to this app's package. Each broadcast carries
 * notification_package, notification_user and notification_text extras. For notifications, a
 * sender and message are taken from the ticker text and from the title/text extras, and the ticker
 * values win. For calls, each new state is forwarded while the Enable_New_Call running-data
 * setting is true. onCreate registers the call listener and a NOTIFY_NLS_SET receiver and starts
 * KeepAliveService; onDestroy undoes the listener, the receiver and the keep-alive thread.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanratra.ibraceletplus.smartwristband3.util.LogUtil;

public class NLService extends NotificationListenerService {

    private String TAG = this.getClass().getSimpleName();
    public static final String NOTIFY_NLS_SET = "smartwristband3.ACTION_NOTIFY_NLS_SET";
    public static final String NOTIFY_NLS_GET = "smartwristband3.ACTION_NOTIFY_NLS_GET";
    public static final String NOTIFY_NLS = "smartwristband3.ACTION_NOTIFY_NLS";

    /**
     * Static, so other code can read the most recent clearable notification; it is set before the
     * extras are parsed, so it updates even when nothing is broadcast.
     */
    public static StatusBarNotification mPostedNotification = null;
    public static IBraceletplusSQLiteHelper iBraceletplusHelper = null;

    /**
     * Answers every NOTIFY_NLS_SET with a NOTIFY_NLS_GET, so a sender only gets a reply while this
     * service exists and its receiver is registered; unlike NOTIFY_NLS, this reply has no package
     * set.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive " + action);
            if (action != null && action.equals(NOTIFY_NLS_SET)) {
                sendBroadcast(new Intent(NOTIFY_NLS_GET));
                Log.i(TAG,"sendBroadcast " + NOTIFY_NLS_GET);
            }
        }
    };

    private Thread keepAliveThread;
    /**
     * Last call state seen. It starts at IDLE, so an initial IDLE report is treated as a repeat
     * and sends nothing.
     */
    private int phoneState = TelephonyManager.CALL_STATE_IDLE;
    private PhoneStateListener listener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            if (phoneNumber == null) phoneNumber = "";
            LogUtil.logI(TAG, "onCallStateChanged " + state + " " + phoneNumber);
            // Repeated reports of the same state are dropped, so only real transitions reach the
            // broadcast.
            if (phoneState == state) return;
            phoneState = state;
            if (state == TelephonyManager.CALL_STATE_IDLE || state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // Reads the setting with a null helper and a default of "true". parseBoolean gives
                // false for anything but "true" in any case, so a missing setting still notifies.
                boolean isNotifyCall = Boolean.parseBoolean(IBraceletplusSQLiteHelper.getRunningData(null, "Enable_New_Call", String.valueOf(true)));
                if (isNotifyCall) {
                    Intent intentNlsNotify = new Intent(NOTIFY_NLS);
                    // The fixed value "phone" stands where an app package name would go, which
                    // lets receivers tell calls apart from app notifications.
                    intentNlsNotify.putExtra("notification_package", "phone");
                    intentNlsNotify.putExtra("notification_user", phoneNumber);
                    // The state is sent as its number in text, e.g. CALL_STATE_RINGING becomes "1"
                    // and CALL_STATE_OFFHOOK becomes "2".
                    intentNlsNotify.putExtra("notification_text", String.valueOf(state));
                    intentNlsNotify.setPackage(getPackageName());
                    sendBroadcast(intentNlsNotify);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        LogUtil.logI(TAG, "onCreate");
        super.onCreate();

        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is only attached when the telephony service exists; without it no call
        // broadcasts are ever sent.
        if (mTelephonyManager != null) mTelephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        //start keep alive service
        startService();

        // Registered here and unregistered in onDestroy; the pair must stay matched or the
        // unregister call will throw.
        registerReceiver(broadcastReceiver, new IntentFilter(NOTIFY_NLS_SET));

    }

    @Override
    public void onDestroy() {
        LogUtil.logI(TAG, "onDestroy");
        super.onDestroy();

        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null) mTelephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        // Interrupting makes the keep-alive loop leave through its InterruptedException branch. On
        // Android O and later the thread is never created and stays null.
        if (keepAliveThread != null) keepAliveThread.interrupt();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, without
     * redelivering the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_STICKY;
    }


    /**
     * On Android O and later, KeepAliveService is started once as a foreground service. Before O,
     * a background thread calls startService again every 60 000 ms (60 × 1000).
     */
    private void startService() {
        Intent intent = new Intent(this, KeepAliveService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            (keepAliveThread = new Thread(new Runnable() {
                public void run() {
                    // The outer loop restarts the sleep cycle after any exception other than an
                    // interrupt, so one failed startService does not end the thread.
                    while (true) {
                        try {
                            while (true) {
                                Thread.sleep(60 * 1000);
                                startService(intent);
                            }
                        } catch (InterruptedException e) {
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            })).start();
        }
    }

    /**
     * Ongoing, non-clearable notifications are skipped. For the rest, the ticker text is split at
     * the first ASCII colon, or at the full-width colon if there is none. For example, "user: hi"
     * gives username "user" and content "hi". A ticker with no colon becomes the content and
     * leaves the username empty.
     */
    @SuppressLint("NewApi")
    @Override
    public void onNotificationPosted(StatusBarNotification notification) {

        String info = String.valueOf(notification.getId()) + "\t" + notification.getNotification().tickerText
                + "\t" + notification.getPackageName() + "\t" + notification.isClearable();
        LogUtil.logI(TAG, info);
        // Returns before the try block, so non-clearable notifications also leave
        // mPostedNotification unchanged.
        if (!notification.isClearable()) return;

        try {
            String username = "";
            String content = "";

            if (notification.getNotification().tickerText != null && notification.getNotification().tickerText.length() > 0) {
                Intent it = new Intent(NOTIFY_NLS);
                it.putExtra("notification_event", "onNotificationPosted :" + notification.getPackageName());

                String tickerText = notification.getNotification().tickerText.toString();
                content = tickerText;
                int index1 = tickerText.indexOf(":");
                if (index1 != -1) {
                    username = tickerText.substring(0, index1).trim();
                    content = tickerText.substring(index1 + 1, tickerText.length()).trim();
                } else {
                    // The full-width colon is only tried when no ASCII colon exists, so "a:b：c"
                    // splits at the ASCII colon.
                    index1 = tickerText.indexOf("\uff1a");
                    if (index1 != -1) {
                        username = tickerText.substring(0, index1).trim();
                        content = tickerText.substring(index1 + 1, tickerText.length()).trim();
                    }
                }
            }
            String username2 = "";
            String content2 = "";
            LogUtil.logI(TAG, String.format("username1 %s content1 %s", username, content));

            mPostedNotification = notification;

            Bundle extras = notification.getNotification().extras;

            CharSequence notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence notificationText = extras.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence notificationSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);

            LogUtil.logI("SevenNLS", "notificationTitle:" + notificationTitle);
            LogUtil.logI("SevenNLS", "notificationText:" + notificationText);

            // Title becomes the username. A "name: message" prefix on the text is only stripped
            // when that name equals the title. With title "Team", the text "Team: hello" gives
            // content "hello", while "Bob: hi" is kept whole.
            if (notificationTitle != null && notificationTitle.length() > 0) {
                username2 = notificationTitle.toString();
                if (notificationText != null && notificationText.length() > 0) {
                    content2 = notificationText.toString();

                    int index2 = content2.indexOf(":");
                    if (index2 != -1) {
                        String uname = content2.substring(0, index2).trim();
                        String ct = content2.substring(index2 + 1, content2.length()).trim();
                        if (username2.equals(uname)) {
                            username2 = uname;
                            content2 = ct;
                        }
                    } else {
                        index2 = content2.indexOf("\uff1a");
                        if (index2 != -1) {
                            String uname = content2.substring(0, index2).trim();
                            String ct = content2.substring(index2 + 1, content2.length()).trim();
                            if (username2.equals(uname)) {
                                username2 = uname;
                                content2 = ct;
                            }
                        }
                    }
                }
            }
            LogUtil.logI(TAG, String.format("username2 %s content2 %s", username2, content2));

            // Ticker values override the extras field by field. A colon-less ticker therefore
            // supplies the content while the username still comes from the title.
            if (!username.isEmpty()) {
                username2 = username;
            }
            if (!content.isEmpty()) {
                content2 = content;
            }
            // A broadcast is only sent when both a user and a text were found; otherwise the
            // notification is only logged.
            if (!username2.isEmpty() && !content2.isEmpty()) {
                Intent intentNlsNotify = new Intent(NOTIFY_NLS);
                intentNlsNotify.putExtra("notification_user", username2);
                intentNlsNotify.putExtra("notification_text", content2);
                intentNlsNotify.putExtra("notification_package", notification.getPackageName());
                intentNlsNotify.setPackage(getPackageName());
                sendBroadcast(intentNlsNotify);
                LogUtil.logI(TAG, String.format("username %s content %s", username2, content2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removal is only logged; it sends no broadcast and leaves mPostedNotification unchanged.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {

        String info = String.valueOf(notification.getId()) + "\t" + notification.getNotification().tickerText
                + "\t" + notification.getPackageName() + "\t" + notification.isClearable();
        LogUtil.logI(TAG, info);


    }


}
