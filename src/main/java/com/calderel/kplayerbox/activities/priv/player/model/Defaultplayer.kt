/*
 * Adapts an Android VideoView to the CustomPlayer interface and serves as the media-player control
 * for VideoControllerView. `initialize` must run before any other call, since almost every method
 * reaches the lateinit `mView`. `setControllerView` builds the on-screen controller that the show
 * and hide calls act on. MediaPlayer completion, prepared, error and info events, and touch-down
 * events, are forwarded to optional lambdas. Each lambda is called only when its setter has been
 * used.
 */
package com.calderel.kplayerbox.activities.priv.player.model

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView

import com.calderel.kplayerbox.activities.priv.player.CustomPlayer
import com.calderel.kplayerbox.core.type.PlayerErrorType
import com.calderel.kplayerbox.core.type.PlayerStateType
import com.calderel.kplayerbox.core.type.StreamType

class Defaultplayer(context: Context) : CustomPlayer, View.OnTouchListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
    VideoControllerView.MediaPlayerControl {


    private lateinit var mView: VideoView
    private val TAG = "Defaultplayer"
    private var mediaController: MediaController? = null
    private val mContext: Context = context
    private var mControllerView: View? = null
    var controller: VideoControllerView? = null

    /**
     * These callbacks are set through the `setOn…` methods and read only after an `isInitialized`
     * check, so registering any of them is optional.
     */
    internal lateinit var mOnPlayerStateChanged: (PlayerStateType) -> Unit
    internal lateinit var mOnPlayerError: (PlayerViewException) -> Unit
    internal lateinit var mOnPlayerClick: () -> Unit
    internal lateinit var mOnControllerVisibilityChange: (Boolean) -> Unit


    override fun initialize(view: View) {
        // The cast throws ClassCastException unless a VideoView is passed, and the listeners
        // attached here route the player's events into this class.
        mView = view as VideoView
        mView.setOnCompletionListener(this)
        mView.setOnPreparedListener(this)
        mView.setOnErrorListener(this)
        mView.setOnInfoListener(this)
        mView.setOnTouchListener(this)
        Log.d(TAG, "create")
    }

    override fun setControllerView(view: View) {
        mControllerView = view

        controller = VideoControllerView(mContext)
        controller!!.setMediaPlayer(this)
        // The anchor must be a FrameLayout; any other view type fails this cast.
        controller!!.setAnchorView(mControllerView as FrameLayout?)

    }

    override fun destroy() {
        mView.stopPlayback()
        mView.clearAnimation()
        mView.suspend()
    }

    override fun play(url: String, position: Long, streamType: StreamType) {

        mView.setVideoPath(url)
        mView.start()
        // The position is in milliseconds and narrowed to Int, so 90000L becomes `seekTo(90000)`;
        // zero or negative positions start from the beginning without seeking.
        if (position > 0) mView.seekTo(position.toInt())

    }

    override fun pause() {
        // A timeout of 0 is what `showController(true)` uses for showing indefinitely, so the
        // controller stays up while paused.
        controller?.show(0)
        mView.pause()
    }

    override fun getBufferPercentage(): Int {
        return mView.bufferPercentage
    }

    override fun seekTo(pos: Long) {
        mView.seekTo(pos.toInt())
    }

    override fun onControllerVisibilityChange(visible: Boolean) {
        if (this::mOnControllerVisibilityChange.isInitialized) {
            mOnControllerVisibilityChange.invoke(visible)
        }
    }

    override fun resume() {
        mView.start()
    }

    override fun forward(duration: Int) {

        // The seek target is the current position plus the offset, so 10000 ms plus 5000 gives
        // 15000, passed unchanged to the VideoView.
        mView.seekTo(mView.currentPosition + duration)
        controller?.show()
    }

    override fun backward(duration: Int) {

        // The offset is subtracted with no bounds applied here, so 3000 ms minus 5000 passes -2000
        // to the VideoView.
        mView.seekTo(mView.currentPosition - duration)
        controller?.show()
    }

    override fun isPlaying(): Boolean {
        return mView.isPlaying
    }

    override fun getCurrentPosition(): Long {

        return mView.currentPosition.toLong()

    }

    override fun start() {
        mView.start()
    }

    override fun getDuration(): Long {
        return mView.duration.toLong()
    }

    override fun canPause(): Boolean {
        // These capability checks return constants, so the controller always offers pause and both
        // seek directions.
        return true
    }

    override fun canSeekBackward(): Boolean {
        return true
    }

    override fun canSeekForward(): Boolean {
        return true
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    override fun toggleFullScreen() {

    }

    override fun isControllerShowing(): Boolean {
        return controller?.isShowing ?: false
    }

    override fun showController(indefinitely: Boolean) {
        if (indefinitely) {
            controller?.show(0)
        } else {
            controller?.show()
        }
    }

    override fun hideController() {
        controller?.hide()
    }

    override fun setOnPlayerStateChanged(onPlayerStateChanged: (PlayerStateType) -> Unit) {
        this.mOnPlayerStateChanged = onPlayerStateChanged
    }

    override fun setOnPlayerError(onPlayerError: (PlayerViewException) -> Unit) {
        this.mOnPlayerError = onPlayerError
    }

    override fun setOnPlayerClick(onPlayerClick: () -> Unit) {
        this.mOnPlayerClick = onPlayerClick
    }

    override fun setOnControllerVisibilityChange(onControllerVisibilityChange: (Boolean) -> Unit) {
        this.mOnControllerVisibilityChange = onControllerVisibilityChange
    }

    override fun onCompletion(mp: MediaPlayer?) {
        if (this::mOnPlayerStateChanged.isInitialized) {
            mOnPlayerStateChanged.invoke(PlayerStateType.ENDED)
        }
    }

    override fun onPrepared(mp: MediaPlayer?) {
        if (this::mOnPlayerStateChanged.isInitialized) {
            mOnPlayerStateChanged.invoke(PlayerStateType.READY)
        }
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Only these two codes are mapped and logged; any other error code produces no callback
        // and no log, yet is still reported as handled below.
        when (what) {
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> {
                if (this::mOnPlayerError.isInitialized) {
                    mOnPlayerError.invoke(PlayerViewException(PlayerErrorType.SOURCE))
                }
                Log.e(TAG, "MEDIA_ERROR_SERVER_DIED")
            }
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> {
                if (this::mOnPlayerError.isInitialized) {
                    mOnPlayerError.invoke(PlayerViewException(PlayerErrorType.UNEXPECTED))
                }
                Log.e(TAG, "MEDIA_ERROR_UNKNOWN")
            }
        }
        // Returning true marks the error as handled, so the VideoView neither shows its own error
        // dialog nor calls the completion listener.
        return true
    }

    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Prepared reports READY earlier, and STARTED is sent only once the first video frame is
        // rendered.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (this::mOnPlayerStateChanged.isInitialized) {
                mOnPlayerStateChanged.invoke(PlayerStateType.STARTED)
            }
        }
        return true
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {


        if (event != null) {
            // Consuming ACTION_DOWN keeps the rest of the gesture coming to this listener; every
            // other action returns false and is not handled.
            if (event.action == MotionEvent.ACTION_DOWN) {
                controller?.show()
                if (this::mOnPlayerClick.isInitialized) {
                    mOnPlayerClick.invoke()
                }
                return true
            }
        }

        return false
    }


}
