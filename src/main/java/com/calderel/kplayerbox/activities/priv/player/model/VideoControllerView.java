/*
 * One main-looper handler drives a 3 s auto-hide and a 500 ms refresh. The refresh copies
 * position, duration, buffer and play state from a MediaPlayerControl into the seek bar, labels
 * and pause icon. Callers set the player with setMediaPlayer and the parent with setAnchorView,
 * then call show and hide, and each change of visibility is reported back to the player. Button
 * clicks and seek-bar drags call into the player and re-arm the timeout.
 */
package com.calderel.kplayerbox.activities.priv.player.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calderel.kplayerbox.R;

import java.util.Locale;

/**
 * Transport controller laid over the players: play/pause, rewind, forward, a seek bar with the
 * buffer as secondary progress, and position / duration labels refreshed while it shows.
 * It is attached to an anchor view and starts hidden.
 */
public class VideoControllerView extends FrameLayout {

    /** What the controller needs from a player. */
    public interface MediaPlayerControl {
        void start();
        void pause();
        long getDuration();
        long getCurrentPosition();
        void seekTo(long pos);
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();
        boolean isFullScreen();
        void toggleFullScreen();
        void onControllerVisibilityChange(boolean visible);
    }

    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int REFRESH_INTERVAL = 500;
    /**
     * The seek bar has 1000 steps, so with a 2 h duration (7 200 000 ms) one step is 7.2 s.
     */
    private static final int SEEK_MAX = 1000;
    // the steps of CustomPlayer.PLAYER_REWIND_DURATION / PLAYER_FORWARD_DURATION
    private static final int REWIND_MS = 10000;
    private static final int FORWARD_MS = 30000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ImageButton mPauseButton;
    private final SeekBar mProgress;
    private final TextView mCurrentTime;
    private final TextView mEndTime;
    private MediaPlayerControl mPlayer;
    private boolean mShowing;

    /**
     * Kept as fields so removeCallbacks cancels exactly the posted tasks.
     */
    private final Runnable mFadeOut = this::hide;
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            setProgress();
            // Posts itself again only while showing; hide removes it, so the refresh stops with
            // the controller.
            if (mShowing) mHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_video_controller, this, true);
        mPauseButton = findViewById(R.id.video_controller_btn_pause);
        mCurrentTime = findViewById(R.id.video_controller_lbl_position);
        mEndTime = findViewById(R.id.video_controller_lbl_duration);
        mProgress = findViewById(R.id.video_controller_seek_progress);
        mProgress.setMax(SEEK_MAX);
        mPauseButton.setOnClickListener(v -> doPauseResume());
        findViewById(R.id.video_controller_btn_rewind).setOnClickListener(v -> seekBy(-REWIND_MS));
        findViewById(R.id.video_controller_btn_forward).setOnClickListener(v -> seekBy(FORWARD_MS));
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Progress set by setProgress is ignored. Step 250 of a 400 000 ms stream seeks to
                // 100 000 ms.
                if (!fromUser || mPlayer == null) return;
                long duration = mPlayer.getDuration();
                // There is no seek while the duration is zero or negative.
                if (duration > 0) mPlayer.seekTo(duration * progress / SEEK_MAX);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Stays up with no timeout while dragging; release restores the 3 s.
                show(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                show();
            }
        });
        setVisibility(GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
    }

    /** Places the controller at the bottom of the anchor; with null it is attached nowhere. */
    public void setAnchorView(ViewGroup anchor) {
        // Detached from any earlier parent first, since a view can have only one parent.
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        if (anchor == null) return;
        anchor.addView(this, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /** Shows the controller for timeout ms; 0 keeps it until hide(). */
    public void show(int timeout) {
        mShowing = true;
        setVisibility(VISIBLE);
        // Clearing both tasks before posting keeps one fade and one refresh pending, however often
        // show is called.
        mHandler.removeCallbacks(mFadeOut);
        mHandler.removeCallbacks(mRefresh);
        mHandler.post(mRefresh);
        if (timeout != 0) mHandler.postDelayed(mFadeOut, timeout);
        if (mPlayer != null) mPlayer.onControllerVisibilityChange(true);
    }

    public void hide() {
        mShowing = false;
        setVisibility(GONE);
        mHandler.removeCallbacks(mFadeOut);
        mHandler.removeCallbacks(mRefresh);
        if (mPlayer != null) mPlayer.onControllerVisibilityChange(false);
    }

    public boolean isShowing() {
        return mShowing;
    }

    private void setProgress() {
        if (mPlayer == null) return;
        long position = mPlayer.getCurrentPosition();
        long duration = mPlayer.getDuration();
        // 90 000 ms of 360 000 ms gives 250; a 40% buffer gives a secondary progress of 400.
        mProgress.setProgress(duration > 0 ? (int) (SEEK_MAX * position / duration) : 0);
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * SEEK_MAX / 100);
        mCurrentTime.setText(stringForTime(position));
        mEndTime.setText(stringForTime(duration));
        mPauseButton.setImageResource(mPlayer.isPlaying()
                ? R.drawable.ic_controller_pause : R.drawable.ic_play_arrow_white_24dp);
    }

    private void doPauseResume() {
        if (mPlayer == null) return;
        if (mPlayer.isPlaying()) {
            // A player that cannot pause ignores the click.
            if (mPlayer.canPause()) mPlayer.pause();
        } else {
            mPlayer.start();
            // Re-arms the auto-hide, unless the player hid the controller itself.
            if (mShowing) show();
        }
        setProgress();
    }

    private void seekBy(int offset) {
        if (mPlayer == null) return;
        // A negative offset needs backward seeking, a positive one forward seeking.
        if (offset < 0 ? !mPlayer.canSeekBackward() : !mPlayer.canSeekForward()) return;
        // Clamped at 0, so rewinding 10 s from 4 s goes to 0.
        mPlayer.seekTo(Math.max(0, mPlayer.getCurrentPosition() + offset));
        show();
    }

    /** ms to [h:]mm:ss */
    private static String stringForTime(long ms) {
        // 3 725 000 ms is 3725 s, shown as 1:02:05; 65 000 ms shows 01:05; a negative value shows
        // 00:00.
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60 % 60, seconds % 60);
    }
}
