/*
 * A RecyclerView adapter, built on AdapterWithAdMobNative, that shows ringtone rows from mData and
 * plays their asset audio through the static HomeActivity.mMediaPlayer. Tapping a row runs
 * listItemPressedHandler, which either stops the playing row or prepares and starts the tapped
 * one. State is shared through HomeActivity statics: the player, mPlayingPosition and
 * currentPlayingRingtoneID. bind points the single PlaybackUpdater at the playing row's bar, and
 * the updater then reposts itself every 100 ms. When a melody ends, onMelodyComplete finds the
 * visible row by its title, resets it and tells the activity through IRingtoneStoppedCallback.
 */
package com.dalridex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dalridex.HomeActivity;
import com.dalridex.MyApplication;
import com.dalridex.R;
import com.dalridex.SettingsActivity;
import com.dalridex.model.RingtoneItem;
import com.dalridex.model.RingtoneItem.State;

import java.io.IOException;
import java.util.ArrayList;

public class CustomListAdapterAdMob extends AdapterWithAdMobNative {
	/**
	 * Runs PlaybackUpdater ticks on the Looper of the thread that built the adapter;
	 * removeCallbacks in onMelodyComplete ends them.
	 */
	private Handler mHandler = new Handler();
	private RecyclerView recyclerView;
	/**
	 * One updater serves every row, so only one progress bar is driven at a time.
	 */
	private PlaybackUpdater mProgressUpdater = new PlaybackUpdater();
	private LayoutInflater mInflater;
	IRingtoneStoppedCallback listener;

	public CustomListAdapterAdMob(Activity activity, RecyclerView recyclerView, ArrayList<Object> data, NativeAdSettings ads, boolean bigNativeSize) {
		super(activity, data, ads, bigNativeSize);
		this.recyclerView = recyclerView;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cast makes the activity implement IRingtoneStoppedCallback, or construction throws
		// ClassCastException.
		listener = (IRingtoneStoppedCallback) activity;
	}

	/**
	 * Both branches do the same work, one after creating the player. reset clears the previous
	 * source so setDataSource is allowed, and prepare blocks until ready. On IOException,
	 * stopPlayback(null) returns mPlayingPosition to NOT_PLAYING.
	 */
	private void prepareMelody(int melodyPosition) {
		if (HomeActivity.mMediaPlayer != null) {
			HomeActivity.mMediaPlayer.reset();
			try {
				AssetFileDescriptor afd = mActivity.getAssets().openFd(
						((RingtoneItem) mData.get(melodyPosition)).resource);
				HomeActivity.mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				HomeActivity.mMediaPlayer.prepare();
				HomeActivity.mMediaPlayer.setLooping(false);
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
				stopPlayback(null);
			}

		} else {

			HomeActivity.mMediaPlayer = new MediaPlayer();
			HomeActivity.mMediaPlayer.reset();
			try {
				AssetFileDescriptor afd = mActivity.getAssets().openFd(((RingtoneItem) mData.get(melodyPosition)).resource);
				HomeActivity.mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				HomeActivity.mMediaPlayer.prepare();
				HomeActivity.mMediaPlayer.setLooping(false);
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
				stopPlayback(null);
			}
		}


	}

	/**
	 * Resets shared playing state and optionally the row's button. The player is stopped only if
	 * isPlaying.
	 */
	private void stopPlayback(ImageView btnPlayPauseRef) {

		if (btnPlayPauseRef != null)

			btnPlayPauseRef.setImageResource(R.drawable.btn_play_selector);

		// NOT_PLAYING means no row is playing; bind and PlaybackUpdater both check for it.
		HomeActivity.mPlayingPosition = HomeActivity.NOT_PLAYING;

		// With no bar, the updater's next run fails its check and stops reposting.
		mProgressUpdater.mBarToUpdate = null;

		if (HomeActivity.mMediaPlayer != null && HomeActivity.mMediaPlayer.isPlaying()) {

			HomeActivity.mMediaPlayer.stop();

		}

	}

	/**
	 * onRingtoneStopped follows a tap on the playing row; onRingtoneStoppedAutomatically follows
	 * natural completion.
	 */
	public interface IRingtoneStoppedCallback {

		void onRingtoneStopped();

		void onRingtoneStoppedAutomatically();

	}

	// Universal View Holder.
	class ItemHolder extends RecyclerView.ViewHolder {

		ItemHolder(View view) {

			super(view);

		}

	}

	class RingtoneHolder extends ItemHolder {

		TextView txtRingtoneTitle;
		TextView txtRingtoneSize;
		ImageView imgRingtone;
		ImageView btnPlayStop;
		ImageView btnSettings;
		ProgressBar mProgressBar;
		RelativeLayout rlRingtoneItemRoot;
		/**
		 * Full title with extension, set only for unlocked rows; getViewBySongTitle matches
		 * against it.
		 */
		String					ringtoneID						= "";

		RingtoneHolder(View itemView) {

			super(itemView);
			txtRingtoneTitle = itemView.findViewById(R.id.txtRingtoneTitle);
			txtRingtoneSize = itemView.findViewById(R.id.txtRingtoneSize);
			imgRingtone = itemView.findViewById(R.id.imgRingtone);
			btnPlayStop = itemView.findViewById(R.id.btnPlay);
			btnSettings = itemView.findViewById(R.id.btnSettings);
			mProgressBar = itemView.findViewById(R.id.ringtoneProgress);
			rlRingtoneItemRoot = itemView.findViewById(R.id.rlRingtoneItemRoot);

		}
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewType) {

		// viewType and the passed inflater are ignored, so every holder is a RingtoneHolder built
		// with mInflater.
		return new RingtoneHolder(mInflater.inflate(R.layout.ringtone_item, parent, false));

	}

	@Override
	public void bind(RecyclerView.ViewHolder holder, final int position) {

		if (holder instanceof RingtoneHolder) {

			final RingtoneHolder ringtoneHolder = (RingtoneHolder) holder;
			ringtoneHolder.rlRingtoneItemRoot.setAlpha(1f);
			ringtoneHolder.mProgressBar.setProgress(0);
			// A recycled holder's bar may still be the updater's target for another row, so it is
			// detached first.
			if (mProgressUpdater.mBarToUpdate == ringtoneHolder.mProgressBar) mProgressUpdater.mBarToUpdate = null;

			final State ringtoneState = ((RingtoneItem) mData.get(position)).state;

			if (ringtoneState == State.UNLOCKED) {

				ringtoneHolder.ringtoneID = ((RingtoneItem) mData.get(position)).title;

				ringtoneHolder.btnSettings.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The flag is set before launching, so repeated taps while it stays true
						// start only one SettingsActivity.
						if (!HomeActivity.isLockedForSettingsPressed) {
							HomeActivity.isLockedForSettingsPressed = true;
							Intent intent = new Intent(mActivity, SettingsActivity.class);
							intent.putExtra("ringtoneNameWithExtension", ((RingtoneItem) mData.get(position)).title);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mActivity.startActivity(intent);
							// Stops any playing melody before leaving the list.
							onMelodyComplete();
						}

					}
				});

				// Rebinding the playing row reattaches its bar; the first tick comes after 100 ms.
				if (position == HomeActivity.mPlayingPosition) {

					mProgressUpdater.mBarToUpdate = ringtoneHolder.mProgressBar;
					mHandler.postDelayed(mProgressUpdater, 100);
					ringtoneHolder.btnPlayStop.setImageResource(R.drawable.btn_stop_selector);
				} else {

					ringtoneHolder.btnPlayStop.setImageResource(R.drawable.btn_play_selector);
					ringtoneHolder.mProgressBar.setProgress(0);
					if (mProgressUpdater.mBarToUpdate == ringtoneHolder.mProgressBar)
						mProgressUpdater.mBarToUpdate = null;
				}

			} else {

				ringtoneHolder.rlRingtoneItemRoot.setAlpha(0.5f);
				ringtoneHolder.btnPlayStop.setImageResource(R.drawable.play);
				ringtoneHolder.btnSettings.setImageResource(R.drawable.settings);
				// A recycled holder may still carry an unlocked row's settings listener.
				ringtoneHolder.btnSettings.setOnClickListener(null);
			}

			if (ringtoneHolder.rlRingtoneItemRoot != null) {

				ringtoneHolder.rlRingtoneItemRoot.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The row that was playing is rebound so its button and bar reflect the
						// change.
						if (HomeActivity.mMediaPlayer != null && HomeActivity.mMediaPlayer.isPlaying())
							notifyItemChanged(HomeActivity.mPlayingPosition);
                        // Recorded before handling so onMelodyComplete can later find this row by
                        // title.
                        HomeActivity.currentPlayingRingtoneID = ringtoneHolder.ringtoneID;
						listItemPressedHandler(ringtoneState, position, ringtoneHolder);

					}
				});

			}

			ringtoneHolder.imgRingtone.setImageResource(R.drawable.ic_launcher);
			// Drops the last four characters, e.g. "bell.mp3" becomes "bell".
			ringtoneHolder.txtRingtoneTitle.setText(((RingtoneItem) mData.get(position)).title.substring(0,
					((RingtoneItem) mData.get(position)).title.length() - 4));
			ringtoneHolder.txtRingtoneTitle.setTypeface(MyApplication.customTitle, Typeface.ITALIC);
			ringtoneHolder.txtRingtoneSize.setText(((RingtoneItem) mData.get(position)).info + "KB - "
					+ mActivity.getString(R.string.txt_size));
			ringtoneHolder.txtRingtoneSize.setTypeface(MyApplication.customRest);

		}

	}

	private void onMelodyComplete() {

        // Only rows currently attached to the RecyclerView can be found; otherwise only shared
        // state is cleared.
        RelativeLayout relativeLayout = getViewBySongTitle();
		if (relativeLayout != null) {
            HomeActivity.mPlayingPosition = HomeActivity.NOT_PLAYING;
            ProgressBar mProgress = relativeLayout.findViewById(R.id.ringtoneProgress);
			if (mProgress != null) mProgress.setProgress(0);
            // Passing the row's play button restores its play icon.
            stopPlayback(relativeLayout.findViewById(R.id.btnPlay));
            if (mHandler != null) mHandler.removeCallbacks(mProgressUpdater);
		} else {
            stopPlayback(null);
			if (mHandler != null) mHandler.removeCallbacks(mProgressUpdater);
		}

	}

	// Update progress bar as long as it runs.
	private class PlaybackUpdater implements Runnable {

		ProgressBar mBarToUpdate = null;

		@Override
		public void run() {
			// With playback at 3000 ms of 12000 ms, the bar shows 3000*100/12000 = 25; reposting
			// continues until a condition fails.
			if (HomeActivity.mPlayingPosition != HomeActivity.NOT_PLAYING && mBarToUpdate != null && HomeActivity.mMediaPlayer != null) {
				mBarToUpdate.setProgress(HomeActivity.mMediaPlayer.getCurrentPosition() * 100
						/ HomeActivity.mMediaPlayer.getDuration());
				mHandler.postDelayed(this, 100);
			}
		}

	}

	private void listItemPressedHandler(final State state, final int position, final RingtoneHolder holder) {
		if (state == State.UNLOCKED) {
			// Tapping the playing row stops it.
			if (position == HomeActivity.mPlayingPosition) {
				stopPlayback(holder.btnPlayStop);
                if(listener!=null)listener.onRingtoneStopped();
			} else {
				holder.btnPlayStop.setImageResource(R.drawable.btn_stop_selector);
				// Set before prepareMelody, since a failed prepare resets it to NOT_PLAYING
				// through stopPlayback.
				HomeActivity.mPlayingPosition = position;
				prepareMelody(HomeActivity.mPlayingPosition);
				// Each start installs a fresh completion listener bound to this row's position.
				HomeActivity.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						onMelodyComplete();
						notifyItemChanged(position);
                        if(listener!=null)listener.onRingtoneStoppedAutomatically();
					}
				});

				HomeActivity.mMediaPlayer.start();

			}
			// Rebinding attaches this row's bar to the updater when it is playing, or resets it.
			notifyItemChanged(position);
		} else if (state == State.LOCKED) {

			// Locked rows only show a toast; other states do nothing.
			Toast.makeText(mActivity, mActivity.getString(R.string.ringtone_locked), Toast.LENGTH_SHORT).show();
		}

	}

    private RelativeLayout getViewBySongTitle() {
        // The stored ID is trimmed by four characters, just as bind trims the displayed title. The
        // first visible child whose text matches is returned.
        if (HomeActivity.currentPlayingRingtoneID!=null&&!HomeActivity.currentPlayingRingtoneID.isEmpty()&&!HomeActivity.currentPlayingRingtoneID.equalsIgnoreCase(""))
        for (int i = 0;i<recyclerView.getChildCount();i++){
            View child = recyclerView.getChildAt(i);
            TextView mRingtoneTitle = child.findViewById(R.id.txtRingtoneTitle);
            if (mRingtoneTitle!=null)
            if (mRingtoneTitle.getText().toString().equals(HomeActivity.currentPlayingRingtoneID.substring(0, HomeActivity.currentPlayingRingtoneID.length() - 4))) return (RelativeLayout) recyclerView.getChildAt(i);
        }
        return null;
    }

}
