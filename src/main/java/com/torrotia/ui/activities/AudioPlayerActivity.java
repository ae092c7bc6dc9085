/*
 * Plays the local file named by the intent's file Uri, with a play/pause item and a progress bar.
 * startPlaying opens the file, gives its descriptor to the one MediaPlayer, prepares synchronously
 * and starts. updatePlaybackProgress then polls the position every 100 ms on mHandler while
 * playing. Stopping, completion and onPause reset the player, so the next play reopens the file
 * from the start. mIsInitialized and mIsReleased gate the polling so it stops once the player is
 * reset or released.
 */
package com.torrotia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.PlaybackProgressBar;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Audio player for a local file passed as the intent data.
 */

public class AudioPlayerActivity extends Activity {
	
	private MediaPlayer mPlayer;
	private FileInputStream mTargetInputStream;
	/**
	 * Created on the constructing thread's looper, so completion handling and progress polls run
	 * there.
	 */
	private final Handler mHandler = new Handler(Looper.myLooper());
	
	private PlaybackProgressBar mProgress;
	private ActionBarItem mPlayPause;
	private View mBackTab;
	private TextView mTitle;
	private boolean mIsInitialized = false;
	private boolean mIsReleased = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Ln.lc("onCreate", AudioPlayerActivity.class);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_audio_player);
		mProgress = (PlaybackProgressBar) findViewById(R.id.audio_player_progress);
		mPlayPause = (ActionBarItem) findViewById(R.id.audio_player_play_pause);
		mPlayPause.setOnClickListener(mOnClickListener);
		mBackTab = findViewById(R.id.audio_player_back);
		mBackTab.setOnClickListener(mOnClickListener);
		mTitle = (TextView) findViewById(R.id.audio_player_title);
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Posted so the reset and the button change run on mHandler's thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						prepareStart();
					}
				});
			}
		});
		startPlaying();
	}

	private void updatePlaybackProgress() {
		// The chain ends once any check fails; only the next startPlaying restarts it.
		if (mIsInitialized && !mIsReleased && mPlayer.isPlaying()) {
			mProgress.setCurrentTime(mPlayer.getCurrentPosition());
			// check again shortly
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updatePlaybackProgress();
				}
			}, 100);
		}
	}

	protected void startPlaying() {
		String path = "";
		try {
			Intent intent = getIntent();
			Uri fileUri = intent.getData();
			// A missing data Uri throws here and is logged by the last catch; a non-file scheme
			// returns without starting.
			String scheme = fileUri.getScheme();
			if (!scheme.equals("file"))
				return;
			path = fileUri.getPath();

			mTitle.setText(new File(path).getName());
			// The stream is kept open because the player reads through its descriptor. It is
			// closed before the next file is opened and in onDestroy.
			if (mTargetInputStream != null) {
				try {
					mTargetInputStream.close();
				} catch (IOException e) {
					Ln.e("IOException: " + e);
				}
			}
			mTargetInputStream = new FileInputStream(path);
			FileDescriptor fd = mTargetInputStream.getFD();
			mPlayer.setDataSource(fd);
			mIsInitialized = true;
			mPlayer.prepare();
		} catch (IllegalStateException ese) {
			Ln.e("IllegalStateException: " + ese);
			return; // play button still visible
		} catch (IOException ioe) {
			Ln.e("IOException: " + ioe);
			Ln.e("Path to file was: " + path);
			return; // play button still visible
		} catch (Exception e) {
			Ln.e("UnexpectedException: " + e);
			return; // play button still visible
		}

		// Read only after a successful prepare; this is the bar's full length in milliseconds.
		mProgress.setTotalTime(mPlayer.getDuration());

		mPlayPause.setIcon(R.drawable.ic_footer_pause);
		mPlayPause.setText(getResources().getText(R.string.pause));

		mPlayer.start();

		updatePlaybackProgress();
	}

	protected void stopPlaying() {
		mPlayer.stop();
		// After stop the player cannot take a new source; the reset in prepareStart returns it to
		// the idle state that setDataSource needs.
		prepareStart();
	}

	public void prepareStart() {
		mPlayPause.setIcon(R.drawable.ic_footer_play);
		mPlayPause.setText(getResources().getText(R.string.play));
		mPlayer.reset();
		mIsInitialized = false;
		mIsReleased = false;
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Ln.gesture("mOnClickListener onClick", AudioPlayerActivity.class);
			// Play after a stop restarts from zero, since the player was reset and nothing seeks.
			if (v == mBackTab) {
				finish();
			} else if (mPlayer.isPlaying()) {
				stopPlaying();
			} else {
				startPlaying();
			}
		}
	};

	@Override
	public void onPause() {
		Ln.lc("onPause", AudioPlayerActivity.class);
		// Only a playing player is reset here; otherwise its state is left as is.
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
			mPlayer.reset();
			mIsInitialized = false;
			mIsReleased = false;
			mPlayPause.setIcon(R.drawable.ic_footer_play);
			mPlayPause.setText(getResources().getText(R.string.play));
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			// If no stream was ever opened this throws and is only logged.
			mTargetInputStream.close();
		} catch (Exception e) {
			Ln.e("Exception: " + e);
		}
		mPlayer.release();
		// A progress poll still queued after release sees this flag and stops.
		mIsReleased = true;
		Ln.lc("onDestroy", AudioPlayerActivity.class);
		super.onDestroy();
	}

}
