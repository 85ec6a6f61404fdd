package com.dalridex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Acts as the click listener for every set-as row, the share and more-apps rows and the privacy
 * policy text; all are registered in onCreate and dispatched by view id in onClick.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

    /**
     * Vertical list of the action rows; setNative inserts the native ad into its middle.
     */
    LinearLayout llContent;
    /**
     * Wrapper around the inflated native ad, created anew each time setNative runs and tagged with
     * FIRST_NATIVE_TAG.
     */
    RelativeLayout rlFirstNative;

    final String FIRST_NATIVE_TAG = "first_native_tag";

    RelativeLayout rlAdViewHolder;
    ScrollView scrollView;

    TextView txtPrivacyPolicy;

    /**
     * Inflater fetched in onCreate; setNative fetches its own local inflater instead.
     */
    LayoutInflater mInflater;

    /**
     * File name including its extension, read from the launching intent. It names both the asset
     * under ringtones/ and the copy in the app's ringtones folder, and dropping its last four
     * characters gives the displayed title.
     */
    String ringtoneNameWithExtension;


    /**
     * Kinds of target a ringtone can be set for. Codes 0 to 2 are the system sound types, and
     * setRingtoneFromExternalStorage relies on that order through a range check; code 3 leads to
     * the contact picker.
     */
    public enum RingtoneType
    {
        RINGTONE(0),
        NOTIFICATION(1),
        ALARM(2),
        CONTACT(3);
        private final int ringtoneType;

        RingtoneType(int ringtone_type) {
            this.ringtoneType = ringtone_type;
        }
        public int getValue() { return ringtoneType; }

    }
    /**
     * Type chosen by the last tap, kept so that a permission or settings round trip can resume the
     * same action; the flow passes the int code rather than the enum.
     */
    int currentRingtoneType=RingtoneType.RINGTONE.getValue();

    /**
     * Request codes shared by requestPermissions and startActivityForResult, so one code can come
     * back through either onRequestPermissionsResult or onActivityResult.
     */
    static final int REQUEST_WRITE_CONTACTS_CODE = 101;
    static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
    static final int REQUEST_WRITE_SETTINGS_CODE = 103;

    /**
     * Reused for every permission dialog; each new dialog replaces the previous builder and the
     * stored dialog.
     */
    AlertDialog.Builder builder;
    AlertDialog mAlertDialog;

    /**
     * Interstitial that is ready to show, or null before loading finishes, after a failed load and
     * once an ad has been shown.
     */
    InterstitialAd interstitialAd;
    /**
     * Set only by onBackPressed just before it shows the ad, so the dismiss callback finishes the
     * activity instead of loading another ad.
     */
    boolean isBackPressed = false;

    /**
     * Binds views, reads the ringtone name, styles the rows, registers click handling and starts
     * banner, native and interstitial ad loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        rlAdViewHolder = findViewById(R.id.rlAdViewHolder);
        llContent = findViewById(R.id.llContent);
        scrollView = findViewById(R.id.scrollView);
        txtPrivacyPolicy = findViewById(R.id.txtPrivacyPolicy);


        // On short screens the row heights are shrunk once the layout has been measured.
        if (MyApplication.screenHeight<=800)
        {

            RelativeLayout rl = findViewById(R.id.rlAdViewHolder);
            ViewTreeObserver vto = rl.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Heights are raw pixels: a screen height of 600 gives 80, and one of 480 or
                    // less gives 50. The inner check repeats the outer guard.
                    int toSetHeight = 50;
                    if (MyApplication.screenHeight<=800)
                    {
                        if (MyApplication.screenHeight>480)
                        {
                            toSetHeight = 80;
                        }
                    }

                    LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) findViewById(R.id.rlSetAsRingtone).getLayoutParams();
                    params1.height = toSetHeight;

                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) findViewById(R.id.rlSetAsContact).getLayoutParams();
                    params2.height = toSetHeight;

                    LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) findViewById(R.id.rlSetAsNotification).getLayoutParams();
                    params3.height = toSetHeight;

                    LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) findViewById(R.id.rlSetAsAlarm).getLayoutParams();
                    params4.height = toSetHeight;

                    LinearLayout.LayoutParams params6 = (LinearLayout.LayoutParams) findViewById(R.id.rlShareApp).getLayoutParams();
                    params6.height = toSetHeight;

                    LinearLayout.LayoutParams params7 = (LinearLayout.LayoutParams) findViewById(R.id.rlMoreApps).getLayoutParams();
                    params7.height = toSetHeight;

                    // Removing the listener keeps the heights from being reapplied on every later
                    // layout pass.
                    rl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        }

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // If the intent carries no extras, the ringtone name stays null.
        Intent intent = getIntent();
        if (intent!=null)
        {
            if (intent.getExtras()!=null)
            {
                ringtoneNameWithExtension = intent.getExtras().getString("ringtoneNameWithExtension");
            }
        }

        txtPrivacyPolicy.setText(R.string.privacyPolicyText);
        // ORs the underline flag into the existing paint flags so that flags already set stay set.
        txtPrivacyPolicy.setPaintFlags(txtPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtPrivacyPolicy.setTextColor(getResources().getColor(R.color.privacyPolicyTextColorSettings));

        TextView textView;
        // Title text views of the six action rows, all set to the app's custom typeface in
        // italics.
        int[] txtViewId = {R.id.txtSetAsRingtone, R.id.txtSetAsContact, R.id.txtSetAsNotification, R.id.txtShareApp, R.id.txtSetAsAlarm, R.id.txtMoreApps};
        for(int i = 0; i < txtViewId.length; i++) {
            textView = findViewById(txtViewId[i]);
            textView.setTypeface(MyApplication.customTitle, Typeface.ITALIC);
        }

        // Each of these views is routed to onClick, so these ids must match the cases there.
        int[] ids = {R.id.rlSetAsRingtone, R.id.rlSetAsContact, R.id.rlSetAsNotification, R.id.rlSetAsAlarm, R.id.rlShareApp, R.id.rlMoreApps, R.id.txtPrivacyPolicy};
        for (int id:ids)
        {
            findViewById(id).setOnClickListener(this);
        }

        // Banner ad placed in rlAdViewHolder using the settings-screen unit id.
        MyApplication.initAdMobBanner(this, rlAdViewHolder, getString(R.string.adMob_banner_settings_activity));

        // The native ad loads only when the nativesSettings flag resource is true.
        if (getResources().getBoolean(R.bool.nativesSettings))
        {
            initNativeAd();
        }

        initInterstitialAd();

    }

    /**
     * Loads an interstitial asynchronously and stores it in interstitialAd. After a dismissal that
     * was not caused by back press, it calls itself again so the next show has a fresh ad.
     */
    private void initInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,getString(R.string.interstitialId), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {

                        interstitialAd = ad;

                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("TAG", "The ad was dismissed.");

                                // isBackPressed tells a show on back press apart from a show after
                                // a successful set.
                                if (isBackPressed)
                                {
                                    SettingsActivity.this.finish();
                                }
                                else
                                {
                                    initInterstitialAd();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                interstitialAd = null;
                                Log.d("TAG", "The ad was shown.");
                            }
                        });

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                        // A failed load leaves no ad and nothing here retries, so every later show
                        // check skips the interstitial while this screen stays open.
                        interstitialAd = null;

                    }
                });

    }

    /**
     * Requests one native ad and hands the loaded ad to setNative; the empty AdListener leaves
     * load failures without any handling.
     */
    private void initNativeAd() {


        AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.nativeAdId))
                .forNativeAd(nativeAd -> setNative(nativeAd))
                .withAdListener(new AdListener() {
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());

    }

    /**
     * Inflates the native ad layout and inserts it into llContent at once with a spinner showing.
     * After one second it hides the spinner, styles the ad from colour and flag resources and
     * binds the headline, call-to-action and media views.
     */
    private void setNative(NativeAd nativeAd) {

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View adViewItemAdmob = mInflater.inflate(R.layout.native_ad_item_admob, null);

        NativeAdView nativeAdView = adViewItemAdmob.findViewById(R.id.nativeContainer);
        ProgressBar progressBar = adViewItemAdmob.findViewById(R.id.progressBarP);

        progressBar.setVisibility(View.VISIBLE);
        nativeAdView.setVisibility(View.INVISIBLE);

        // A Handler bound to the calling thread's looper runs the binding after 1000 ms, so the
        // spinner stays up for one second.
        Handler handler = new Handler();
        handler.postDelayed(() -> {

            progressBar.setVisibility(View.GONE);
            nativeAdView.setVisibility(View.VISIBLE);

            // Gathers the settings-screen colours and the stroke and radius flags before they are
            // applied below.
            NativeAdSettingsHelper nativeAdSettingsHelper = new NativeAdSettingsHelper();
            nativeAdSettingsHelper.setBgdColor(getResources().getColor(R.color.settings_native_background_color));
            nativeAdSettingsHelper.setTitleColor(getResources().getColor(R.color.settings_native_title_text_color));
            nativeAdSettingsHelper.setCtaBgdColor(getResources().getColor(R.color.settings_cta_background_color));
            nativeAdSettingsHelper.setCtaStrokeColor(getResources().getColor(R.color.settings_cta_stroke_color));
            nativeAdSettingsHelper.setCtaTextColor(getResources().getColor(R.color.settings_cta_text_color));
            nativeAdSettingsHelper.setStroke(getResources().getBoolean(R.bool.nativesSettingsCtaStroke));
            nativeAdSettingsHelper.setRadius(getResources().getBoolean(R.bool.nativesSettingsCtaRadius));

            MediaView mediaView = nativeAdView.findViewById(R.id.mediaContainer);
            TextView nativeTitle = nativeAdView.findViewById(R.id.nativeTitle);
            TextView nativeCTA = nativeAdView.findViewById(R.id.nativeCTA);
            RelativeLayout containerAd = nativeAdView.findViewById(R.id.nativeAdLabelContainer);

            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            if (nativeAdSettingsHelper.isRadius())
            {
                // The 5 dp radius appears eight times because the array holds an x and a y radius
                // for each of the four corners.
                float radius = MyApplication.convertDpToPixel(5, getApplicationContext());
                gd.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius});
            }
            gd.setColor(nativeAdSettingsHelper.getCtaBgdColor());
            if (nativeAdSettingsHelper.isStroke())
            {
                // The stroke width is 3 dp, converted to whole pixels by truncation.
                int borderWidth = (int) MyApplication.convertDpToPixel(3, getApplicationContext());
                gd.setStroke(borderWidth, nativeAdSettingsHelper.getCtaStrokeColor());
            }
            nativeCTA.setBackground(gd);
            nativeCTA.setTextColor(nativeAdSettingsHelper.getCtaTextColor());
            nativeTitle.setTextColor(nativeAdSettingsHelper.getTitleColor());
            nativeAdView.setBackgroundColor(nativeAdSettingsHelper.getBgdColor());

            // Set the mediaView.
            // Register the view used for each individual asset.
            nativeAdView.setHeadlineView(nativeTitle);
            nativeAdView.setCallToActionView(nativeCTA);
            nativeAdView.setMediaView(mediaView);


            // Create and set the AdMob label
            TextView tvAd = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvAd.setLayoutParams(layoutParams);
            tvAd.setText("AD");
            int padding = (int) MyApplication.convertDpToPixel(5, getApplicationContext());
            tvAd.setPadding(padding, padding, padding, padding);
            tvAd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvAd.setTypeface(null, Typeface.BOLD);
            GradientDrawable gd2 = new GradientDrawable();
            gd2.setShape(GradientDrawable.RECTANGLE);
            gd2.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0});
            // #77000000 is black with alpha 0x77, about 47 percent opaque.
            gd2.setColor(Color.parseColor("#77000000"));
            containerAd.setBackground(gd2);
            tvAd.setTextColor(Color.WHITE);
            // Clearing the container first means it holds only the one AD label.
            containerAd.removeAllViews();
            containerAd.addView(tvAd);


            nativeTitle.setText(nativeAd.getHeadline());
            nativeCTA.setText(nativeAd.getCallToAction());


            // setNativeAd is called last, after the headline, call-to-action and media views have
            // been registered and filled.
            nativeAdView.setNativeAd(nativeAd);

        }, 1000);


        rlFirstNative = new RelativeLayout(this);
        rlFirstNative.addView(adViewItemAdmob);
        rlFirstNative.setTag(FIRST_NATIVE_TAG);

        // The ad is inserted at half the current child count (with 7 children it goes at index 3)
        // so it sits among the action rows. This happens before the delayed binding runs.
        llContent.addView(rlFirstNative, llContent.getChildCount()/2);

    }

    /**
     * Maps each registered view id to its action; set-as rows go through
     * setRingtoneFromExternalStorage with the matching type code.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.rlSetAsRingtone:
                setRingtoneFromExternalStorage(RingtoneType.RINGTONE.getValue());
                break;

            case R.id.rlSetAsNotification:
                setRingtoneFromExternalStorage(RingtoneType.NOTIFICATION.getValue());
                break;

            case R.id.rlSetAsAlarm:
                setRingtoneFromExternalStorage(RingtoneType.ALARM.getValue());
                break;

            case R.id.rlSetAsContact:
                setRingtoneFromExternalStorage(RingtoneType.CONTACT.getValue());
                break;

            case R.id.rlMoreApps:
                // Opens the publisher's store search through the market scheme. If no app handles
                // that, it falls back to the web URL, and it shows an error toast if both fail.
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.moreAppsChannel)));
                try {
                    startActivity(rateIntent);
                } catch (Exception e) {
                    try {
                        rateIntent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + getString(R.string.moreAppsChannel)));
                        startActivity(rateIntent);
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
                    }
                }
                break;


            case R.id.rlShareApp:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // Shares a store link built from this app's package name through the system
                // chooser.
                share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                try {
                    startActivity(Intent.createChooser(share, getString(R.string.share_txt)));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.share_error), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.txtPrivacyPolicy:

                String url = getString(R.string.privacyPolicyUrl);
                // An empty privacy policy string disables the link; a failed launch is ignored.
                if (url.length() > 0) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ex) {

                    }
                }

                break;

        }
    }

    /**
     * Registers the copied file in MediaStore under the given title and returns its content URI,
     * or null when insertion or copying fails. The entry is flagged as ringtone, notification and
     * alarm at once, so the same URI serves every set-as type and contacts.
     */
    private Uri createRingtoneUri(String toneTitle)
    {
        // Set a custom audio ringtone.
        File f = new File(getExternalFilesDir(Environment.DIRECTORY_RINGTONES), ringtoneNameWithExtension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, toneTitle);
        values.put(MediaStore.MediaColumns.TITLE, toneTitle);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Size is the file's length on disk, which File.length reports as 0 if the file does not
        // exist.
        values.put(MediaStore.MediaColumns.SIZE, f.length());
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);


        Uri uri = null;

        // From Android 10 the audio bytes are copied into a new MediaStore entry; older versions
        // point the entry at the file path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {

            // IS_PENDING 1 keeps the entry hidden from other apps until the copy below finishes
            // and the flag is reset to 0.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Uri insertedUri = getContentResolver().insert(contentUri, values);

            // An IOException during the copy leaves uri null, so callers show an error toast.
            try
            {
                if (insertedUri != null)
                {
                    OutputStream stream = getContentResolver().openOutputStream(insertedUri);
                    if (stream != null)
                    {
                        FileInputStream inputStream = new FileInputStream(f);
                        // Copies in 1024-byte chunks until read returns -1.
                        byte[] buf = new byte[1024];
                        int bytesRead = inputStream.read(buf);
                        while (bytesRead != -1)
                        {
                            stream.write(buf, 0, bytesRead);
                            bytesRead = inputStream.read(buf);
                        }
                        inputStream.close();
                        stream.close();

                    }
                    // The values are cleared so the update sends only IS_PENDING. The entry is
                    // published and returned even when openOutputStream gave null.
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(insertedUri, values, null, null);
                    uri = insertedUri;
                }
            }
            catch (IOException e)
            {

            }

        } else
        {

            try
            {

                // DATA holds the absolute file path, which older MediaStore versions use to locate
                // the audio.
                values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());

                // Insert it into the database
                Uri contentUriForPath = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());
                if (contentUriForPath!=null)
                {
                    // Any row already pointing at the same path is deleted first, so repeated taps
                    // do not leave duplicate entries.
                    getContentResolver().delete(contentUriForPath, MediaStore.MediaColumns.DATA + "=?", new String[]{f.getAbsolutePath()});

                    // insert returns null on failure, and any exception is swallowed, so in either
                    // case the method returns null.
                    uri = getContentResolver().insert(contentUriForPath, values);

                }

            } catch (Exception e)
            {

            }

        }
        return uri;

    }


    /**
     * Entry point for all four set-as actions and for every resume after a permission step. It
     * returns early while a settings or storage grant is pending, copies the asset, and requests
     * WRITE_CONTACTS for the contact type. It then either sets a system default sound or opens the
     * contact picker, whose result onActivityResult handles.
     */
    void setRingtoneFromExternalStorage(int ringtoneType)
    {

        // The type is stored before any check so that the permission callbacks can repeat the same
        // action.
        currentRingtoneType = ringtoneType;

        // False means a settings dialog or a storage request is now on screen, and a later
        // callback will call this method again.
        if (checkPermissionAndRun())
        {

            // The copy comes before the contacts check, and doCopy skips a file that already
            // exists, so a retry after the contacts grant does not copy again.
            doCopy(ringtoneNameWithExtension);

            if(currentRingtoneType==RingtoneType.CONTACT.getValue())
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_CONTACTS},
                            REQUEST_WRITE_CONTACTS_CODE);
                    // Once the grant comes back, onRequestPermissionsResult reruns this method
                    // with the stored type.
                    return;

                }
            }


            // Drops the last four characters, which strips a three-letter extension: bell.mp3
            // becomes bell.
            String toneTitle = ringtoneNameWithExtension.substring(0, ringtoneNameWithExtension.length()-4 );

            // Codes 0 to 2 are the system sound types; only CONTACT reaches the picker branch.
            if (currentRingtoneType >= RingtoneType.RINGTONE.getValue() && currentRingtoneType <= RingtoneType.ALARM.getValue())
            {

                // Each branch below overwrites this initial value.
                int what_to_set_int = RingtoneManager.TYPE_RINGTONE;
                String message;
                Uri uri = createRingtoneUri(toneTitle);

                if (currentRingtoneType == RingtoneType.RINGTONE.getValue()) {
                    what_to_set_int = RingtoneManager.TYPE_RINGTONE;
                    message = "'" + toneTitle + "' " + getString(R.string.successfully_set_ringtone);

                } else if (currentRingtoneType == RingtoneType.NOTIFICATION.getValue()) {
                    what_to_set_int = RingtoneManager.TYPE_NOTIFICATION;
                    message = "'" + toneTitle + "' " + getString(R.string.successfully_set_notification);

                } else {
                    what_to_set_int = RingtoneManager.TYPE_ALARM;
                    message = "'" + toneTitle + "' " + getString(R.string.successfully_set_alarm);
                }


                try
                {
                    if(uri != null)
                    {
                        // Writing the system default needs the write-settings grant checked
                        // earlier; any Throwable thrown here lands in the catch, which shows the
                        // error toast.
                        RingtoneManager.setActualDefaultRingtoneUri(this, what_to_set_int, uri);

                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                        // nextInt(100) yields 0 to 99, so a frequency of 30 shows the ad about 30
                        // percent of the time, 0 never shows it and 100 always does.
                        if (getResources().getInteger(R.integer.setAsInterstitialFrequency) > new Random().nextInt(100))
                        {

                            if (interstitialAd != null)
                            {
                                // isBackPressed stays false here, so dismissing this ad loads a
                                // new one instead of closing the screen.
                                interstitialAd.show(this);
                            }

                        }

                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone) , Toast.LENGTH_SHORT).show();
                    }

                } catch (Throwable e)
                {
                    Log.d("RINGTONES", "catch exception");

                    Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone) , Toast.LENGTH_SHORT).show();
                }
            }
            else if(currentRingtoneType==RingtoneType.CONTACT.getValue())//ringtone type = contact
            {
               // Picks a contact; the chosen URI comes back to onActivityResult under
               // CONTACT_CHOOSER_ACTIVITY_CODE.
               Intent intentToContact = new Intent(Intent.ACTION_PICK);
                intentToContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivityForResult(intentToContact, MyApplication.CONTACT_CHOOSER_ACTIVITY_CODE);
            }
        }
    }

    /**
     * Resumes or explains the storage and contacts requests made from
     * setRingtoneFromExternalStorage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length <=0)
        {
            // if request is cancelled, the result arrays are empty
            return;
        }

        if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE)
        {
            // Only the first result is read, since each request asks for a single permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Reruns the stored action, which now passes the storage check and continues.
                setRingtoneFromExternalStorage(currentRingtoneType);
            }
            else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                // If the system still allows a rationale, a dialog offers to ask again. Otherwise
                // further prompts are blocked and the only route left is the app details screen.
                if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {

                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.r_permission_storage_ringtone));
                    builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                        ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_EXTERNAL_STORAGE_CODE);
                    });

                    builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    });
                    builder.setOnCancelListener(dialog -> {

                    });
                    mAlertDialog = builder.show();

                }
                else
                { //GO TO SETTINGS

                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.r_permission_storage_ringtone_settings));
                    builder.setPositiveButton(getString(R.string.goToSettings), (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // Returning from the app details screen arrives in onActivityResult with
                        // this code, which reruns the action only if storage is now granted.
                        startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);
                    });

                    builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    });
                    builder.setOnCancelListener(dialog -> {

                    });
                    mAlertDialog = builder.show();

                }
            }

        }

        // Same flow as for storage, applied to the contacts permission that is requested before
        // the contact picker opens.
        if (requestCode == REQUEST_WRITE_CONTACTS_CODE)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromExternalStorage(currentRingtoneType);
            }
            else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_CONTACTS))
                {

                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.r_permission_write_contacts));
                    builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                        ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_CONTACTS},
                                REQUEST_WRITE_CONTACTS_CODE);
                    });

                    builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    });
                    builder.setOnCancelListener(dialog -> {

                    });
                    mAlertDialog = builder.show();

                }
                else
                { //GO TO SETTINGS

                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.r_permission_write_contacts_settings));
                    builder.setPositiveButton(getString(R.string.goToSettings), (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_WRITE_CONTACTS_CODE);
                    });

                    builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    });
                    builder.setOnCancelListener(dialog -> {

                    });
                    mAlertDialog = builder.show();

                }
            }

        }

    }


    /**
     * Handles returns from the write-settings screen, from the app details screen opened for
     * storage, and from the contact picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // Both write-settings dialogs share this code, but only checkSystemWritePermission
            // starts it.
            case REQUEST_WRITE_SETTINGS_CODE:
                // Runs the chosen action again; its permission checks may prompt for storage first.
                setRingtoneFromExternalStorage(currentRingtoneType);
                break;

            case REQUEST_EXTERNAL_STORAGE_CODE:
                // The app details screen returns no result, so the grant is checked directly
                // before resuming.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromExternalStorage(currentRingtoneType);
                }
                break;

            case MyApplication.CONTACT_CHOOSER_ACTIVITY_CODE:

                // A cancelled pick leaves the contact untouched.
                if (resultCode == Activity.RESULT_OK)
                {
                    try
                    {
                        Uri contactData = data.getData();
                        if(contactData!=null)
                        {
                            String toneTitle = ringtoneNameWithExtension.substring(0, ringtoneNameWithExtension.length()-4 );

                            Uri ringtoneUri = createRingtoneUri(toneTitle);

                            // Takes the last path segment of the picked URI as the contact id,
                            // used both to address the contact row and as RAW_CONTACT_ID.
                            String cId = contactData.getLastPathSegment();

                            Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cId);
                            ContentValues data2 = new ContentValues();
                            data2.put(ContactsContract.Data.RAW_CONTACT_ID, cId);
                            // If ringtoneUri is null, toString throws and control ends in the
                            // catch, which shows the contact error toast.
                            data2.put(ContactsContract.Data.CUSTOM_RINGTONE, ringtoneUri.toString());

                            // update returns the number of rows changed; 0 leads to the error
                            // toast.
                            int updated = getContentResolver().update(contact, data2, null, null);
                            if (updated>0)
                            {
                                Toast.makeText(this, toneTitle + " "+getString(R.string.successfully_set_ringtone), Toast.LENGTH_SHORT).show();
                                // The random interstitial check runs 500 ms after the success
                                // toast, with the same frequency rule as the system sound path.
                                Handler handler = new Handler();
                                handler.postDelayed(() -> {

                                    if (getResources().getInteger(R.integer.setAsInterstitialFrequency) > new Random().nextInt(100))
                                    {

                                        if (interstitialAd != null)
                                        {
                                            interstitialAd.show(this);
                                        }

                                    }

                                }, 500);

                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact) , Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (Exception e)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact) , Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Returns true only when both the system-settings write grant and the storage permission are
     * held. If the write grant is missing, checkSystemWritePermission has already shown its
     * dialog. If storage is missing, the request starts here and its answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean checkPermissionAndRun()
    {
        if (checkSystemWritePermission())
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }
            ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE_CODE);
        }
        return false;
    }

    /**
     * Below Android 6 there is no write-settings grant to check, and true is returned. From
     * Android 6 it checks Settings.System.canWrite; when that is false, it shows a dialog linking
     * to this app's write-settings screen, and returning from that screen reruns the action
     * through onActivityResult.
     */
    private boolean checkSystemWritePermission()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            boolean retVal = Settings.System.canWrite(this);
            if (!retVal)
            {

                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.r_permission_writesettings_ringtone_settings));
                builder.setPositiveButton(getString(R.string.goToSettings), (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                });

                builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                });
                builder.setOnCancelListener(dialog -> {

                });
                mAlertDialog = builder.show();


            }

            return retVal;
        }
        return true;
    }

    /**
     * Rolls the back-press frequency resource against 0 to 99. On a hit with an ad loaded, the ad
     * is shown and the activity finishes when it is dismissed; otherwise back behaves normally.
     */
    @Override
    public void onBackPressed() {

        if (getResources().getInteger(R.integer.backInterstitialFrequency) > new Random().nextInt(100))
        {

            if (interstitialAd != null)
            {
                // Must be set before show so that the dismiss callback finishes the screen.
                isBackPressed = true;

                interstitialAd.show(this);

            }
            else
            {
                super.onBackPressed();
            }

        }
        else
        {
            super.onBackPressed();
        }

    }

    /**
     * Copies assets/ringtones/<name> to the app's external ringtones folder once; an existing file
     * is taken as already copied and left as it is.
     */
    private void doCopy(String ringtoneNameWithExtension)
    {
        // The parameter shadows the field of the same name; both callers pass the field.
        File f = new File(getExternalFilesDir(Environment.DIRECTORY_RINGTONES) + File.separator + ringtoneNameWithExtension);
        if (f.exists())
        {
            return;
        }

        AssetManager am = getAssets();
        try {
            InputStream in = am.open("ringtones" + File.separator + ringtoneNameWithExtension);
            FileOutputStream out = new FileOutputStream(getExternalFilesDir(Environment.DIRECTORY_RINGTONES) + File.separator + ringtoneNameWithExtension);
            // copyAndClose closes both streams even if the copy throws.
            copyAndClose(in, out);

        } catch (IOException e) {
            // A partial copy is removed, so a later tap copies again.
            f.delete();
            Toast.makeText(this, getString(R.string.sdcard_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the stream when it is not null and discards any IOException from close.
     */
    public static void closeQuietly(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * Input counterpart of the method above, with the same null check and ignored close error.
     */
    public static void closeQuietly(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * Closes both streams after the copy finishes or fails. Errors during closing are ignored.
     */
    public static void copyAndClose(InputStream input, OutputStream output) throws IOException
    {

        try {
            copy(input, output);
        } finally {
            // Input is closed before output; because each close swallows its own error, a failure
            // closing one still lets the other close.
            closeQuietly(input);
            closeQuietly(output);
        }

    }

    /**
     * Copies everything from input to output in 1024-byte chunks until end of stream, without
     * closing either stream; a read that returns 0 just loops again.
     */
    public static void copy(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];

        while (true) {
            int count = input.read(buffer);
            if (-1 == count) {
                break;
            }
            output.write(buffer, 0, count);
        }
    }
}
