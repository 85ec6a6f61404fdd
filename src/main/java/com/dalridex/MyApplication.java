/*
 * Sets up app-wide state once per process: initializes Mobile Ads and the app-open manager,
 * records screen metrics, loads optional fonts and scans the "ringtones" asset folder into static
 * arrays and a list. HomeActivity reads these statics: the list, brojac, MELODIES_COUNT, the
 * preferences name and the banner helper. onCreate has to set prefs and FIRST_LOCKED_INDEX before
 * getMelodiesFromAssets, because the lock split depends on both.
 */
package com.dalridex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.dalridex.model.RingtoneItem;

import java.io.IOException;
import java.util.ArrayList;

public class MyApplication extends MultiDexApplication {

	public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 0x00012001;
	public static final String SHARED_PREF_NAME = "bb7_ringtones";
	public static Typeface customTitle;
	public static Typeface customRest;
	public static Typeface customAltTitle;
	public static Typeface customAltRest;
	public static int screenWidth;
	public static int screenHeight;
	public static ArrayList<RingtoneItem> listOfRingtones;
	public static String[] arrayOfMelodyNames;
	public static String[] arrayOfMelodyResources;
	public static Integer[] arrayOfRingtoneState;
	public static float screenDensity;
	public static SharedPreferences.Editor editor;
	public static SharedPreferences prefs;
	public static AppOpenManager appOpenManager;
	/**
	 * Default only; getMelodiesFromAssets overwrites it with the number of asset files.
	 */
	public static int MELODIES_COUNT = 30;
	/**
	 * Overwritten in onCreate from R.integer.numOfLockedRingtones.
	 */
	public static int FIRST_LOCKED_INDEX = 5;
	/**
	 * Items whose index is below this value are unlocked; it is read from "Brojac" in preferences.
	 */
	static int brojac;
	public static int stickeeSize;
	String TITLE_FONT_FROM_ASSET;
	String REST_FONT_FROM_ASSET;
	String NOTIF_COUNTER_FILE = ".notif_counter.dat";
	String NOTIF_COUNTER_FOLDER_NAME = "download";

	@Override
	public void onCreate() {
		super.onCreate();
		MobileAds.initialize(this);
		appOpenManager = new AppOpenManager(this);

		// The folder name becomes the package name.
		NOTIF_COUNTER_FOLDER_NAME = getPackageName();
		// Gives each package its own hidden counter file name, for example
		// ".com.dalridex_nc.dat".
		NOTIF_COUNTER_FILE = "." + getPackageName() + "_nc.dat";
		FIRST_LOCKED_INDEX = getResources().getInteger(R.integer.numOfLockedRingtones);

		prefs = this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();

		// One fifth of the screen width, rounded, for example 1080 px gives 216.
		stickeeSize = Math.round(getBaseContext().getResources().getDisplayMetrics().widthPixels
				/ 5f);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		screenDensity = metrics.density;

		loadCustomFonts();

		getMelodiesFromAssets(getApplicationContext(), "ringtones");
	}

	/**
	 * Title fonts fall back to Typeface.DEFAULT, while the rest fonts stay null unless loaded.
	 * Each asset is opened and closed first, so a missing file reaches the catch. If the main font
	 * is missing, the alternate is still tried in the catch.
	 */
	void loadCustomFonts() {
		customAltTitle = Typeface.DEFAULT;
		customTitle = Typeface.DEFAULT;

		// Custom fonts load only when the resource says YES, in any letter case.
		if (getString(R.string.useCustomFonts).equalsIgnoreCase("YES")) {

			AssetManager assetManager = getResources().getAssets();
			TITLE_FONT_FROM_ASSET = "fonts/" + getString(R.string.title_custom_font);
			REST_FONT_FROM_ASSET = "fonts/" + getString(R.string.rest_custom_font);

			try {
				assetManager.open(TITLE_FONT_FROM_ASSET).close();
				customTitle = Typeface.createFromAsset(getAssets(), TITLE_FONT_FROM_ASSET);
				TITLE_FONT_FROM_ASSET = "fonts/" + getString(R.string.alt_title_custom_font);
				assetManager.open(TITLE_FONT_FROM_ASSET).close();
				customAltTitle = Typeface.createFromAsset(getAssets(), TITLE_FONT_FROM_ASSET);
			} catch (IOException e) {
				e.printStackTrace();
				TITLE_FONT_FROM_ASSET = "fonts/" + getString(R.string.alt_title_custom_font);
				try {
					assetManager.open(TITLE_FONT_FROM_ASSET).close();
					customAltTitle = Typeface.createFromAsset(getAssets(), TITLE_FONT_FROM_ASSET);
				} catch (IOException exeption) {
					exeption.printStackTrace();
				}
			}

			try {
				assetManager.open(REST_FONT_FROM_ASSET).close();
				customRest = Typeface.createFromAsset(getAssets(), REST_FONT_FROM_ASSET);
				REST_FONT_FROM_ASSET = "fonts/" + getString(R.string.alt_rest_custom_font);
				assetManager.open(REST_FONT_FROM_ASSET).close();
				customAltRest = Typeface.createFromAsset(getAssets(), REST_FONT_FROM_ASSET);
			} catch (IOException e) {
				e.printStackTrace();
				REST_FONT_FROM_ASSET = "fonts/" + getString(R.string.alt_rest_custom_font);
				try {
					assetManager.open(REST_FONT_FROM_ASSET).close();
					customAltRest = Typeface.createFromAsset(getAssets(), REST_FONT_FROM_ASSET);
				} catch (IOException exeption) {
					exeption.printStackTrace();
				}
			}
		}
	}

	public void getMelodiesFromAssets(Context context, String folder) {
		if (listOfRingtones != null) {
			listOfRingtones = null;
		}
		listOfRingtones = new ArrayList<RingtoneItem>();

		try {
			String[] list = context.getAssets().list(folder);
			// The count comes from the number of entries found in the folder.
			MELODIES_COUNT = list.length;

			// With 30 files and FIRST_LOCKED_INDEX 5 and nothing stored, brojac is 25, so indices
			// 0 to 24 are unlocked and 25 to 29 are locked.
			brojac = prefs.getInt("Brojac", MELODIES_COUNT - FIRST_LOCKED_INDEX);

			arrayOfRingtoneState = new Integer[MELODIES_COUNT];
			arrayOfMelodyNames = new String[list.length];
			arrayOfMelodyResources = new String[list.length];
			for (int i = 0; i < list.length; i++) {
				String val = list[i];
				arrayOfMelodyResources[i] = folder + "/" + val;
				arrayOfMelodyNames[i] = val;

				// openFd throws IOException for an asset stored compressed; that ends the loop and
				// leaves the list holding only the items added so far.
				AssetFileDescriptor descriptor = this.getAssets()
						.openFd(arrayOfMelodyResources[i]);
				if (i < brojac) {
					// 1 marks unlocked and -1 marks locked, matching each item's State.
					arrayOfRingtoneState[i] = 1;
					// Size is in whole kilobytes by integer division, so 50,000 bytes gives "48".
					listOfRingtones.add(new RingtoneItem(arrayOfMelodyNames[i],
							String.valueOf(descriptor.getLength() / 1024),
							arrayOfMelodyResources[i], RingtoneItem.State.UNLOCKED));
				} else {
					arrayOfRingtoneState[i] = -1;
					listOfRingtones.add(new RingtoneItem(arrayOfMelodyNames[i],
							String.valueOf(descriptor.getLength() / 1024),
							arrayOfMelodyResources[i], RingtoneItem.State.LOCKED));
				}
				descriptor.close();

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The third argument is a switch: a banner is built only for "ON", in any letter case, and its
	 * unit id always comes from R.string.banner.
	 */
	public static void initAdMobBanner(Context context, final RelativeLayout rlBannerHolder,
			String enableBanner) {
		if (enableBanner.equalsIgnoreCase("ON")) {
			AdView adView = new AdView(context);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(context.getString(R.string.banner));
			rlBannerHolder.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

	}

	public static float convertDpToPixel(float dp, Context context) {
		// Scales by densityDpi / 160, so at 480 dpi 16 dp becomes 48 px.
		return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

}
