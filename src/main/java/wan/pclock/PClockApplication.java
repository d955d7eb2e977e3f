/*
 * Application class that runs once per process. It creates the four notification channels and
 * keeps the NotificationManager in a static field, for the rest of the app to post through.
 */
package wan.pclock;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * The application: creates the notification channels once per process and keeps the
 * NotificationManager that the service and the widgets post through.
 */
public class PClockApplication extends PClockLanguage {
	/**
	 * Channel ids that notifications are posted under. Changing one creates a new channel rather
	 * than renaming the old one.
	 */
	public static final String notificationChannelId = "pclock_status";
	public static final String channelMorning = "pclock_morning";
	public static final String channelSchedule = "pclock_schedule";
	public static final String channelChime = "pclock_chime";

	/**
	 * Null until onCreate has run. It is set only once per process.
	 */
	public static NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. Creating an existing id again
		// updates its name but keeps the importance already set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(notificationChannelId,
					getString(R.string.str_app_name), NotificationManager.IMPORTANCE_LOW));
			notificationManager.createNotificationChannel(new NotificationChannel(channelMorning,
					getString(R.string.str_config_morning), NotificationManager.IMPORTANCE_HIGH));
			notificationManager.createNotificationChannel(new NotificationChannel(channelSchedule,
					getString(R.string.str_config_schedule), NotificationManager.IMPORTANCE_HIGH));
			notificationManager.createNotificationChannel(new NotificationChannel(channelChime,
					getString(R.string.str_config_chime), NotificationManager.IMPORTANCE_HIGH));
		}
	}
}
