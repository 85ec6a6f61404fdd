/*
 * Shows the ringtone list copied from MyApplication, with native ad slots mixed in, a banner, a
 * volume slider for the music stream, and an interstitial shown at random when a ringtone stops.
 * init must run before initNativeAd, because init fills mData and creates customAdapter, both of
 * which the native ad callback writes to. The static MediaPlayer is shared with the adapter and
 * follows the lifecycle: onStop pauses it and sets isPlayerPaused, onResume restarts only that
 * paused playback, and it is released when the activity is finishing. The settings observer
 * registered in init keeps the slider in step with system volume changes until onDestroy
 * unregisters it.
 */
package com.dalridex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.brariro.helpers.LoadingScreen;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.dalridex.adapter.AdapterWithAdMobNative;
import com.dalridex.adapter.CustomListAdapterAdMob;
import com.dalridex.alarm.AlarmService;

import java.util.ArrayList;
import java.util.Random;

public class HomeActivity extends Activity implements CustomListAdapterAdMob.IRingtoneStoppedCallback {

	/**
	 * Sentinel stored in mPlayingPosition when no row is playing; init resets to it on each
	 * create.
	 */
	public static final int NOT_PLAYING = -1;
	SeekBar volumeSeekbar = null;
	AudioManager audioManager = null;
	public static int mPlayingPosition;
	public static String currentPlayingRingtoneID;
	public static MediaPlayer mMediaPlayer;
	public static boolean isLockedForSettingsPressed;
	public static CustomListAdapterAdMob customAdapter;
	RecyclerView mListOfRingtones;
	boolean isPlayerPaused = false;
	/**
	 * Holds ringtone items, EmptyItem placeholders and loaded NativeAd objects in display order;
	 * init replaces it with a fresh copy of the application list.
	 */
	ArrayList<Object> mData = new ArrayList<>();
	/**
	 * Indices in mData where ad slots sit, in ascending order; the ad loader callback fills them
	 * in the same order.
	 */
	ArrayList<Integer> nativePositions = new ArrayList<>();
	ArrayList<NativeAd> nativeAds = new ArrayList<>();
	AdLoader nativeAdLoader;
	RelativeLayout rlAdViewHolder;
	SharedPreferences mSharedPreferences;
	SharedPreferences.Editor editor;
	// INTERSTITIAL
	InterstitialAd interstitialAd;
	boolean isPaused = false;
	boolean isInActivity;
	private LoadingScreen mLoadingScreenView;
	SettingsContentObserver mSettingsContentObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_home);

		// SHOW LOADING SCREEN

		mLoadingScreenView = new LoadingScreen(this, R.layout.loading_8,
				findViewById(R.id.flLoadingScreenContainer));
		// Started before init so it covers setup; onBackPressed stops its timer and onStop removes
		// it.
		mLoadingScreenView.startLoadingScreen();

		init();
		MyApplication.initAdMobBanner(this, rlAdViewHolder,
				getString(R.string.adMob_banner_main_activity));
		if (getResources().getBoolean(R.bool.nativesRingtones)) {
			initNativeAd();
		}

		// Only one interstitial load is started here; later loads come only from the dismissal
		// callback.
		initInterstitialAd();
	}

	@Override
	public void onBackPressed() {
		mLoadingScreenView.stopLoadingScreenTimer();
		super.onBackPressed();
	}

	/**
	 * On success the ad is stored and given a callback: showing clears the field, and dismissal
	 * loads the next ad. A failed load leaves the field null, so the onRingtoneStopped methods
	 * skip showing until some later load succeeds.
	 */
	private void initInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this, getString(R.string.interstitialId), adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull InterstitialAd mInterstitialAd) {
						HomeActivity.this.interstitialAd = mInterstitialAd;
						HomeActivity.this.interstitialAd
								.setFullScreenContentCallback(new FullScreenContentCallback() {
									@Override
									public void onAdDismissedFullScreenContent() {
										Log.d("TAG", "The ad was dismissed.");
										initInterstitialAd();
									}

									@Override
									public void onAdFailedToShowFullScreenContent(
											AdError adError) {
										Log.d("TAG", "The ad failed to show.");
									}

									@Override
									public void onAdShowedFullScreenContent() {
										// Cleared as soon as the ad is on screen, so a second
										// ringtone stop cannot show the same ad again.
										interstitialAd = null;
										Log.d("TAG", "The ad was shown.");
									}
								});
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						interstitialAd = null;
					}
				});
	}

	/**
	 * Slots go at index 2, then every 9th item. For a 20-item list, the loop adds 11 at i = 9 and
	 * 20 at i = 18, giving [2, 11, 20]. Inserting in ascending order shifts the later items, so
	 * each placeholder lands exactly at its index, with 8 ringtones between slots.
	 */
	private void initNativeAd() {
		int period = 9;

		// add adds positions
		nativePositions.add(2);
		int nextPosition = 3;
		for (int i = 1; i < mData.size(); i++) {
			if (i % period == 0) {
				nativePositions.add(nextPosition);
			}
			nextPosition++;
		}
		for (int i = 0; i < nativePositions.size(); i++) {
			// Skips any slot index that falls beyond the list's current end.
			if (nativePositions.get(i) < mData.size()) {
				mData.add(nativePositions.get(i), new AdapterWithAdMobNative.EmptyItem());
			}
		}
		nativeAdLoader = new AdLoader.Builder(this, getString(R.string.nativeAdId))
				.forNativeAd(unifiedNativeAd -> {

					// Ads come in one at a time; the list is only updated once the loader has
					// finished the whole batch.
					if (!nativeAds.contains(unifiedNativeAd)) {
						nativeAds.add(unifiedNativeAd);

					}
					if (!nativeAdLoader.isLoading()) {
						for (int i = 0; i < nativePositions.size(); i++) {
							// Ad i fills slot i; slots beyond the number of ads received keep
							// their EmptyItem.
							if (i < nativeAds.size()) {
								mData.set(nativePositions.get(i), nativeAds.get(i));
								customAdapter.notifyItemChanged(nativePositions.get(i));
							}
						}

					}

				}).withAdListener(new AdListener() {
				}).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
		// At most 5 ads are requested, however many slots exist.
		int nativesNum = Math.min(nativePositions.size(), 5);

		nativeAdLoader.loadAds(new AdRequest.Builder().build(), nativesNum);

	}

	void init() {
		mSharedPreferences = getSharedPreferences(MyApplication.SHARED_PREF_NAME, MODE_PRIVATE);
		editor = mSharedPreferences.edit();

		// The player is static and shared with the adapter, so each create releases it and
		// replaces it with a fresh one.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayer = new MediaPlayer();

		mPlayingPosition = NOT_PLAYING;
		// Set alarm on first run
		if (mSharedPreferences.getBoolean("PrviPut", true)
				|| (mSharedPreferences.getInt("versionCode", 1) < -1
						&& MyApplication.brojac <= MyApplication.MELODIES_COUNT - 1)) {
			new AlarmService(this).startAlarm();
			editor.putInt("versionCode", -1);
			editor.putBoolean("PrviPut", false);
			editor.apply();
		}

		// show tutorial toast
		int tutorialCounter = mSharedPreferences.getInt("tutorialCounter", 0);
		// The counter goes 0 to 1 and then 1 to 2, so the tip appears on the first two creates
		// only.
		if (tutorialCounter < 2) {
			editor.putInt("tutorialCounter", ++tutorialCounter).apply();
			// Used only as a 4-second delay; onTick does nothing.
			new CountDownTimer(4000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					Toast toast = Toast.makeText(HomeActivity.this,
							HomeActivity.this.getString(R.string.txt_tutorial), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}.start();

		}

		rlAdViewHolder = findViewById(R.id.rlAdViewHolder);
		mListOfRingtones = findViewById(R.id.rintoneList);
		// ArrayList.clone makes a shallow copy, so inserting ad slots leaves
		// MyApplication.listOfRingtones unchanged while sharing its items.
		mData = (ArrayList<Object>) MyApplication.listOfRingtones.clone();

		AdapterWithAdMobNative.NativeAdSettings settings = new AdapterWithAdMobNative.NativeAdSettings();
		settings.setBgdColor(
				ContextCompat.getColor(this, R.color.main_native_background_color));
		settings.setCtaBgdColor(ContextCompat.getColor(this, R.color.main_cta_background_color));
		settings.setCtaStrokeColor(ContextCompat.getColor(this, R.color.main_cta_stroke_color));
		settings.setCtaTextColor(ContextCompat.getColor(this, R.color.main_cta_text_color));
		settings.setTitleColor(ContextCompat.getColor(this, R.color.main_native_title_text_color));
		settings.setRadius(getResources().getBoolean(R.bool.nativesRingtonesCtaRadius));
		settings.setStroke(getResources().getBoolean(R.bool.nativesRingtonesCtaStroke));
		customAdapter = new CustomListAdapterAdMob(this, mListOfRingtones, mData, settings, false);
		mListOfRingtones.setLayoutManager(new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false));
		((SimpleItemAnimator) mListOfRingtones.getItemAnimator()).setSupportsChangeAnimations(false);
		mListOfRingtones.setAdapter(customAdapter);

		mListOfRingtones.setHasFixedSize(true);

		// Any failure in setting up the slider is printed and skipped, so the observer below is
		// still registered.
		try {
			volumeSeekbar = findViewById(R.id.seekBar);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// The slider's range is the stream's own index range, so progress maps 1:1 to volume
			// steps.
			volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Flags 0 changes the volume without showing the system volume panel.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Watches all system settings, descendants included; the Handler is created on the main
		// thread, so onChange runs there and may touch the view.
		mSettingsContentObserver = new SettingsContentObserver(getApplicationContext(), new Handler());
		getApplicationContext().getContentResolver().registerContentObserver(
				Settings.System.CONTENT_URI, true, mSettingsContentObserver);

	}

	@Override
	public void onDestroy() {
		// Must be paired with the registration in init, because the observer is held by the
		// application context and would outlive the activity.
		getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		mLoadingScreenView.removeLoadingScreen();
		super.onStop();
		isInActivity = false;
		// The player is released whenever the screen is finishing. Otherwise playback is paused
		// and flagged, so onResume restarts only what was stopped here.
		if (mMediaPlayer != null && (mMediaPlayer.isPlaying() || isFinishing())) {
			if (isFinishing()) {
				// stop is called only while playing, before release frees the player.
				if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} else {
				mMediaPlayer.pause();
				isPlayerPaused = true;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		isInActivity = true;
		isLockedForSettingsPressed = false;
		// Restarts only playback that onStop paused, so a ringtone the user stopped stays stopped.
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && isPlayerPaused) {
			isPlayerPaused = false;
			mMediaPlayer.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
	}

	@Override
	public void onRingtoneStopped() {
		// Frequency is a percentage: nextInt(100) gives 0 to 99, so a value of 30 shows the ad on
		// about 30 of 100 stops, 0 never, and 100 on every stop when an ad is loaded.
		if (getResources().getInteger(R.integer.stopInterstitialFrequency) > new Random()
				.nextInt(100)) {
			if (interstitialAd != null) {
				interstitialAd.show(this);
			}
		}
	}

	@Override
	public void onRingtoneStoppedAutomatically() {
		// Same percentage test as onRingtoneStopped, using a separate resource for stops the
		// adapter triggers on its own.
		if (getResources()
				.getInteger(R.integer.automaticallyStopInterstitialFrequency) > new Random()
						.nextInt(100)) {
			if (interstitialAd != null) {
				interstitialAd.show(this);
			}
		}
	}

	/**
	 * Re-reads the music stream volume on any system settings change, so the slider follows
	 * hardware volume keys.
	 */
	public class SettingsContentObserver extends ContentObserver {
		private AudioManager audioManager;

		SettingsContentObserver(Context c, Handler handler) {
			super(handler);
			this.audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Changes this app makes itself are not reported back to this observer.
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	}
}
