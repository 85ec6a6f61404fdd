/*
 * Feeds a RecyclerView from one mixed list and picks each row's type from its element:
 * RingtoneItem elements go to the subclass's createViewHolder and bind, and every other element
 * becomes an ad row. The subclass shares mData with this class, so once an EmptyItem is swapped
 * for a NativeAd and the row is rebound, its spinner turns into a drawn ad. The settings and the
 * size flag are fixed at construction and applied on every ad bind.
 */
package com.dalridex.adapter;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalridex.MyApplication;
import com.dalridex.NativeAdSettingsHelper;
import com.dalridex.R;
import com.dalridex.model.RingtoneItem;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;

/**
 * A list of ringtone rows with native ad rows among them. An ad row holds an EmptyItem until its
 * ad arrives, then the NativeAd; this class draws those rows, and the subclass draws the
 * ringtone rows in createViewHolder and bind.
 */
public abstract class AdapterWithAdMobNative extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Any element that is not a RingtoneItem maps to TYPE_NATIVE_AD, so the subclass only ever
	 * receives view type 0.
	 */
	private static final int TYPE_RINGTONE = 0;
	private static final int TYPE_NATIVE_AD = 1;

	protected Activity mActivity;
	/**
	 * The caller's list is kept by reference, so changes the caller makes to it are what later
	 * binds read.
	 */
	protected ArrayList<Object> mData;
	private final NativeAdSettings mSettings;
	/**
	 * True registers the MediaView with the ad view; false hides the MediaView instead.
	 */
	private final boolean mBigNativeSize;

	/** Marks an ad row whose ad has not arrived yet. */
	public static class EmptyItem {
	}

	public static class NativeAdSettings extends NativeAdSettingsHelper {
	}

	public AdapterWithAdMobNative(Activity activity, ArrayList<Object> data, NativeAdSettings settings, boolean bigNativeSize) {
		mActivity = activity;
		mData = data;
		mSettings = settings;
		mBigNativeSize = bigNativeSize;
	}

	public abstract RecyclerView.ViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewType);

	public abstract void bind(RecyclerView.ViewHolder holder, int position);

	@Override
	public int getItemCount() {
		return mData.size();
	}

	@Override
	public int getItemViewType(int position) {
		return mData.get(position) instanceof RingtoneItem ? TYPE_RINGTONE : TYPE_NATIVE_AD;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if (viewType == TYPE_NATIVE_AD) {
			// Every ad row inflates the same layout; spinner or ad is chosen on each bind, so a
			// recycled ad holder can switch between the two.
			return new NativeAdHolder(inflater.inflate(R.layout.native_ad_item_admob, parent, false));
		}
		return createViewHolder(inflater, parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Choosing by holder class matches the view type, because onCreateViewHolder makes a
		// NativeAdHolder only for TYPE_NATIVE_AD.
		if (holder instanceof NativeAdHolder) {
			((NativeAdHolder) holder).bindAd(mData.get(position));
		} else {
			bind(holder, position);
		}
	}

	class NativeAdHolder extends RecyclerView.ViewHolder {

		NativeAdView nativeAdView;
		ProgressBar progressBar;
		MediaView mediaView;
		TextView nativeTitle;
		TextView nativeCTA;

		NativeAdHolder(View itemView) {
			super(itemView);
			nativeAdView = itemView.findViewById(R.id.nativeContainer);
			progressBar = itemView.findViewById(R.id.progressBarP);
			mediaView = itemView.findViewById(R.id.mediaContainer);
			nativeTitle = itemView.findViewById(R.id.nativeTitle);
			nativeCTA = itemView.findViewById(R.id.nativeCTA);
		}

		/** An EmptyItem shows the progress bar; a NativeAd is drawn with the adapter's settings. */
		void bindAd(Object item) {
			// Anything but a NativeAd, an EmptyItem included, shows the spinner; INVISIBLE still
			// keeps the ad view's space in the layout.
			if (!(item instanceof NativeAd)) {
				progressBar.setVisibility(View.VISIBLE);
				nativeAdView.setVisibility(View.INVISIBLE);
				return;
			}
			NativeAd nativeAd = (NativeAd) item;
			progressBar.setVisibility(View.GONE);
			nativeAdView.setVisibility(View.VISIBLE);

			// A new drawable is built on each bind, so one row's look never carries over to
			// another; with radius and stroke both on, the call-to-action gets 5 dp corners and a
			// 3 dp border, converted to pixels for this activity.
			GradientDrawable gd = new GradientDrawable();
			gd.setShape(GradientDrawable.RECTANGLE);
			if (mSettings.isRadius()) {
				gd.setCornerRadius(MyApplication.convertDpToPixel(5, mActivity));
			}
			gd.setColor(mSettings.getCtaBgdColor());
			if (mSettings.isStroke()) {
				gd.setStroke((int) MyApplication.convertDpToPixel(3, mActivity), mSettings.getCtaStrokeColor());
			}
			nativeCTA.setBackground(gd);
			nativeCTA.setTextColor(mSettings.getCtaTextColor());
			nativeTitle.setTextColor(mSettings.getTitleColor());
			nativeAdView.setBackgroundColor(mSettings.getBgdColor());

			// The asset views are registered on the ad view before setNativeAd hands it the ad.
			nativeAdView.setHeadlineView(nativeTitle);
			nativeAdView.setCallToActionView(nativeCTA);
			if (mBigNativeSize) {
				nativeAdView.setMediaView(mediaView);
			} else {
				// In small mode the media view is hidden and never registered, leaving only the
				// headline and the call-to-action.
				mediaView.setVisibility(View.GONE);
			}
			nativeTitle.setText(nativeAd.getHeadline());
			nativeCTA.setText(nativeAd.getCallToAction());
			nativeAdView.setNativeAd(nativeAd);
		}
	}
}
