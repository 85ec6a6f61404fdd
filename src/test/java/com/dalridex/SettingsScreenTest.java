/*
 * Drives SettingsActivity for one asset under Robolectric and plays the user's and the system's
 * part through shadows: the write-settings app-op, runtime permissions, dialog buttons, activity
 * results and resolved intents. Each test opens the screen with the file name as an extra, acts by
 * clicks or calls to onRequestPermissionsResult, and then reads back the latest toast, the latest
 * dialog, the next started intent, or the inserts and updates that the content resolver recorded.
 * The cases are setting system sounds and a contact ringtone, the permission paths, outgoing links
 * and the ads.
 */
package com.dalridex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 16: the settings screen of one ringtone. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	static final String TONE = "Fire Truck";
	final Application app = RuntimeEnvironment.getApplication();

	SettingsActivity open() {
		// The extra carries the name with .mp3, while the toasts show TONE alone, so the screen
		// drops the extension when it shows the name.
		Intent intent = new Intent(app, SettingsActivity.class).putExtra("ringtoneNameWithExtension", TONE + ".mp3");
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** The system's part: the user's answer on the write-settings screen. */
	void allowWriteSettings(boolean allowed) {
		// With MODE_ERRORED the screen treats the grant as missing: it shows a dialog and sets
		// nothing.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static String dialogMessage() {
		// Reads the latest dialog shown anywhere, so only the most recent dialog is checked.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps the dialog's positive button and returns the screen that it starts. */
	static Intent confirm(SettingsActivity settings) {
		// The loop body is empty because each call removes one intent; draining them means the
		// intent returned below is the one the button starts.
		while (shadowOf(settings).getNextStartedActivity() != null) {
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle(0) runs the work posted to the main looper without moving the clock.
		idle(0);
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void setAsRingtoneNotificationAndAlarm() {
		allowWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SettingsActivity settings = open();
		// The three arrays run in parallel: row i sets sound type i and shows message i.
		int[] rows = {R.id.rlSetAsRingtone, R.id.rlSetAsNotification, R.id.rlSetAsAlarm};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		int[] messages = {R.string.successfully_set_ringtone, R.string.successfully_set_notification, R.string.successfully_set_alarm};
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(settings, types[i]);
			// The default URI belongs to the media provider, so the file is registered in
			// MediaStore before it becomes the default.
			assertEquals("media", uri.getAuthority());
			assertEquals("'" + TONE + "' " + settings.getString(messages[i]), ShadowToast.getTextOfLatestToast());
		}
		// The asset is copied into the app's external ringtones folder; the equal length shows a
		// full copy, and the first recorded insert has the title without extension and the copied
		// size.
		File copy = new File(settings.getExternalFilesDir(Environment.DIRECTORY_RINGTONES), TONE + ".mp3");
		assertEquals(new File("src/main/assets/ringtones", TONE + ".mp3").length(), copy.length());
		ContentValues inserted = shadowOf(settings.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(TONE, inserted.getAsString("title"));
		assertEquals(copy.length(), (long) inserted.getAsLong("_size"));
	}

	@Test
	public void withoutTheWriteSettingsGrantItAsksAndSetsNothing() {
		allowWriteSettings(false);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SettingsActivity settings = open();
		settings.findViewById(R.id.rlSetAsRingtone).performClick();
		assertEquals(settings.getString(R.string.r_permission_writesettings_ringtone_settings), dialogMessage());
		// Nothing is set while the dialog waits; confirming it opens the system write-settings
		// screen for this package.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(settings, RingtoneManager.TYPE_RINGTONE));
		Intent asked = confirm(settings);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
		assertEquals("package:" + settings.getPackageName(), asked.getDataString());

		// The user allows it and comes back: the storage permission is next.
		allowWriteSettings(true);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result from that screen leads to the next check, so with storage now denied the
		// screen asks for the storage permission.
		shadowOf(settings).receiveResult(asked, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void setAsContactRingtone() {
		allowWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SettingsActivity settings = open();
		settings.findViewById(R.id.rlSetAsContact).performClick();
		// The contacts permission is asked for first, before anything is written.
		assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
		// The test passes request code 101 with the contacts grant, and the screen then opens the
		// contact picker.
		settings.onRequestPermissionsResult(101, new String[] {Manifest.permission.WRITE_CONTACTS},
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent picker = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, picker.getType());

		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42")));
		ShadowContentResolver.UpdateStatement update = shadowOf(settings.getContentResolver()).getUpdateStatements()
				.stream().filter(s -> s.getUri().getAuthority().equals(ContactsContract.AUTHORITY)).findFirst().get();
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42"), update.getUri());
		String ringtone = update.getContentValues().getAsString(ContactsContract.Data.CUSTOM_RINGTONE);
		assertEquals("media", Uri.parse(ringtone).getAuthority());
		// The contact toast shows the name without quotes, unlike the toasts for system sounds.
		assertEquals(TONE + " " + settings.getString(R.string.successfully_set_ringtone), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedPermissionsLeadToARationaleOrToTheAppSettings() {
		allowWriteSettings(true);
		SettingsActivity settings = open();
		// Storage is not granted here, so the alarm click first asks for WRITE_EXTERNAL_STORAGE.
		settings.findViewById(R.id.rlSetAsAlarm).performClick();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
		PackageManager pm = settings.getPackageManager();

		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		int[] denied = {PackageManager.PERMISSION_DENIED};

		// When a rationale is due, a denial shows the explanation dialog, and confirming it makes
		// a fresh request, a new object.
		shadowOf(pm).setShouldShowRequestPermissionRationale(storage[0], true);
		settings.onRequestPermissionsResult(102, storage, denied);
		assertEquals(settings.getString(R.string.r_permission_storage_ringtone), dialogMessage());
		Object firstRequest = shadowOf(settings).getLastRequestedPermission();
		confirm(settings);
		assertNotSame(firstRequest, shadowOf(settings).getLastRequestedPermission());
		assertEquals(storage[0], shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

		// When no rationale is due, a denial sends the user to this package's app details screen
		// instead.
		shadowOf(pm).setShouldShowRequestPermissionRationale(storage[0], false);
		settings.onRequestPermissionsResult(102, storage, denied);
		assertEquals(settings.getString(R.string.r_permission_storage_ringtone_settings), dialogMessage());
		Intent details = confirm(settings);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:" + settings.getPackageName(), details.getDataString());

		// Storage is allowed in the app settings: coming back finishes the job that was asked for.
		shadowOf(app).grantPermissions(storage);
		shadowOf(settings).receiveResult(details, Activity.RESULT_OK, null);
		assertEquals("'" + TONE + "' " + settings.getString(R.string.successfully_set_alarm), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareMoreAppsAndPrivacyPolicyOpenTheirLinks() {
		SettingsActivity settings = open();
		settings.findViewById(R.id.rlShareApp).performClick();
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Sharing goes through a chooser whose inner intent carries the store link for this
		// package.
		assertEquals("https://play.google.com/store/apps/details?id=" + settings.getPackageName(),
				share.getStringExtra(Intent.EXTRA_TEXT));

		settings.findViewById(R.id.rlMoreApps).performClick();
		// More apps first tries a market URI built from the publisher name in the resources.
		assertEquals("market://search?q=pub:" + settings.getString(R.string.moreAppsChannel),
				shadowOf(settings).getNextStartedActivity().getDataString());

		settings.findViewById(R.id.txtPrivacyPolicy).performClick();
		assertEquals(settings.getString(R.string.privacyPolicyUrl), shadowOf(settings).getNextStartedActivity().getDataString());
	}

	@Test
	public void moreAppsFallsBackToTheWebThenToAToast() {
		SettingsActivity settings = open();
		// checkActivities(true) makes starting an intent that nothing handles fail, so with no
		// handler for the market URI or the web URI the screen shows gp_error.
		shadowOf(app).checkActivities(true);
		settings.findViewById(R.id.rlMoreApps).performClick();
		assertEquals(settings.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast());

		Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/search?q=pub:" + settings.getString(R.string.moreAppsChannel)));
		// A browser is registered for the http search URI only, so the market URI still fails and
		// the web fallback is started.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(web, browser);
		settings.findViewById(R.id.rlMoreApps).performClick();
		assertEquals(web.getDataString(), shadowOf(settings).getNextStartedActivity().getDataString());
	}

	@Test
	public void nativeAdSitsMidListAndBackShowsTheInterstitial() {
		SettingsActivity settings = open();
		LinearLayout content = settings.findViewById(R.id.llContent);
		// The native ad is the fourth child of llContent, tagged first_native_tag, and it shows
		// its spinner until the ad arrives.
		View ad = content.getChildAt(3);
		assertEquals("first_native_tag", ad.getTag());
		assertEquals(View.VISIBLE, ad.findViewById(R.id.progressBarP).getVisibility());
		// After a second of looper time the ad is drawn in the settings screen's title and
		// call-to-action colours, and the spinner is gone.
		idle(1000);
		TextView title = ad.findViewById(R.id.nativeTitle);
		assertEquals("Ad 1", title.getText().toString());
		assertEquals(settings.getColor(R.color.settings_native_title_text_color), title.getCurrentTextColor());
		assertEquals(settings.getColor(R.color.settings_cta_text_color),
				((TextView) ad.findViewById(R.id.nativeCTA)).getCurrentTextColor());
		assertEquals(View.GONE, ad.findViewById(R.id.progressBarP).getVisibility());

		// After back the screen holds no interstitial and is finishing.
		settings.onBackPressed();
		assertNull(settings.interstitialAd);
		assertTrue(settings.isFinishing());
	}
}
