/*
 * Arms and cancels the wake-up alarm whose broadcast, with the package name as its action, reaches
 * AlarmReceiver. The receiver calls stopAlarm and then startAlarm after each notification and
 * after boot.
 */
package com.dalridex.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;

public class AlarmService {
	private AlarmManager am;
	private PendingIntent mAlarmSender;
	public Context context;
	public AlarmService(Context c) {
		this.context = c;
	}
	public void startAlarm() {
		Calendar calendar=Calendar.getInstance();
		// The hour is read ten seconds ahead, so 9:59:55 already counts as hour 10.
		calendar.add(Calendar.SECOND, 10);
		Intent intent = new Intent(context,AlarmReceiver.class);
		intent.setAction(context.getPackageName());
		mAlarmSender = PendingIntent.getBroadcast(context, 0, intent, 0);
		am =(AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
		int currentHourIn24Format = calendar.get(Calendar.HOUR_OF_DAY); 

		int hourInMillis = 60 * 60 * 1000; /* one hour in ms */
		/* delay in hours, shorter the later in the day it is */
		int delayInHours = currentHourIn24Format < 10 ? 34 : currentHourIn24Format < 20 ? 24 : 14;
		// Because the trigger is based on elapsed realtime, wall-clock or time-zone changes do not
		// move it.
		long startTrigger = SystemClock.elapsedRealtime() + delayInHours*hourInMillis;

		// From KitKat on, set is inexact, so setExact keeps the computed time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTrigger, mAlarmSender);
		} else {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTrigger, mAlarmSender);
		}
	}
	void stopAlarm() {
		am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (mAlarmSender != null && am != null) {
			am.cancel(mAlarmSender);
		}
	    mAlarmSender = null;
	    am = null;
	}
}
