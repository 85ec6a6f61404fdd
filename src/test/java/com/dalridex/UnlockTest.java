/*
 * Checks that locked ringtones unlock through a chain of alarms. Opening HomeActivity schedules an
 * ELAPSED_REALTIME_WAKEUP alarm whose intent goes to AlarmReceiver, with the package name as its
 * action. Each firing raises the value stored under Brojac by one, unlocks that ringtone, posts
 * notification 1250 and, while a ringtone is still locked, schedules the next alarm. A boot
 * broadcast schedules again from the stored value without changing it. The tests fire each alarm
 * by hand.
 */
package com.dalridex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalridex.alarm.AlarmReceiver;
import com.dalridex.model.RingtoneItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 8: the locked ringtones unlock one alarm at a time. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/** The system's part: the alarm is due, so it leaves the schedule and its intent is sent. */
	void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		// Cancelling first takes the alarm off the shadow schedule, as a due alarm leaves it;
		// otherwise getNextScheduledAlarm would return the same alarm again.
		PendingIntent operation = alarm.operation;
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
		operation.send();
		// Runs the broadcast delivery queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachAlarmUnlocksTheNextRingtoneUntilNoneIsLeft() throws Exception {
		Robolectric.buildActivity(HomeActivity.class).setup();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals(app.getPackageName(), intent.getAction());

		// Each firing moves the stored value up by one, to 10, then 11, then 12, and unlocks list
		// index value - 1; after the 12th no alarm is left.
		for (int unlocked = 10; unlocked <= 12; unlocked++) {
			fire(alarm);
			assertEquals(unlocked, MyApplication.prefs.getInt("Brojac", 0));
			assertEquals(RingtoneItem.State.UNLOCKED, MyApplication.listOfRingtones.get(unlocked - 1).state);
			Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(1250);
			assertEquals(app.getString(R.string.notif_title), shadowOf(notification).getContentTitle().toString());
			alarm = alarms.getNextScheduledAlarm();
			if (unlocked < 12) {
				assertEquals(RingtoneItem.State.LOCKED, MyApplication.listOfRingtones.get(unlocked).state);
				assertNotNull(alarm);
			}
		}
		assertNull(alarm);

		// With all unlocked, a reboot schedules nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void rebootSchedulesTheAlarmAgainWithoutMovingTheCounter() {
		// The value is set to 10 and no activity is opened; after the boot broadcast an alarm
		// exists, the value is still 10 and index 10 is still locked.
		MyApplication.editor.putInt("Brojac", 10).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(app.getPackageName(), shadowOf(alarm.operation).getSavedIntent().getAction());
		assertEquals(10, MyApplication.prefs.getInt("Brojac", 0));
		assertEquals(RingtoneItem.State.LOCKED, MyApplication.listOfRingtones.get(10).state);
	}
}
