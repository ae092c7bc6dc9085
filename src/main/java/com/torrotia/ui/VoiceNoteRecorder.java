/*
 * A single-button voice note recorder. Each press is handled by the current RecorderState, which
 * starts or stops recording to a file in app storage, or starts or stops playback of that file.
 * Recording ends on a press or after two minutes, and playback ends on a press or on completion.
 * Progress is polled every 100 ms on mHandler, and mMonitor shows the current state's icon and
 * label. Callers read getOutputFile and readyToSend, and use cancel or reset to start over.
 */
package com.torrotia.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.util.Mutable;
import com.google.common.base.Optional;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VoiceNoteRecorder extends CustomView {

	private final ImageView mIconState;
	private final TextView mLabelState;
	private final PlaybackProgressBar mProgress;
	private final View mButton;
	private Optional<MediaRecorder> mRecorder = Optional.absent();
	private Optional<MediaPlayer> mPlayer = Optional.absent();
	/**
	 * Wall-clock time when the recorder started, used by updateRecorderProgress to compute elapsed
	 * milliseconds.
	 */
	private long mStartTime;

	/**
	 * Bound to the looper of the thread that constructs the view, so posted progress polls and
	 * completion handling run there.
	 */
	private final Handler mHandler = new Handler(Looper.myLooper());

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mRecorderState.get().buttonPressed();
		}
	};

	private final ObservableMonitor mMonitor = new ObservableMonitor() {
		@Override
		protected void run() {
			final RecorderState state = mRecorderState.get();
			final String stateString = getResources().getString(state.getStringResource());
			mIconState.setImageResource(state.getImageResource());
			mLabelState.setText(stateString);
		}
	};

	private Optional<File> mTempFile = Optional.absent();

	/**
	 * 120000 ms is two minutes, and this is also the progress bar's total while recording.
	 */
	private static final long MAX_RECORDING_TIME = 120000L; //in ms

	/**
	 * Each state pairs icon and label resource ids with the action for a button press. Ready and
	 * recorder-error start recording, recording stops it, ready-to-send and player-error start
	 * playback, and playing stops it.
	 */
	private final RecorderState mReadyToRecord = new RecorderState(2130838263, 2131427893) {
		@Override
		public void buttonPressed() {
			startRecording();
		}
	};
	private final RecorderState mRecorderError = new RecorderState(2130838263, 2131427897) {
		@Override
		public void buttonPressed() {
			startRecording();
		}
	};
	private final RecorderState mPlayerError = new RecorderState(2130838263, 2131427898) {
		@Override
		public void buttonPressed() {
			startPlaying();
		}
	};
	private final RecorderState mRecording = new RecorderState(2130838268, 2131427895) {
		@Override
		public void buttonPressed() {
			stopRecording();
		}
	};
	private final RecorderState mPlaying = new RecorderState(2130838268, 2131427896) {
		@Override
		public void buttonPressed() {
			stopPlaying();
		}
	};
	private final RecorderState mReadyToSend = new RecorderState(2130838262, 2131427894) {
		@Override
		public void buttonPressed() {
			startPlaying();
		}
	};

	private abstract class RecorderState {
		private final int imageResource;

		private final int stringResource;

		public RecorderState(final int imageResource, final int stringResource) {
			this.imageResource = imageResource;
			this.stringResource = stringResource;
		}

		public int getImageResource() {
			return imageResource;
		}

		public int getStringResource() {
			return stringResource;
		}

		/**
		 * Determines response the recorder should make when the "record" button is pressed
		 */
		public abstract void buttonPressed();

	}

	/**
	 * Fields initialize in textual order, so this must stay below mReadyToRecord, or it would
	 * start out holding null.
	 */
	private final Mutable<RecorderState> mRecorderState = new Mutable<RecorderState>(mReadyToRecord);

	public VoiceNoteRecorder(final Context context) {
		this(context, null);
	}

	public VoiceNoteRecorder(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VoiceNoteRecorder(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(context).inflate(2130903220, this, true);

		mIconState = (ImageView) findViewById(R.id.icon_state);
		mLabelState = (TextView) findViewById(R.id.label_state);
		mProgress = (PlaybackProgressBar) findViewById(R.id.progress);
		mButton = findViewById(R.id.button);

		mButton.setOnClickListener(mOnClickListener);

		mProgress.setTotalTime(MAX_RECORDING_TIME);

		mMonitor.activate();
	}

	/**
	 * Releases whichever of the recorder and player exist, without stopping them or changing the
	 * state; callers set the state themselves.
	 */
	private void disposeRecorder() {
		if (mRecorder.isPresent()) {
			mRecorder.get().release();
			mRecorder = Optional.absent();
		}

		if (mPlayer.isPresent()) {
			mPlayer.get().release();
			mPlayer = Optional.absent();
		}
	}

	protected void stopPlaying() {
		if (mPlayer.isPresent()) {
			final MediaPlayer player = mPlayer.get();
			player.stop();
		}

		disposeRecorder();

		mProgress.setCurrentTime(0L);
		mRecorderState.set(mReadyToSend);
	}

	public Optional<File> getOutputFile() {
		return mTempFile;
	}

	public boolean readyToSend() {
		// True in the states that follow a finished recording, so a failed playback still counts
		// as sendable.
		return mRecorderState.get() == mReadyToSend || mRecorderState.get() == mPlaying || mRecorderState.get() == mPlayerError;
	}

	protected void startPlaying() {
		if (mTempFile.isPresent()) {
			disposeRecorder();

			final MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(mTempFile.get().getAbsolutePath());
				// On completion, stopPlaying is handed to mHandler, which moves the state back to
				// ready-to-send.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								stopPlaying();
							}
						});
					}
				});
				player.prepare();
				player.start();
				mPlayer = Optional.of(player);
				// The bar's total switches from the two-minute cap to the clip length, in ms, for
				// playback.
				mProgress.setTotalTime(player.getDuration());
				mRecorderState.set(mPlaying);
				updatePlaybackProgress();
			} catch (Exception e) {
				Ln.e(e);
				player.release();
				mPlayer = Optional.absent();
				mRecorderState.set(mPlayerError);
			}
		}
	}

	private void updatePlaybackProgress() {
		// Reschedules itself every 100 ms only while playing with a live player, so stopPlaying or
		// reset ends the loop.
		if ((mRecorderState.get() == mPlaying) && mPlayer.isPresent()) {
			final MediaPlayer player = mPlayer.get();
			mProgress.setCurrentTime(player.getCurrentPosition());

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updatePlaybackProgress();
				}
			}, 100);
		}
	}

	protected void stopRecording() {
		if ((mRecorderState.get() == mRecording) && mRecorder.isPresent()) {
			final MediaRecorder recorder = mRecorder.get();
			boolean stopped = true;
			try {
				// MediaRecorder.stop throws RuntimeException when no valid audio was captured, for
				// example right after start. The recorder is still reset and released, and the
				// state becomes recorder-error.
				recorder.stop();
			} catch (RuntimeException e) {
				Ln.e(e);
				stopped = false;
			}
			recorder.reset();
			recorder.release();
			mRecorder = Optional.absent();

			mRecorderState.set(stopped ? mReadyToSend : mRecorderError);
		}
	}

	public void startRecording() {
		// A press while already recording is ignored. Otherwise the previous file is deleted and
		// any old recorder or player is released first.
		if (mRecorderState.get() != mRecording) {
			discardTempFile();
			disposeRecorder();

			final MediaRecorder recorder = new MediaRecorder();
			// MediaRecorder needs the source, then the format, then the encoder, then the output
			// file before prepare; reordering these calls makes it throw IllegalStateException.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			mRecorder = Optional.of(recorder);

			// Output file name: "Voice Note-yyyy-MM-dd HH.mm.ss.SSS.amr" (UTC)
			final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			final String fileNameTimeStamp = formatter.format(new Date(System.currentTimeMillis()));

			final String extension = "amr";
			final String fileName = String.format("Voice Note-%s.%s", fileNameTimeStamp, extension);

			// Files go under tmp/transfer inside the app's private files directory, and mkdirs
			// creates that path when it is missing.
			final File sdDir = getContext().getFilesDir();
			final File tmpOutFile = new File(sdDir.getPath() + "/tmp/transfer/" + fileName);
			final File parent = tmpOutFile.getParentFile();
			parent.mkdirs();

			// Set before prepare, so the path is kept even if starting fails.
			mTempFile = Optional.of(tmpOutFile);
			recorder.setOutputFile(tmpOutFile.getAbsolutePath());
			try {
				recorder.prepare();
				recorder.start();
				mStartTime = System.currentTimeMillis();
				// Restores the two-minute total that playback may have replaced with a clip
				// length.
				mProgress.setTotalTime(MAX_RECORDING_TIME);
				mRecorderState.set(mRecording);
				updateRecorderProgress();
			} catch (Exception e) {
				Ln.e(e);
				mRecorderState.set(mRecorderError);
			}
		}
	}

	public void discardTempFile() {
		if (mTempFile.isPresent()) {
			mTempFile.get().delete();
		}
	}

	private void updateRecorderProgress() {
		if (mRecorderState.get() == mRecording) {
			final long totalTime = System.currentTimeMillis() - mStartTime;
			// For example, a poll at 120050 ms elapsed calls stopRecording, so a note is cut off
			// at most about one poll interval after the cap.
			if (totalTime > MAX_RECORDING_TIME) {
				stopRecording();
			} else {
				mProgress.setCurrentTime(totalTime);

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateRecorderProgress();
					}
				}, 100);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Frees the media objects; the state and temp file are left unchanged.
		disposeRecorder();
	}

	public void cancel() {
		// Deletes the recording before resetting, whereas reset alone keeps the file.
		discardTempFile();
		reset();
	}

	/**
	 * Reset the state of this view.
	 */
	public void reset() {
		disposeRecorder();
		mRecorderState.set(mReadyToRecord);
		mProgress.setTotalTime(MAX_RECORDING_TIME);
		mProgress.setCurrentTime(0L);
	}
}
