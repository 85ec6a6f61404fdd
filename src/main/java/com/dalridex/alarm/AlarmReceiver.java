/*
 * Turns each scheduled alarm broadcast into a notification and progressively unlocks ringtones. It
 * reads a counter from the shared preferences in MyApplication. On boot it only reschedules the
 * alarm. On the alarm's own broadcast it posts a notification and marks list items 0 through the
 * counter as UNLOCKED. It then increments and saves the counter, and re-arms AlarmService until
 * the counter passes MELODIES_COUNT - 1.
 */
package com.dalridex.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dalridex.HomeActivity;
import com.dalridex.MyApplication;
import com.dalridex.R;
import com.dalridex.model.RingtoneItem;

public class AlarmReceiver extends BroadcastReceiver {
	NotificationManager notificationManager;
	int notificationCounter;
	/**
	 * One id is used both to create the channel and to build the notification on Android O and
	 * later, so the two must stay equal.
	 */
	private final String CHANNEL_ONE_ID = "com.ringtonesold.one";
	@Override
	public void onReceive(final Context context, Intent intent) {
		// When no value is saved yet, the counter starts at MELODIES_COUNT minus
		// FIRST_LOCKED_INDEX rather than at zero.
		notificationCounter = MyApplication.prefs.getInt("Brojac", (MyApplication.MELODIES_COUNT - MyApplication.FIRST_LOCKED_INDEX));
		// Once the counter exceeds the last index, every broadcast is ignored, so the chain of
		// notifications and alarms stops for good.
		if (intent.getAction() != null && (notificationCounter <= (MyApplication.MELODIES_COUNT - 1))) {
		     if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") || intent.getAction().equalsIgnoreCase(context.getPackageName())) {
					// Alarms registered with AlarmManager are cleared on reboot, so here the chain
					// is only rescheduled, without a notification or a counter change.
					if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
						if (notificationCounter <= (MyApplication.MELODIES_COUNT - 1)) {
							AlarmService tajmer = new AlarmService(context);
							tajmer.stopAlarm();
							tajmer.startAlarm();
						}
					} else if (intent.getAction().equalsIgnoreCase(context.getPackageName())) {
						Intent resultIntent = new Intent(context, HomeActivity.class);
						// NEW_TASK is required to start an activity from a receiver context, and
						// CLEAR_TASK makes a tap open HomeActivity in a fresh task.
						resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
								Intent.FLAG_ACTIVITY_CLEAR_TASK);
						PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						// From Android O a notification must belong to a channel, and creating a
						// channel with an existing id does not add a second one.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							Icon icon=Icon.createWithResource(context, R.drawable.ic_launcher);
							Notification.Action.Builder builder=new Notification.Action.Builder(icon, context.getString(R.string.notif_title), pendingIntent);
							Notification.Builder nb = new Notification.Builder(context, CHANNEL_ONE_ID)
									.setContentTitle(context.getString(R.string.notif_title))
									.setContentText(context.getString(R.string.notif_text))
									.setContentIntent(pendingIntent)
									.setSmallIcon(R.drawable.ic_launcher)
									.addAction(builder.build())
									.setAutoCancel(true);
							NotificationChannel channel = new NotificationChannel(CHANNEL_ONE_ID, context.getResources().getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
							notificationManager.createNotificationChannel(channel);
							// Using the fixed id 1250 makes each new notification replace the
							// previous one instead of stacking.
							notificationManager.notify(1250, nb.build());
						} else {
							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
									.setSmallIcon(R.drawable.ic_launcher)
									.setContentTitle(context.getString(R.string.notif_title))
									.setContentText(context.getString(R.string.notif_text))
									.setDefaults(Notification.DEFAULT_ALL).setContentIntent(pendingIntent)
									.addAction(R.drawable.ic_launcher, context.getString(R.string.notif_icon_text), pendingIntent);
							notificationManager.notify(1250, mBuilder.build());
						}

						// Indices 0 through notificationCounter are unlocked, so a counter of 3
						// unlocks items 0 to 3; this step is skipped when the shared list is empty
						// or null.
						if (MyApplication.listOfRingtones != null && MyApplication.listOfRingtones.size() > 0 && MyApplication.listOfRingtones.size() <= MyApplication.MELODIES_COUNT) {
							for (int i = 0; i < notificationCounter+1; i++) {
								MyApplication.listOfRingtones.get(i).state = RingtoneItem.State.UNLOCKED; //FIXME:Should we set this here?
							}
							// The list is redrawn only when HomeActivity's static adapter exists.
							if (HomeActivity.customAdapter != null) {
								HomeActivity.customAdapter.notifyDataSetChanged();
							}
						}
						AlarmService tajmer = new AlarmService(context);
						// The increment comes before the check, so the alarm is re-armed only
						// while another index remains, and the saved value is what the next
						// broadcast reads.
						notificationCounter++;
						if (notificationCounter <= (MyApplication.MELODIES_COUNT - 1)) {
							tajmer.stopAlarm();
							tajmer.startAlarm();
						}
						MyApplication.editor.putInt("Brojac", notificationCounter);
						MyApplication.editor.commit();
						MyApplication.editor.apply();
					}
				}
			}
	}
}
