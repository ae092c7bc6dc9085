/*
 * A playback bar that shows elapsed and total time as m:ss labels and tracks progress in steps of
 * 100 ms.
 */
package com.torrotia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrotia.R;

public class PlaybackProgressBar extends CustomView {

    private final ProgressBar mProgress;
    private final TextView mStartLabel;
    private final TextView mEndLabel;

    public PlaybackProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.playback_progressbar, this, true);
        mStartLabel = (TextView) findViewById(R.id.start_progress_bar_label);
        mEndLabel = (TextView) findViewById(R.id.end_progress_bar_label);
        mProgress = (ProgressBar) findViewById(R.id.playback_progress_bar);
    }

    public PlaybackProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaybackProgressBar(Context context) {
        this(context, null);
    }

    public void setCurrentTime(long timeMillis) {
        String timeString = computeTimeString(timeMillis);
        mStartLabel.setText(timeString);
        // Progress counts tenths of a second to match the max set by setTotalTime: 95,300 ms gives
        // 953.
        mProgress.setProgress((int) (timeMillis / 100));
    }

    public void setTotalTime(long timeMillis) {
        String timeString = computeTimeString(timeMillis);
        mEndLabel.setText(timeString);
        mProgress.setMax((int) (timeMillis / 100));
    }

    private static String computeTimeString(long timeMillis) {
        int timeS = (int) (timeMillis/1000);
        // The sub-second remainder is dropped and minutes are not wrapped into hours: 95,300 ms
        // gives "1:35" and 3,725,000 ms gives "62:05".
        return String.format("%01d:%02d", timeS /60, timeS % 60);
    }
}
