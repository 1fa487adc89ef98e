/*
 * Wraps a LibVLC media player behind the app's CustomPlayer interface and also acts as the control
 * source for a VideoControllerView. initialize must run first: it creates the LibVLC instance and
 * MediaPlayer, attaches them to the VLCVideoLayout and registers this object as the event and
 * click listener. The playback methods dereference the player with !! and throw if initialize has
 * not run. setControllerView builds the on-screen controller, which calls back into the
 * MediaPlayerControl methods here. VLC events are mapped to PlayerStateType values or a
 * PlayerViewException and passed to lambdas supplied through the setOn methods; destroy releases
 * the player and then the library.
 */
package com.calderel.kplayerbox.activities.priv.player.model

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.calderel.kplayerbox.App
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.priv.player.CustomPlayer
import com.calderel.kplayerbox.core.type.PlayerErrorType
import com.calderel.kplayerbox.core.type.PlayerStateType
import com.calderel.kplayerbox.core.type.StreamType

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IVLCVout
import org.videolan.libvlc.util.VLCVideoLayout

class Vlcplayer(context: Context) : CustomPlayer,
    View.OnClickListener , IVLCVout.Callback,
    MediaPlayer.EventListener, VideoControllerView.MediaPlayerControl {
    private lateinit var  mView:VLCVideoLayout
    private val TAG="Vlcplayer"
    private var mLibVLC: LibVLC? = null
    private var mMediaPlayer: MediaPlayer? = null


    /**
     * These callbacks are optional: every call site checks isInitialized first, so an unset
     * callback is silently skipped.
     */
    private lateinit var mOnPlayerStateChanged: (PlayerStateType) -> Unit
    private lateinit var mOnPlayerClick: () -> Unit
    private lateinit var mOnControllerVisibilityChange: (Boolean) -> Unit
    private lateinit var mOnPlayerError: (PlayerViewException) -> Unit
    private val ENABLE_SUBTITLES = true
    private var USE_TEXTURE_VIEW = false
    private  val  mContext=context
    private  var  mControllerView:View?=null
    var controller:VideoControllerView?=null

    override fun initialize(view: View) {
        // The cast throws ClassCastException if the caller passes any view other than a
        // VLCVideoLayout.
        mView= view as VLCVideoLayout
        val options = ArrayList<String>()

        // The options list is empty, so LibVLC runs with its default settings; it is built from
        // App.mainContext rather than the constructor context.
        mLibVLC = LibVLC(App.mainContext, options)
        Log.d(TAG, "mLibVLC RELEASED ? ${mLibVLC!!.isReleased}")
        mMediaPlayer = MediaPlayer(mLibVLC)
        Log.d(TAG, "mMediaPlayer RELEASED ? ${mMediaPlayer!!.isReleased}")
        mMediaPlayer!!.setEventListener(this)
        // LibVLC takes a readable application name first and an HTTP user agent second, here the
        // app name followed by " 2.1" and "/2.1".
        mLibVLC!!.setUserAgent(
            (mContext.getString(R.string.app_name) + " 2.1"),
            (mContext.getString(R.string.app_name) + "/2.1")
        )
        // There is no display manager, subtitles are enabled, and since USE_TEXTURE_VIEW is false
        // the video is drawn on a SurfaceView.
        mMediaPlayer!!.attachViews(mView,null, ENABLE_SUBTITLES, USE_TEXTURE_VIEW)
        mView.setOnClickListener(this)
        Log.d(TAG,"create")
    }
    override fun setControllerView(view: View){
        mControllerView = view
        controller = VideoControllerView(mContext)
        controller!!.setMediaPlayer(this)
        // The cast accepts null, but a non-null anchor that is not a FrameLayout throws
        // ClassCastException.
        controller!!.setAnchorView(mControllerView as FrameLayout?)
   }
    override fun destroy() {
        // Calling destroy before initialize is a no-op because the library was never created.
        if (mLibVLC == null)
            return
        mMediaPlayer?.release()
        mLibVLC?.release()
        Log.d(TAG,"release")
    }
    override fun play(url: String, position: Long, streamType: StreamType) {
        val media = Media(mLibVLC, Uri.parse(url))
        mMediaPlayer!!.setMedia(media)
        // After setMedia the player keeps its own reference to the media, so the local one is
        // released here.
        media.release()
        mMediaPlayer!!.play()
        // The position is in milliseconds and is applied after play starts; for example, 30000
        // resumes at 30 seconds.
        mMediaPlayer!!.time=position


    }
    override fun pause() {
    // Passing 0 keeps the controller on screen while paused; showController uses the same call for
    // indefinite display.
    controller?.show(0)
    mMediaPlayer!!.pause()
    }

    override fun seekTo(pos: Long) {
        mMediaPlayer!!.time=pos
        Log.d(TAG,"seekTo $pos")
    }

    override fun onClick(v: View?) {
        controller?.show()
        if (this::mOnPlayerClick.isInitialized) {
            mOnPlayerClick.invoke()
        }
    }

    override fun onEvent(event: MediaPlayer.Event?) {

        // A null event throws here, and event types without a branch below are ignored.
        when (event!!.type) {
            MediaPlayer.Event.Opening -> {
                if (this::mOnPlayerStateChanged.isInitialized) {
                    mOnPlayerStateChanged.invoke(PlayerStateType.BUFFERING)
                }
            }
            MediaPlayer.Event.Buffering -> {
                controller?.show()
            }
            MediaPlayer.Event.EncounteredError -> {
                if (this::mOnPlayerError.isInitialized) {
                    mOnPlayerError.invoke(PlayerViewException(PlayerErrorType.UNEXPECTED))
                }
            }
            MediaPlayer.Event.Stopped -> {
                if (this::mOnPlayerStateChanged.isInitialized) {
                    mOnPlayerStateChanged.invoke(PlayerStateType.ENDED)
                }
            }
            MediaPlayer.Event.Playing -> {
            // In this branch the controller is shown only when a state callback has been
            // registered.
            if (this::mOnPlayerStateChanged.isInitialized){
                controller?.show()
                mOnPlayerStateChanged.invoke(PlayerStateType.READY)
            }

            }
        }
    }

    override fun onSurfacesCreated(vlcVout: IVLCVout?) {
        TODO("not implemented")
    }

    override fun onSurfacesDestroyed(vlcVout: IVLCVout?) {
        TODO("not implemented")
    }

    override fun onControllerVisibilityChange(visible:Boolean) {
        if (this::mOnControllerVisibilityChange.isInitialized) {
            mOnControllerVisibilityChange.invoke(visible)
        }
}

    override fun setOnPlayerStateChanged(onPlayerStateChanged: (PlayerStateType) -> Unit) {
        mOnPlayerStateChanged = onPlayerStateChanged
    }

    override fun setOnPlayerError(onPlayerError: (PlayerViewException) -> Unit) {
        mOnPlayerError = onPlayerError
    }

    override fun setOnPlayerClick(onPlayerClick: () -> Unit) {
        mOnPlayerClick = onPlayerClick
    }

    override fun setOnControllerVisibilityChange(onControllerVisibilityChange: (Boolean) -> Unit) {
        mOnControllerVisibilityChange = onControllerVisibilityChange
    }

    override fun isPlaying(): Boolean {
        return mMediaPlayer!!.isPlaying()
    }

    override fun canPause(): Boolean {
        return true
    }

    override fun canSeekBackward(): Boolean {
        return true
    }

    override fun canSeekForward(): Boolean {
        return true
    }

    /**
     * Buffer progress is not tracked, so the controller always sees 0.
     */
    override fun getBufferPercentage(): Int {
        return 0
    }

    override fun getCurrentPosition(): Long {
        return mMediaPlayer!!.time
    }

    /**
     * Only valid once play has set a media on the player; before that it is -1, as for a media
     * whose length is not known.
     */
    override fun getDuration(): Long {
        return mMediaPlayer!!.media?.duration ?: -1
    }

    override fun start() {
        mMediaPlayer!!.play()
    }

    override fun isControllerShowing(): Boolean {
        return controller?.isShowing ?: false
    }

    override fun showController(indefinitely:Boolean) {
        if (indefinitely){
            controller?.show(0)
        }else{
           controller?.show()
        }

    }

    override fun hideController() {
        controller?.hide()
    }

    override fun forward(duration: Int) {
        // The player pauses, moves the time by duration milliseconds, then resumes. For example,
        // at 60000 a duration of 10000 lands at 70000. The value is handed to VLC without clamping
        // to the media length.
        mMediaPlayer!!.pause()
        mMediaPlayer!!.time+=duration
        mMediaPlayer!!.play()
        controller?.show()
    }

    override fun backward(duration: Int) {
        mMediaPlayer!!.pause()
        // Mirrors forward: at 60000 a duration of 10000 moves back to 50000. The result is not
        // clamped at zero.
        mMediaPlayer!!.time-=duration
        mMediaPlayer!!.play()
        controller?.show()
    }

    override fun isFullScreen(): Boolean {
              // Full screen is always reported, whatever the actual layout.
              return true
    }

    override fun resume() {
        mMediaPlayer!!.play()
    }

    override fun toggleFullScreen() {
    }


}
