/*
 * Wraps an ExoPlayer behind the CustomPlayer interface. It builds HLS or progressive media sources
 * from one shared HTTP data source factory and passes playback state, errors, clicks and
 * controller visibility to callbacks the host registers. initialize must run first, because it
 * creates the player that play, pause, seeking and the query methods use. setControllerView is
 * optional; when it is called, it creates the VideoControllerView that the other methods show or
 * hide only if it exists. destroy releases the player only if initialize has run.
 */
package com.calderel.kplayerbox.activities.priv.player.model

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.calderel.kplayerbox.activities.priv.player.CustomPlayer
import com.calderel.kplayerbox.core.type.PlayerErrorType
import com.calderel.kplayerbox.core.type.PlayerStateType
import com.calderel.kplayerbox.core.type.StreamType

class Exoplayer(private val mContext: Context):
    CustomPlayer,
    Player.EventListener,
    View.OnClickListener,
    VideoControllerView.MediaPlayerControl {
    private val TAG = "Exoplayer"

    /**
     * Set in initialize; reading it before that throws UninitializedPropertyAccessException, which
     * is why destroy checks isInitialized first.
     */
    private lateinit var exoPlayer: ExoPlayer

    private lateinit var mView : View
    private var mControllerView : View? = null
    /**
     * Every media source shares this factory; the two 7000 values are the connect and read
     * timeouts in milliseconds, and true allows redirects between HTTP and HTTPS.
     */
    private val dataSourceFactory =  DefaultHttpDataSourceFactory("K Player BOX 2.1",7000,7000,true)
    /**
     * Stays null until setControllerView runs, so every use below checks for null first.
     */
    var controller : VideoControllerView? = null

    /**
     * The four callbacks stay null until their setters run; each call site uses ?.let, so an event
     * with no callback registered is dropped.
     */
    private var mOnPlayerStateChanged: ((state: PlayerStateType) -> Unit)? = null
    private var mOnPlayerError: ((exception: PlayerViewException) -> Unit)? = null
    private var mOnPlayerClick: (() -> Unit)? = null
    private var mOnControllerVisibilityChange: ((isVisible : Boolean) -> Unit)? = null



    override fun initialize(view : View) {
        // The cast throws ClassCastException for any other view type; it also smart-casts view,
        // which lets view.setPlayer compile below.
        mView = view as SimpleExoPlayerView
        exoPlayer = SimpleExoPlayer.Builder(mContext, DefaultRenderersFactory(mContext)).build()
        // With playWhenReady set, playback starts as soon as a prepared source reaches the ready
        // state, without a separate start call.
        exoPlayer.playWhenReady = true


        // Registering this instance routes ExoPlayer's state and error events into the listener
        // overrides below.
        exoPlayer.addListener(this)
        view.setPlayer(exoPlayer)

        mView.setOnClickListener(this)

        Log.d(TAG, "create")
    }

    override fun setControllerView(view: View) {
        mControllerView = view

        // Each call replaces any earlier controller; the FrameLayout cast throws if the anchor is
        // another view type.
        controller = VideoControllerView(mContext)
        controller!!.setMediaPlayer(this)
        controller!!.setAnchorView(mControllerView as FrameLayout)
    }

    override fun destroy() {
        if (this::exoPlayer.isInitialized) {
            Log.d(TAG, "release")
            exoPlayer.release()
        }
    }



    private fun buildMediaSource(uri: Uri, streamType: StreamType) : MediaSource {

        // Any StreamType other than HLS or MP4 takes the else branch and is treated as HLS.
        when (streamType) {
            StreamType.HLS -> return HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(uri)
            StreamType.MP4 -> return ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
            else -> return HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(uri)

        }

    }

    override fun onLoadingChanged(isLoading: Boolean) { }

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) { }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) { }

    /**
     * Source, renderer and unexpected errors map to matching PlayerErrorType values, and remote
     * errors are reported as UNEXPECTED with the exception's own message. Each typed accessor is
     * read only under its matching type, so none of them throws here. Any other type is neither
     * reported nor logged.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        when (error.type) {
            ExoPlaybackException.TYPE_SOURCE -> {
                mOnPlayerError?.let{ onPlayerError ->
                    onPlayerError(PlayerViewException(PlayerErrorType.SOURCE, error.sourceException.message))
                }
                Log.e(TAG, "TYPE_SOURCE: " + error.sourceException.message)
            }
            ExoPlaybackException.TYPE_RENDERER -> {
                mOnPlayerError?.let{ onPlayerError ->
                    onPlayerError(PlayerViewException(PlayerErrorType.RENDERER, error.rendererException.message))
                }
                Log.e(TAG, "TYPE_RENDERER: " + error.rendererException.message)
            }
            ExoPlaybackException.TYPE_UNEXPECTED -> {
                mOnPlayerError?.let{ onPlayerError ->
                    onPlayerError(PlayerViewException(PlayerErrorType.UNEXPECTED, error.unexpectedException.message))
                }
                Log.e(TAG, "TYPE_UNEXPECTED: " + error.unexpectedException.message)
            }
            ExoPlaybackException.TYPE_REMOTE -> {
                mOnPlayerError?.let{ onPlayerError ->
                    onPlayerError(PlayerViewException(PlayerErrorType.UNEXPECTED,error.message))
                }
                Log.e(TAG, "TYPE_REMOTE: " + error.message)
            }
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when(playbackState){
            Player.STATE_IDLE -> mOnPlayerStateChanged?.let{ it(PlayerStateType.IDLE) }
            // The controller is shown during buffering only when a state callback is registered,
            // because the show call sits inside the let.
            Player.STATE_BUFFERING -> mOnPlayerStateChanged?.let{
                if(controller!= null) {
                    controller!!.show()
                }
                it(PlayerStateType.BUFFERING)
            }
            Player.STATE_READY -> mOnPlayerStateChanged?.let{ it(PlayerStateType.READY) }
            Player.STATE_ENDED -> mOnPlayerStateChanged?.let{ it(PlayerStateType.ENDED) }
        }
    }

    override fun onRepeatModeChanged(repeatMode: Int) { }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) { }

    override fun onSeekProcessed() { }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) { }

    override fun onPositionDiscontinuity(reason: Int) { }

    override fun play(url: String, position: Long, streamType: StreamType) {
        val uri = Uri.parse(url)

        // The seek happens before prepare, and prepare is called with resetPosition false, so the
        // position is kept. For example, play(url, 30000, MP4) starts at 30 seconds. resetState
        // true clears the previous source.
        exoPlayer.seekTo(position)

        val mediaSource = buildMediaSource(uri,streamType)
        exoPlayer.prepare(mediaSource, false, true)
    }

    override fun pause() {
        if(controller!= null) {
            // show(0) is the same call that showController uses for indefinite display, so a
            // paused player keeps its controls visible.
            controller!!.show(0)
        }
        exoPlayer.playWhenReady = false
    }

    /**
     * ExoPlayer reports this value as a percentage from 0 to 100.
     */
    override fun getBufferPercentage(): Int = exoPlayer.bufferedPercentage

    override fun seekTo(pos: Long) { exoPlayer.seekTo(pos) }

    override fun getCurrentPosition(): Long = exoPlayer.currentPosition

    override fun resume() {
        exoPlayer.playWhenReady = true
    }

    override fun canPause(): Boolean = true
    override fun canSeekBackward(): Boolean = true
    override fun canSeekForward(): Boolean = true
    override fun forward(duration: Int) {
        // The target position is not clamped: at position 10000 with duration 15000, seekTo
        // receives 25000.
        exoPlayer.seekTo(exoPlayer.currentPosition + duration)
        if(controller!= null) {
            controller!!.show()
        }
    }

    override fun backward(duration: Int) {
        // With no lower bound, position 5000 with duration 10000 passes -5000 to seekTo.
        exoPlayer.seekTo(exoPlayer.currentPosition - duration)
        if(controller!= null) {
            controller!!.show()
        }
    }

    /**
     * Unlike resume, start also hides the controller before playback continues.
     */
    override fun start() {
        if(controller!= null) {
            controller!!.hide()
        }
        exoPlayer.playWhenReady = true
    }

    override fun isPlaying(): Boolean = exoPlayer.isPlaying
    /**
     * ExoPlayer returns C.TIME_UNSET while the duration is unknown, for example before the source
     * is prepared.
     */
    override fun getDuration(): Long = exoPlayer.duration

    override fun isFullScreen(): Boolean = true

    /**
     * Returns false when setControllerView has never been called.
     */
    override fun isControllerShowing(): Boolean
    {
        return if(controller != null){
            controller!!.isShowing()
        }else false
    }

    /**
     * indefinitely selects show(0); otherwise the controller's default show is used.
     */
    override fun showController(indefinitely: Boolean) {
        if(controller!= null) {
            if (indefinitely) {
                controller!!.show(0)
            } else {
                controller!!.show()
            }
        }
    }

    override fun hideController() {
        if(controller!= null) {
            controller!!.hide()
        }
    }

    override fun toggleFullScreen() { }






    /**
     * Passes the controller's visibility change to the host callback, if one is registered.
     */
    override fun onControllerVisibilityChange(visible: Boolean) {
        mOnControllerVisibilityChange?.let { onControllerVisibilityChange -> onControllerVisibilityChange(visible)
        }
    }

    override fun setOnPlayerStateChanged(onPlayerStateChanged: (state: PlayerStateType) -> Unit) {
        mOnPlayerStateChanged = onPlayerStateChanged
    }

    override fun setOnPlayerError(onPlayerError: (exception: PlayerViewException) -> Unit) {
        mOnPlayerError = onPlayerError
    }

    override fun setOnPlayerClick(onPlayerClick: () -> Unit) {
        mOnPlayerClick = onPlayerClick
    }

    override fun setOnControllerVisibilityChange(onControllerVisibilityChange: (isVisible: Boolean) -> Unit) {
        mOnControllerVisibilityChange = onControllerVisibilityChange
    }

    /**
     * A tap on the player view first shows the controller, then notifies the host's click
     * callback.
     */
    override fun onClick(v: View?) {
        if(controller != null){
            controller!!.show()
        }
        mOnPlayerClick?.let { onPlayerClick -> onPlayerClick() }
    }

}
