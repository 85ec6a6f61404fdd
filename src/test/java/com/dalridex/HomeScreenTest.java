/*
 * Drives HomeActivity under Robolectric on a tall screen and checks the list built from the
 * ringtone assets, its ringtone and ad rows, playback, volume syncing, the tutorial toast and the
 * settings button. Tests either build the activity themselves or call open(), which also runs the
 * main looper past the loading screen; row() then forces a layout so that the wanted position has
 * a bound holder. Static state on MyApplication and HomeActivity, such as the ringtone list, the
 * player, the playing position and the adapter, is read directly.
 */
package com.dalridex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalridex.model.RingtoneItem;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 7 and 9: the start, the loading screen, the list, preview, volume, tutorial. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class HomeScreenTest {

	/**
	 * Read from the assets folder on disk, relative to the working directory; tests compare it
	 * with the app's list position by position.
	 */
	static final String[] ASSETS = new File("src/main/assets/ringtones").list();

	@Before
	public void sortAssets() {
		Arrays.sort(ASSETS);
		// Each source the player opens reports a 2000 ms length and no preparation delay, so a
		// tune ends by itself about 2 s after it starts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	static HomeActivity open() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// 3100 ms is enough for the loading screen to be gone, as
		// loadingScreenFillsItsDotsThenGoes shows after 1500 + 1600 ms.
		idle(3100);
		return home;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static View row(HomeActivity home, int position) {
		RecyclerView list = home.findViewById(R.id.rintoneList);
		// An exact 720 x 3200 px measure and layout make the list bind enough rows for position 13
		// to have a holder; without it findViewHolderForAdapterPosition can return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 3200);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	static int image(View row, int id) {
		// Returns the resource id that the ImageView's drawable was created from, so tests can
		// compare it with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startBuildsTheListFromTheAssetsWithTheLastOnesLocked() {
		assertEquals(ASSETS.length, MyApplication.listOfRingtones.size());
		// The last numOfLockedRingtones assets start LOCKED; with 12 files and 3 locked, for
		// example, indexes 9 to 11 are locked.
		int locked = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.numOfLockedRingtones);
		for (int i = 0; i < ASSETS.length; i++) {
			RingtoneItem item = MyApplication.listOfRingtones.get(i);
			assertEquals(ASSETS[i], item.title);
			assertEquals("ringtones/" + ASSETS[i], item.resource);
			// info holds the size in whole KB, since integer division drops the remainder.
			assertEquals(String.valueOf(new File("src/main/assets/ringtones", ASSETS[i]).length() / 1024), item.info);
			assertEquals(i >= ASSETS.length - locked ? RingtoneItem.State.LOCKED : RingtoneItem.State.UNLOCKED, item.state);
		}
		assertNotNull(MyApplication.customTitle);
		assertNotNull(MyApplication.customAltRest);

		// A stored counter says how many are unlocked.
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// Storing ASSETS.length - 1 and rebuilding the list leaves only the last ringtone locked,
		// so once a value is stored it decides the split, not the resource integer.
		MyApplication.editor.putInt("Brojac", ASSETS.length - 1).commit();
		app.getMelodiesFromAssets(app, "ringtones");
		assertEquals(RingtoneItem.State.UNLOCKED, MyApplication.listOfRingtones.get(ASSETS.length - 2).state);
		assertEquals(RingtoneItem.State.LOCKED, MyApplication.listOfRingtones.get(ASSETS.length - 1).state);
	}

	@Test
	public void loadingScreenFillsItsDotsThenGoes() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View container = home.findViewById(R.id.flLoadingScreenContainer);
		LinearLayout dots = home.findViewById(R.id.llLoadingBarContainer);
		// The loading bar holds 10 dot images, and each dot's tag records whether it is full.
		assertEquals(10, dots.getChildCount());
		idle(1500);
		assertEquals(View.VISIBLE, container.getVisibility());
		int full = 0;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if ((Boolean) dots.getChildAt(i).getTag()) {
				full++;
				assertEquals(R.drawable.loader_8_full, shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
			}
		}
		// At 1500 ms the bar is part way: more than 2 dots are full and fewer than 10.
		assertTrue(full > 2 && full < 10);
		idle(1600);
		assertEquals(View.GONE, container.getVisibility());
	}

	@Test
	public void listShowsRingtoneRowsAndAdRows() {
		HomeActivity home = open();
		// Maps adapter position to asset index, with -1 marking an ad row; the ads sit at
		// positions 2 and 11, so asset i is at position i below 2, i + 1 from 2 to 9, and i + 2
		// from 10 on.
		int[] ringtoneAt = {0, 1, -1, 2, 3, 4, 5, 6, 7, 8, 9, -1, 10, 11};
		for (int position = 0; position < ringtoneAt.length; position++) {
			View row = row(home, position);
			int i = ringtoneAt[position];
			if (i < 0) {
				TextView title = row.findViewById(R.id.nativeTitle);
				assertEquals(position == 2 ? "Ad 1" : "Ad 2", title.getText().toString());
				assertEquals(home.getColor(R.color.main_native_title_text_color), title.getCurrentTextColor());
				assertEquals(View.VISIBLE, row.findViewById(R.id.nativeContainer).getVisibility());
				// The home list uses the small native size, so the media view is hidden.
				assertEquals(View.GONE, row.findViewById(R.id.mediaContainer).getVisibility());
				continue;
			}
			assertEquals(ASSETS[i].replace(".mp3", ""), ((TextView) row.findViewById(R.id.txtRingtoneTitle)).getText().toString());
			assertEquals(new File("src/main/assets/ringtones", ASSETS[i]).length() / 1024 + "KB - mp3",
					((TextView) row.findViewById(R.id.txtRingtoneSize)).getText().toString());
			// Locked rows, asset index 9 and up, are drawn at half alpha with the plain play
			// drawable instead of the selector.
			assertEquals(i >= 9 ? 0.5f : 1f, row.getAlpha(), 0f);
			assertEquals(i >= 9 ? R.drawable.play : R.drawable.btn_play_selector, image(row, R.id.btnPlay));
		}
	}

	@Test
	public void tappingRowsPlaysSwitchesAndStops() {
		HomeActivity home = open();
		row(home, 0).performClick();
		idle(100);
		assertTrue(HomeActivity.mMediaPlayer.isPlaying());
		assertEquals(R.drawable.btn_stop_selector, image(row(home, 0), R.id.btnPlay));

		// A second tap on the playing row stops it and puts the play selector back.
		row(home, 0).performClick();
		idle(100);
		assertFalse(HomeActivity.mMediaPlayer.isPlaying());
		assertEquals(R.drawable.btn_play_selector, image(row(home, 0), R.id.btnPlay));

		row(home, 0).performClick();
		idle(100);
		// A tap on another row moves playback there and resets the first row's button.
		row(home, 3).performClick();
		idle(100);
		assertEquals(3, HomeActivity.mPlayingPosition);
		assertTrue(HomeActivity.mMediaPlayer.isPlaying());
		assertEquals(R.drawable.btn_play_selector, image(row(home, 0), R.id.btnPlay));
		assertEquals(R.drawable.btn_stop_selector, image(row(home, 3), R.id.btnPlay));

		// Playback runs out after the 2 s the host gives each file.
		idle(2500);
		// 2500 ms passes the 2000 ms length, so completion resets the position to NOT_PLAYING.
		assertEquals(HomeActivity.NOT_PLAYING, HomeActivity.mPlayingPosition);
		assertEquals(R.drawable.btn_play_selector, image(row(home, 3), R.id.btnPlay));
	}

	@Test
	public void aNewScreenReleasesThePlayerOfTheOldOne() {
		ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
		idle(3100);
		row(screen.get(), 0).performClick();
		MediaPlayer old = HomeActivity.mMediaPlayer;
		// recreate destroys the old activity and builds a new one; the old player has to end up in
		// END, released, and the new one starts silent.
		screen.recreate();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
		assertFalse(HomeActivity.mMediaPlayer.isPlaying());
	}

	@Test
	public void tappingALockedRowOnlySaysItIsLocked() {
		HomeActivity home = open();
		// Position 13 holds asset 11, the last ringtone, which is locked.
		row(home, 13).performClick();
		idle(100);
		assertEquals(home.getString(R.string.ringtone_locked), ShadowToast.getTextOfLatestToast());
		assertFalse(HomeActivity.mMediaPlayer.isPlaying());
		assertEquals(HomeActivity.NOT_PLAYING, HomeActivity.mPlayingPosition);
	}

	@Test
	public void volumeBarAndMusicVolumeFollowEachOther() {
		ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = screen.get();
		AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = home.findViewById(R.id.seekBar);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
		// Setting the progress in code still runs the bar's listener, which writes the music
		// stream volume.
		bar.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Another app turns the volume up; the system writes the setting and notifies.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// The test sends the change notice on the music-volume setting URI itself, and the
		// screen's observer then reads the new volume back into the bar.
		home.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
		idle(10);
		assertEquals(7, bar.getProgress());

		// A closed screen stops watching the volume.
		screen.pause().stop().destroy();
		// After destroy no observer is left under Settings.System, so the screen unregisters what
		// it registered.
		assertTrue(shadowOf(home.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
	}

	@Test
	public void tutorialToastShowsOnTheFirstTwoLaunchesOnly() {
		String tutorial = RuntimeEnvironment.getApplication().getString(R.string.txt_tutorial);
		// Three launches inside one test share whatever the app uses to count launches, so the
		// toast shows on launches 1 and 2 and not on 3.
		for (int launch = 1; launch <= 3; launch++) {
			ShadowToast.reset();
			open();
			idle(1000);
			assertEquals(launch <= 2, ShadowToast.showedToast(tutorial));
		}
	}

	@Test
	public void settingsButtonOpensSettingsForThatRingtoneOnce() {
		HomeActivity home = open();
		// A row recycled from an unlocked ringtone to a locked one opens nothing.
		RecyclerView.ViewHolder recycled = HomeActivity.customAdapter.createViewHolder(home.findViewById(R.id.rintoneList), 0);
		HomeActivity.customAdapter.bindViewHolder(recycled, 1);
		HomeActivity.customAdapter.bindViewHolder(recycled, 13);
		recycled.itemView.findViewById(R.id.btnSettings).performClick();
		// Nothing starts, so the click reads the row's latest binding, locked position 13, rather
		// than the first one.
		assertNull(shadowOf(home).getNextStartedActivity());

		row(home, 1).findViewById(R.id.btnSettings).performClick();
		// Two taps in a row start SettingsActivity only once, and position 1 passes asset 1 with
		// its extension.
		row(home, 1).findViewById(R.id.btnSettings).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(ASSETS[1], started.getStringExtra("ringtoneNameWithExtension"));
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
