package com.dalridex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app the way the host does: the application from the manifest, then HomeActivity as
 * the launcher. The host plays no sound, so the media player is told each file's length. It
 * prints each row that the list shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StartApp {

	@Test
	public void start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		RecyclerView list = home.findViewById(R.id.rintoneList);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = row.findViewById(R.id.txtRingtoneTitle);
			if (title == null) {
				System.out.println(i + "  [ad] " + ((TextView) row.findViewById(R.id.nativeTitle)).getText());
			} else {
				TextView size = row.findViewById(R.id.txtRingtoneSize);
				System.out.println(i + "  " + title.getText() + "  |  " + size.getText()
						+ (row.getAlpha() < 1f ? "  |  locked" : ""));
			}
		}
	}
}
