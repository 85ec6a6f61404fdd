package com.dalridex;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Keeps one app-open ad loaded and shows it over the activity in front when asked. The next ad
 * is loaded once the shown one is gone.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {

	private final MyApplication myApplication;
	private AppOpenAd appOpenAd;
	private Activity currentActivity;

	public interface OnShowAdCompleteListener {
		void onShowAdComplete();
	}

	public AppOpenManager(MyApplication myApplication) {
		this.myApplication = myApplication;
		myApplication.registerActivityLifecycleCallbacks(this);
		fetchAd();
	}

	private void fetchAd() {
		AppOpenAd.load(myApplication, myApplication.getString(R.string.appOpenAdId),
				new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
					@Override
					public void onAdLoaded(AppOpenAd ad) {
						appOpenAd = ad;
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						appOpenAd = null;
					}
				});
	}

	public boolean isAdAvailable() {
		return appOpenAd != null;
	}

	/**
	 * Shows the loaded ad and tells the listener when it is dismissed or fails to show; with no
	 * ad or no activity in front, tells it at once.
	 */
	public void showAdIfAvailable(OnShowAdCompleteListener listener) {
		if (!isAdAvailable() || currentActivity == null) {
			listener.onShowAdComplete();
			return;
		}
		AppOpenAd ad = appOpenAd;
		appOpenAd = null;
		ad.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				listener.onShowAdComplete();
				fetchAd();
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				listener.onShowAdComplete();
				fetchAd();
			}
		});
		ad.show(currentActivity);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}
}
