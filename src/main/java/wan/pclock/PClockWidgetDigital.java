/*
 * Draws the current time into a bitmap and hands it to every digital widget instance through
 * RemoteViews, with a tap opening PClockLite. Each onUpdate also sets an alarm for the start of
 * the next minute whose broadcast carries ACTION_UPDATE, and onReceive turns that broadcast back
 * into onUpdate for all instances, so the widget keeps itself ticking. The chain ends when no
 * instances remain, because onUpdate then returns before scheduling.
 */
package wan.pclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Digital clock widget: the time drawn with the font and colours of the widget settings. It is
 * redrawn on the settings screen's ACTION_UPDATE_DIGITAL, on the widget update and at every new
 * minute.
 */
public class PClockWidgetDigital extends AppWidgetProvider {

	static final String ACTION_UPDATE = "wan.pclock.ACTION_UPDATE_DIGITAL";

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive comes first so that the system's own widget update broadcasts still
		// reach onUpdate.
		super.onReceive(context, intent);
		if (ACTION_UPDATE.equals(intent.getAction())) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, PClockWidgetDigital.class)));
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
		// With no instances nothing is drawn and no next-minute alarm is set.
		if (ids.length == 0)
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.pclock_widget_digital);
		views.setImageViewBitmap(R.id.imageViewDigital, renderTime(context, prefs));
		views.setOnClickPendingIntent(R.id.imageViewDigital, PendingIntent.getActivity(context, 0,
				new Intent(context, PClockLite.class), PendingIntent.FLAG_IMMUTABLE));
		manager.updateAppWidget(ids, views);

		// redraw again when the next minute begins
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Rounds down to the current minute and adds one: at 125,000 ms this gives 180,000 ms, the
		// start of the next minute.
		long next = (System.currentTimeMillis() / 60000 + 1) * 60000;
		// Exact alarms are used where allowed. On Android 12 and later without that permission the
		// inexact set may fire late, so the old minute stays on screen longer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms())
			am.setExact(AlarmManager.RTC, next, minuteIntent(context));
		else
			am.set(AlarmManager.RTC, next, minuteIntent(context));
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(minuteIntent(context));
	}

	/**
	 * The fixed request code 0 and FLAG_UPDATE_CURRENT make every call yield the same
	 * PendingIntent, so a new alarm replaces the previous one and onDisabled's cancel matches it.
	 */
	static PendingIntent minuteIntent(Context context) {
		Intent intent = new Intent(context, PClockWidgetDigital.class).setAction(ACTION_UPDATE);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	// font index as in the settings: 0 light, 1 bold, 2 number, 3 default, 4 default bold, 5 serif, 6 monospace
	static Typeface getFont(Context context, int index) {
		switch (index) {
		case 0: return Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
		case 1: return Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
		case 2: return Typeface.createFromAsset(context.getAssets(), "SpeakingAlarmClockNumberFont.ttf");
		case 4: return Typeface.DEFAULT_BOLD;
		case 5: return Typeface.SERIF;
		case 6: return Typeface.MONOSPACE;
		default: return Typeface.DEFAULT;
		}
	}

	static Bitmap renderTime(Context context, SharedPreferences prefs) {
		String time = new SimpleDateFormat(ClockUtils.is24HourFormat(context) ? "HH:mm" : "h:mm", Locale.getDefault()).format(new Date());
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The font setting is stored as a decimal string and parsed here, defaulting to "1".
		paint.setTypeface(getFont(context, Integer.parseInt(prefs.getString("key_digital_clock_text_font", "1"))));
		paint.setColor(prefs.getInt("key_digital_clock_text_color", 0xFFFFFFFF));
		paint.setTextSize(100);
		int margin = 12;
		// The bitmap is as wide as the measured time plus 12 px on each side.
		int width = (int) paint.measureText(time) + margin * 2;
		// A 100 px text size gives a height of 133 px, and the baseline at y 100 leaves 33 px
		// below it for descenders.
		int height = (int) (100 / 0.75);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(prefs.getInt("key_digital_clock_back_color", 0xCC000000));
		canvas.drawText(time, margin, 100, paint);
		return bitmap;
	}
}
