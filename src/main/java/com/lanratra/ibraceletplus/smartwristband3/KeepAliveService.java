/*
 * Runs as a foreground service with an ongoing, low-importance notification titled with the app's
 * label, so the system keeps the process running. Every start command posts the notification
 * again, and START_STICKY asks the system to restart the service after killing it.
 */
package com.lanratra.ibraceletplus.smartwristband3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the app's process alive while the band is linked: it runs in the foreground with an
 * ongoing notification. NLService starts it with startForegroundService, so it must call
 * startForeground at once; BleFragmentActivity.startKeepService starts it too.
 */
public class KeepAliveService extends Service {
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "keep_alive";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CharSequence name = getApplicationInfo().loadLabel(getPackageManager());
		Notification.Builder builder;
		// Notification channels exist only from API 26 on. Creating one again with the same id
		// keeps the existing channel.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).setContentTitle(name).setOngoing(true);
		startForeground(NOTIFICATION_ID, builder.build());
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
}
