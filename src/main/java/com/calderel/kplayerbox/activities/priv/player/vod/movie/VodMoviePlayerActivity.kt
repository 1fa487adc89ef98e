/*
 * Plays one movie with the player type chosen in preferences, after first asking the stream server
 * for the real stream address. onCreate reads the movie and its start position from the intent,
 * and each onResume builds a fresh player and view, wires its callbacks and starts preparePlayer,
 * whose HTTP answer is played on the UI thread. onPause cancels pending reloads and releasePlayer
 * saves the reached position to local stream history and to the API before destroying the player.
 * Errors store the current position and schedule a delayed reload, so playbackPosition is the
 * state carried between resume, pause and retry.
 */
package com.calderel.kplayerbox.activities.priv.player.vod.movie

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.priv.player.CustomPlayer
import com.calderel.kplayerbox.activities.priv.player.model.Defaultplayer
import com.calderel.kplayerbox.activities.priv.player.model.Exoplayer
import com.calderel.kplayerbox.activities.priv.player.model.PlayerViewException
import com.calderel.kplayerbox.activities.priv.player.model.Vlcplayer
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.Movie
import com.calderel.kplayerbox.core.model.StreamHistory
import com.calderel.kplayerbox.core.type.PlayerErrorType
import com.calderel.kplayerbox.core.type.PlayerPreferredType
import com.calderel.kplayerbox.core.type.PlayerStateType
import com.calderel.kplayerbox.prefs
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.videolan.libvlc.util.VLCVideoLayout
import retrofit2.Call
import java.io.IOException

class VodMoviePlayerActivity : AppCompatActivity() {

    private lateinit var player: CustomPlayer
    private lateinit var playerView: View
    private lateinit var movie: Movie
    /**
     * Start position taken from the intent; it is overwritten by releasePlayer and onPlayerError,
     * so the next preparePlayer resumes from where playback stopped.
     */
    private var playbackPosition : Long = 0
    val TAG = "VodMoviePlayerActivity"

    /**
     * These preferences are read once, when the activity object is constructed, so changes made
     * while this screen exists are not seen until it is created again.
     */
    private var baseStreamUrl = com.calderel.kplayerbox.prefs.getPrefString("STREAM_BASE_URL")
    private var clientToken = com.calderel.kplayerbox.prefs.getPrefString("CLIENT_TOKEN")
    private var p2pConfigStatus = com.calderel.kplayerbox.prefs.getPrefBoolean("P2P_CONFIG_STATUS")
    private var activeProfile = com.calderel.kplayerbox.prefs.getPrefInt("PROFILE_ACTIVE")
    private var parentalControlStatus = prefs.getPrefBoolean("PARENTAL_CONTROL_STATUS")
    private var parentalControlPassword = prefs.getPrefString("PARENTAL_CONTROL_PASSWORD")
    private var parentalControlAge = 0
    private val streamHistoryDAO: StreamHistoryDAOImpl = StreamHistoryDAOImpl()
    /**
     * Main-looper handler that holds only the delayed reloads; onPause clears every pending
     * message so no reload fires against a released player.
     */
    private val handler = Handler(Looper.getMainLooper())



    /**
     * The age is stored as a string; when absent it stays 0, and a non-numeric value makes toInt
     * throw NumberFormatException during construction.
     */
    init{
        if(prefs.getPrefString("PARENTAL_CONTROL_AGE") != null)
            parentalControlAge = prefs.getPrefString("PARENTAL_CONTROL_AGE")!!.toInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vod_movie_player)

        // Lifts StrictMode thread checks, so blocking work done on the main thread, such as the
        // DAO calls in releasePlayer, raises no policy penalty.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // Both extras are required: the !! throws if the intent has no extras, and a missing key
        // makes the casts throw.
        intent.extras!!.let {
            movie = it.getSerializable("movie") as Movie
            playbackPosition = it.getSerializable("playbackPosition") as Long
        }

        loadMovieData()
    }

    /**
     * A first back press only hides a visible controller; the next one leaves the screen. Relies
     * on player having been set in onResume.
     */
    override fun onBackPressed() {

        if(player.isControllerShowing())
            player.hideController()
        else
            super.onBackPressed()
    }

    private fun loadMovieData(){

        findViewById<TextView>(R.id.movie_player_lbl_title).text = movie.title
    }

    /**
     * A new player is built on every resume because onPause and onStop destroy the previous one.
     * loadPreferredPlayer must run first so that player and playerView are set before use.
     */
    override fun onResume() {
        super.onResume()

        loadPreferredPlayer()

        playerView.visibility = View.VISIBLE

        val vodMoviePlayerControl = findViewById<FrameLayout>(R.id.vod_movie_player_control)
        player.setControllerView(vodMoviePlayerControl)
        player.initialize(playerView)

        player.setOnPlayerStateChanged { playerStateType ->
            this.onPlayerStateChanged(playerStateType)
        }

        player.setOnPlayerError { playerViewException ->
            this.onPlayerError(playerViewException)
        }

        // The title label is shown and hidden together with the player controls.
        player.setOnControllerVisibilityChange { visible ->
            if(visible) findViewById<TextView>(R.id.movie_player_lbl_title).visibility = View.VISIBLE
            else findViewById<TextView>(R.id.movie_player_lbl_title).visibility = View.GONE
        }

        preparePlayer(playbackPosition, true)

    }

    override fun onStop() {
        super.onStop()
        player.destroy()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)

        releasePlayer()

    }

    /**
     * Center, menu and both enter keys toggle pause and play, and left and right delegate seeking
     * to the player; returning true consumes the key, any other key falls through to the default
     * handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_ENTER -> {
                if(player.isPlaying()){
                    player.pause()
                }else{
                    player.resume()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                player.backward()
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                player.forward()
                return true
            }

        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Each branch pairs a player class with the layout view of the matching kind. getByValue can
     * return null for an unknown ID, in which case neither player nor playerView is assigned here,
     * and onResume needs both.
     */
    private fun loadPreferredPlayer() {
        val playerPreferredID = prefs.getPrefString("PLAYER_PREFERRED_VOD_MOVIE", resources.getString(R.string.DEFAULT_PLAYER_PREFERRED_VOD_MOVIE))
        val playerPreferred = PlayerPreferredType.getByValue(playerPreferredID)

        playerPreferred?.let {
            when(it){
                PlayerPreferredType.ANDROIDPLAYER -> {
                    player = Defaultplayer(this)
                    playerView = findViewById(R.id.defaultPlayerVodMovieView) as VideoView
                }
                PlayerPreferredType.EXOPLAYER -> {
                    player = Exoplayer(this)
                    playerView = findViewById(R.id.simpleExoPlayerVodMovieView) as SimpleExoPlayerView
                }
                PlayerPreferredType.VLCPLAYER -> {
                    player = Vlcplayer(this)
                    playerView = findViewById(R.id.vlcPlayerVodMovieView) as VLCVideoLayout
                }
            }
        }
    }

    private fun releasePlayer() {

        // Until the player has loaded the stream it knows no duration, and its position is not the
        // movie's: the position and the saved history stay as they were.
        if (player.getDuration() <= 0) {
            player.destroy()
            return
        }
        // Progress is a whole percentage: position 1,800,000 of a runtime of 3,600,000 gives 0.5 ×
        // 100 = 50, and toInt drops any fraction.
        playbackPosition = player.getCurrentPosition()
        val dateSession = System.currentTimeMillis()
        val runtime = player.getDuration()
        val progress = ((playbackPosition.toDouble() / runtime.toDouble()) * 100).toInt()
        // History is kept per movie and per profile, so the same movie has separate records for
        // each profile.
        val history = streamHistoryDAO.find(movie.id, activeProfile)

        if(history != null){
            history.date_update = dateSession

            history.progress = progress
            history.playerPosition = playbackPosition
            // Marks the local copy as not yet confirmed; updateStreamHistoryApi sets it back to
            // true only when the server accepts it.
            history.sync = false
            streamHistoryDAO.update(history)

            updateStreamHistoryApi(history)

        }else{
            // A first viewing creates the record with the session time passed for both date
            // arguments.
            val _history = StreamHistory(movie.id, activeProfile, dateSession, dateSession, progress, playbackPosition, DBContract.StreamHistoryEntry.STREAM_TYPE_MOVIE)
            streamHistoryDAO.insert(_history)

            updateStreamHistoryApi(_history)
        }

        // The player is destroyed only after its position and duration have been read above.
        player.destroy()
    }

    private fun reloadMovie(){
        Log.d(TAG, "Recarregando filme ${movie.title}")
        // After a pause, so a stream that keeps failing is not asked for again in a tight loop.
        handler.postDelayed({ preparePlayer(playbackPosition) }, 3000)
    }

    /**
     * Hides any warning overlay left by a previous error before trying again.
     */
    private fun preparePlayer(playbackPosition: Long, reloadP2P: Boolean = false) {
        findViewById<LinearLayout>(R.id.layout_vod_movie_player_overlay_warning).visibility = View.GONE

        // With base "B", stream "S" and token "T" this builds "BS/video.m3u8?token=T"; a null
        // preference is written as the text "null".
        val url = String.format("%s%s/video.m3u8?token=%s", baseStreamUrl, movie.stream, clientToken)
        getRealStreamUrl(url, object : Callback {
            // Only logs; nothing is retried from here, so the player keeps waiting for an address.
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                Log.d(TAG, "Falha ao obter stream ${movie.title}")
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                // redirects are not followed, so the real stream address comes in the Location header
                val realUrl = response.header("Location") ?: url
                // The body is never read, so it is closed at once to free the connection; the
                // address comes only from the header or the fallback.
                response.close()
                // OkHttp calls back on a background thread, so the player is prepared on the UI
                // thread, and only while the screen is in front: onPause has released it.
                runOnUiThread {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) player.play(realUrl, playbackPosition)
                }
            }
        })
    }

    /**
     * A new client is built per call with HTTP and HTTPS redirects off, so a 3xx answer reaches
     * the callback with its Location intact. The network interceptor sets the User-Agent to the
     * app name followed by " 2.1" on the request it sends, and enqueue returns immediately,
     * delivering the result on an OkHttp background thread.
     */
    private fun getRealStreamUrl(url: String, callback: Callback){

        val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
                .addNetworkInterceptor { chain ->
                    val originalRequest = chain.request()
                    val requestWithUserAgent = originalRequest.newBuilder()
                            .header("User-Agent", "${getString(R.string.app_name)} 2.1")
                            .build()
                    chain.proceed(requestWithUserAgent)
                }.build()

        val req = Request.Builder().method("GET", null).url(url).build()
        client.newCall(req).enqueue(callback)
    }

    /**
     * Drives the loading spinner: shown while buffering, hidden once ready or started; other
     * states are only logged or ignored.
     */
    private fun onPlayerStateChanged(playbackState: PlayerStateType){
        when(playbackState){
            PlayerStateType.IDLE -> Log.d(TAG, "STATE_IDLE")
            PlayerStateType.BUFFERING -> {
                Log.d(TAG, "STATE_BUFFERING")
                findViewById<ProgressBar>(R.id.vod_movie_player_loading).visibility = View.VISIBLE
            }
            PlayerStateType.READY, PlayerStateType.STARTED -> {
                Log.d(TAG, "STATE_READY")
                findViewById<ProgressBar>(R.id.vod_movie_player_loading).visibility = View.GONE
            }
            // finish leads to onPause, so the position reached at the end is still saved to
            // history.
            PlayerStateType.ENDED -> {
                Log.d(TAG, "STATE_ENDED")
                finish()
            }
            else -> {}
        }
    }

    /**
     * The position is taken before the reload so preparePlayer restarts from the failure point
     * rather than the original start.
     */
    private fun onPlayerError(error: PlayerViewException){

        playbackPosition = player.getCurrentPosition()

        when(error.type){
            // Only renderer errors show the warning overlay and hide the spinner; preparePlayer
            // hides the overlay again on the next attempt.
            PlayerErrorType.RENDERER -> {
                findViewById<ProgressBar>(R.id.vod_movie_player_loading).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_vod_movie_player_overlay_warning).visibility = View.VISIBLE
                findViewById<TextView>(R.id.vod_movie_player_overlay_warning).text = "Codec não suportado. Erro. (K-002)"
                reloadMovie()
            }
            PlayerErrorType.SOURCE -> {
                reloadMovie()
            }
            PlayerErrorType.UNEXPECTED -> {
                reloadMovie()
            }
        }

    }

    /**
     * Sends the record to the API; on a successful answer with data it marks the record synced,
     * takes the server's date_update and saves it again locally. An unsuccessful answer is only
     * logged, a null body is ignored, and a network failure leaves sync false.
     */
    private fun updateStreamHistoryApi(streamHistory: StreamHistory){
        //UPDATE STREAM HISTORY
        val streamHistoryApi = RetrofitInitializer().streamHistoryService()
        streamHistoryApi.update(streamHistory).enqueue(object: retrofit2.Callback<ApiResponse<StreamHistory>> {
            override fun onResponse(call: Call<ApiResponse<StreamHistory>>, response: retrofit2.Response<ApiResponse<StreamHistory>>?) {
                response?.body()?.let{
                    if(it.success && it.data != null) {
                        streamHistory.sync = true
                        streamHistory.date_update = it.data.date_update
                        streamHistoryDAO.update(streamHistory)
                    }else{
                        Log.d(TAG, "History @ Stream =>  [${streamHistory.idStream}] not sync")
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<StreamHistory>>, t: Throwable) {
            }
        })
    }

}
