package com.calderel.kplayerbox.activities.priv.player.vod.serie

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle

import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.prefs
import com.calderel.kplayerbox.activities.priv.player.CustomPlayer
import com.calderel.kplayerbox.activities.priv.player.model.Defaultplayer
import com.calderel.kplayerbox.activities.priv.player.model.Exoplayer
import com.calderel.kplayerbox.activities.priv.player.model.PlayerViewException
import com.calderel.kplayerbox.activities.priv.player.model.Vlcplayer
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.SerieEpisode
import com.calderel.kplayerbox.core.model.StreamHistory
import com.calderel.kplayerbox.core.type.PlayerErrorType
import com.calderel.kplayerbox.core.type.PlayerPreferredType
import com.calderel.kplayerbox.core.type.PlayerStateType

import java.io.IOException

import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.videolan.libvlc.util.VLCVideoLayout

import retrofit2.Call

class VodSeriePlayerActivity : AppCompatActivity() {

    val TAG = "VodSeriePlayerActivity"
    private lateinit var player: CustomPlayer
    private var episode: SerieEpisode? = null
    private var playbackPosition: Long = 0
    private lateinit var playerView: View
    // - Configurations - //
    private var baseStreamUrl:String? = prefs.getPrefString("STREAM_BASE_URL")
    private var clientToken:String? = prefs.getPrefString("CLIENT_TOKEN")
    private var p2pConfigStatus:Boolean = prefs.getPrefBoolean("P2P_CONFIG_STATUS")
    private var activeProfile:Int = prefs.getPrefInt("PROFILE_ACTIVE")
    private var parentalControlStatus:Boolean = prefs.getPrefBoolean("PARENTAL_CONTROL_STATUS")
    private var parentalControlPassword:String? = prefs.getPrefString("PARENTAL_CONTROL_PASSWORD")
    /**
     * The age is stored as a string: a missing value gives 0, and a non-numeric value throws
     * NumberFormatException while the activity is being constructed.
     */
    private var parentalControlAge:Int = prefs.getPrefString("PARENTAL_CONTROL_AGE")?.toInt()?: 0
    // - Dao local
    private val streamHistoryDAO = StreamHistoryDAOImpl()
    private val handler = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_serie_player)
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // - Recuperar os dados passado para esta instancia - //
        intent.extras!!.apply {
            // Both extras are required: missing extras or a missing key throw here instead of
            // giving an empty player.
            episode = this.getSerializable("episode") as SerieEpisode
            playbackPosition = this.getSerializable("playbackPosition") as Long
        }
        // - Adicionar os dados do episodio a activity - //
        loadEpisodeData()
    }


    private fun loadEpisodeData(){

        // - Adicionar titulo - //
        findViewById<TextView>(R.id.vod_serie_player_lbl_title).text = episode!!.title

        // - Buscar por outros capitulos - //
        val nextEpisode = CacheManager.getNextEpisode(episode!!)
        // null means there is no episode in that direction; its button is then removed from the
        // layout with GONE.
        val prevEpisode = CacheManager.getPrevEpisode(episode!!)

        // - Se existir anterior - //
        if( prevEpisode !=null ){
            // - Torna o botão visivel - //
            findViewById<TextView>(R.id.vod_serie_player_btn_previous).visibility = View.VISIBLE
            // - Definir o evento de click para reproduzir o capitulo anterior - //
            findViewById<TextView>(R.id.vod_serie_player_btn_previous).setOnClickListener{
                showVodSeriePlayerView(prevEpisode)
            }
        }else{
            // - Torna o botão invisivel - //
            findViewById<TextView>(R.id.vod_serie_player_btn_previous).visibility = View.GONE
        }

        // - Se tiver proximo - //
        if( nextEpisode != null){
            // - Torna o botão visivel - //
            findViewById<TextView>(R.id.vod_serie_player_btn_next).visibility = View.VISIBLE
            // - Definir o evento de click para reproduzir o proximo capitulo - //
            findViewById<TextView>(R.id.vod_serie_player_btn_next).setOnClickListener{
                showVodSeriePlayerView(nextEpisode)
            }
        }else{
            // - Torna o botão invisivel - //
            findViewById<TextView>(R.id.vod_serie_player_btn_next).visibility = View.GONE
        }

    }



    /**
     * Sobrescrevendo controlador do botão voltar
     */
    override fun onBackPressed() {
        // The first back press only hides the controller; a second one leaves the activity.
        if(this.player.isControllerShowing()){
            player.hideController()
        }else{
            super.onBackPressed()
        }
    }


    /**
     * On Resume Hook
     */
    override fun onResume() {
        // The player is chosen again on every resume, so a changed preference applies when the
        // activity returns to the foreground.
        super.onResume()
        // - Load selected player
        loadPreferredPlayer()
        // - View do player
        this.playerView.visibility = View.VISIBLE
        // - Preparando player - //
        val playerControllerView = findViewById<FrameLayout>(R.id.vod_serie_player_control)
        // - Definir a view do controlador e inicializar o player - //
        player.setControllerView(playerControllerView)
        player.initialize(playerView)


        // - Definir eventos de mudanaças no player - //
        // --------------------------------------------------------------------------------------------------------- //
        player.setOnPlayerStateChanged { onPlayerStateChanged(it) }
        player.setOnPlayerError { onPlayerError(it) }
        // The title and the previous/next row are shown only while the controller is visible.
        player.setOnControllerVisibilityChange {
            if(it){
                findViewById<TextView>(R.id.vod_serie_player_lbl_title).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.vod_serie_player_next_previous).visibility = View.VISIBLE
            }else{
                findViewById<TextView>(R.id.vod_serie_player_lbl_title).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.vod_serie_player_next_previous).visibility = View.GONE
            }
        }
        // --------------------------------------------------------------------------------------------------------- //

        // - Inicializando Player - //
        preparePlayer(playbackPosition, true)


    }


    /**
     * Libera o player quando a atividade sai de foco
     */
    override fun onStop() {
        super.onStop()
        player.destroy()
    }

    /**
     * Saves the current position into playbackPosition before the player is destroyed; onResume
     * reuses that field, so returning to the activity resumes where it left off.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
        releasePlayer()
    }





    /**
     * Dispara a view do player de series
     *
     * @param episode Episodio a ser exibido
     * @param playbackPosition Posição inicial da reprodução
     */
    fun showVodSeriePlayerView(episode:SerieEpisode, playbackPosition:Long? = 0) {
        // The next episode runs in a fresh instance while this one finishes, so this instance's
        // onPause saves history for the episode it was showing. The position defaults to 0, so the
        // new episode starts from the beginning.
        val newPlayerIntent = Intent(this, VodSeriePlayerActivity::class.java)
        val dataBundle = Bundle()
        dataBundle.putSerializable("episode", episode)
        // Callers must not pass null here, because onCreate casts this extra to a non-null Long.
        dataBundle.putSerializable("playbackPosition", playbackPosition)
        newPlayerIntent.putExtras(dataBundle)
        startActivity(newPlayerIntent)
        this.finish()
    }




    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {


        // - Teclas de confirmação alternam entre reproduzir e pausar - //
        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            when { // - Se o video estiver em reproduçãp - //
                player.isPlaying() -> player.pause()
                else -> player.resume()
            }
            return true
        }


        when (keyCode) {
            // Seeking happens only when neither episode button has focus. Blocking descendant
            // focus keeps further left/right presses on the video instead of moving focus onto the
            // buttons.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // - Se o buttao proximo ou anterior estiver em foco, ignorar
                if(!findViewById<TextView>(R.id.vod_serie_player_btn_previous).isFocused && !findViewById<TextView>(R.id.vod_serie_player_btn_next).isFocused){

                    // - Bloqueia o foco dos botões do layout
                    findViewById<RelativeLayout>(R.id.vod_serie_player_next_previous).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

                    // - Andar para tras no video
                    player.backward()
                }
                // Consumed even when a button has focus, so super.onKeyUp never sees left or
                // right.
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // - Se o buttao proximo ou anterior estiver em foco, ignorar
                if(!findViewById<TextView>(R.id.vod_serie_player_btn_previous).isFocused && !findViewById<TextView>(R.id.vod_serie_player_btn_next).isFocused){

                    // - Bloqueia o foco dos botões do layout
                    findViewById<RelativeLayout>(R.id.vod_serie_player_next_previous).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

                    // - Andar para frente no video
                    player.forward()
                }

                return true
            }
                // Down gives the buttons their focusability back, which is the only way to reach
                // them again after a seek.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // - Fica sendo a ação padrão
                    findViewById<RelativeLayout>(R.id.vod_serie_player_next_previous).descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                    return true
                }
        }

        return super.onKeyUp(keyCode, event)
    }


    /**
     * Um leitor de midia padrão para renderizar o conteudo
     * */
    private fun loadPreferredPlayer() {

        // - Definindo player preferido para series (PLAYER_PREFERRED_VOD_SERIE) - //
        val playerPreferredDefault = resources.getString(R.string.DEFAULT_PLAYER_PREFERRED_VOD_SERIE)
        val playerPreferredSetting = prefs.getPrefString("PLAYER_PREFERRED_VOD_SERIE", playerPreferredDefault)

        // The setting must map to one of these three types; for any other value, player and
        // playerView stay unset and reading them in onResume throws.
        when (PlayerPreferredType.getByValue(playerPreferredSetting)) {
            PlayerPreferredType.ANDROIDPLAYER -> {
                this.player = Defaultplayer(this)
                this.playerView = findViewById<VideoView>(R.id.defaultPlayerVodSerieView)
            }
            PlayerPreferredType.EXOPLAYER -> {
                this.player = Exoplayer(this)
                this.playerView = findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerVodSerieView)
            }
            PlayerPreferredType.VLCPLAYER -> {
                this.player = Vlcplayer(this)
                this.playerView = findViewById<VLCVideoLayout>(R.id.vlcPlayerVodSerieView)
            }
            else -> {}
        }

    }

    /**
     * Corrige o formato da url de request do stream e chamada a execução
     */
    private fun preparePlayer(playbackPosition: Long, reloadP2P: Boolean) {


        // - Esconde o warning - //
        findViewById<ConstraintLayout>(R.id.layout_vod_serie_player_overlay_warning).visibility = View.GONE

        // - Obter token de acesso para stream (token) - //
        // - Url base da aplicação projetada
        val streamUrl = "%s%s/video.m3u8?token=%s".format(baseStreamUrl, episode!!.stream,clientToken)

        // - Buscar por redirect - //
        this.getRealStreamUrl(streamUrl, object : Callback {
            // OkHttp calls this on a background thread, so the player is only touched inside
            // runOnUiThread. Any status without a Location header, including errors, falls back to
            // the unredirected URL.
            override fun onResponse(call: okhttp3.Call, response: Response) {
                // - Usa o destino do redirect, quando houver - //
                val mediaUrl = response.header("Location") ?: streamUrl
                response.close()

                // - Atribui a url e inicia o player
                // Only while the activity is in front: onPause has released the player.
                runOnUiThread {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) this@VodSeriePlayerActivity.player.play(mediaUrl, playbackPosition)
                }
            }

            // A failed request is only logged; no URL reaches the player, so nothing starts
            // playing and no retry is made.
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                Log.d(TAG, "Stream não disponivel => ${e.localizedMessage}")
            }
        })

    }

    /**
     * Solicitação GET para o stream
     */
    private fun getRealStreamUrl(url: String, callback: Callback) {
        // Redirects are not followed so a 3xx reply reaches the callback with its Location header;
        // with following on, the final response would come back instead and Location would usually
        // be absent.
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .addNetworkInterceptor(Interceptor {
                // Added as a network interceptor, so every request that goes over the network
                // carries the app name followed by " 2.1" as its User-Agent.
                it.proceed(it.request().newBuilder().header("User-Agent", "${getString(R.string.app_name)} 2.1").build())
            })
            .build()
        val request: Request = Request.Builder()
            .method("GET", null)
            .url(url)
            .build()
        client.newCall(request).enqueue(callback)
    }

    private fun onPlayerStateChanged(playbackState: PlayerStateType) {

        when (playbackState) {
            // Closing here triggers onPause, which records the position reached at the end as
            // history.
            PlayerStateType.ENDED -> {
                Log.d(TAG, "STATE_ENDED")
                this.finish()
            }
            PlayerStateType.IDLE -> {
                Log.d(TAG, "STATE_IDLE")
            }
            PlayerStateType.BUFFERING -> {
                Log.d(TAG, "STATE_BUFFERING")
                findViewById<ProgressBar>(R.id.vod_serie_player_loading).visibility = View.VISIBLE
            }
            PlayerStateType.READY -> {
                Log.d(TAG, "STATE_READY")
                findViewById<ProgressBar>(R.id.vod_serie_player_loading).visibility = View.GONE
            }
            PlayerStateType.STARTED -> {
                Log.d(TAG, "STATE_READY")
                findViewById<ProgressBar>(R.id.vod_serie_player_loading).visibility = View.GONE
            }
            else -> {}
        }
    }

    private fun onPlayerError(error: PlayerViewException) {

        // The position is captured before the reload, so each reload resumes from where playback
        // failed.
        this.playbackPosition = this.player.getCurrentPosition()

        when (error.type) {
            PlayerErrorType.SOURCE -> reloadEpisode()
            PlayerErrorType.RENDERER -> {
                findViewById<ProgressBar>(R.id.vod_serie_player_loading).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.layout_vod_serie_player_overlay_warning).visibility = View.VISIBLE
                findViewById<TextView>(R.id.vod_serie_player_overlay_warning).text = "Codec não suportado. Erro. (K-002)"
                reloadEpisode()
            }
            PlayerErrorType.UNEXPECTED -> reloadEpisode()
            else -> {}
        }

    }

    /** - Liberar player - //
     * Salva o histórico de reprodução e libera o player
     */
    private fun releasePlayer() {

        // Until the player has loaded the stream it knows no duration, and its position is not the
        // episode's: the position and the saved history stay as they were.
        if (player.getDuration() <= 0) {
            player.destroy()
            return
        }
        playbackPosition = player.getCurrentPosition()
        val now = System.currentTimeMillis()
        val durationInMilliseconds = player.getDuration()
        // Whole percent, truncated: 90000 ms of 3600000 ms gives 2.
        val progress = (playbackPosition.toDouble() / durationInMilliseconds.toDouble() * 100.0).toInt()

        // - Verificar se ja existe o histórico - //
        var streamHistory = streamHistoryDAO.find(episode!!.id, activeProfile)
        if (streamHistory != null) {

            // - Atualizar historico - //
            streamHistory.apply {
                date_update = now
                this.progress = progress
                playerPosition = playbackPosition
                // Marked unsynced until the API confirms; updateStreamHistoryApi then sets sync to
                // true and takes the server's date_update.
                sync = false
            }
            // - Adicionar ao local - //
            streamHistoryDAO.update(streamHistory)
            // - Atualizar a api - //
            updateStreamHistoryApi(streamHistory)

        } else {
            // - Criar novo - //
            streamHistory = StreamHistory(episode!!.id, episode!!.idSerie, idProfile = activeProfile, date_create = now, date_update = now, progress = progress, playerPosition = playbackPosition, season = episode!!.season, number = episode!!.number, streamType = DBContract.StreamHistoryEntry.STREAM_TYPE_EPISODE)
            // - Adicionar ao local - //
            streamHistoryDAO.insert(streamHistory)
            // - Atualizar a api - //
            updateStreamHistoryApi(streamHistory)
        }

        // - Liberar o player, e desfazer todo o processo - //
        player.destroy()
    }


    private fun reloadEpisode(){
        Log.d(TAG, "Recarregando episodio ${episode!!.title}")
        // After a pause, so a stream that keeps failing is not asked for again in a tight loop.
        handler.postDelayed({ preparePlayer(playbackPosition, false) }, 3000)
    }

    /**
     * Atualizar o histórico do episodio na api
     */
    private fun updateStreamHistoryApi(streamHistory: StreamHistory) {
        val call = RetrofitInitializer().streamHistoryService().update(streamHistory)
        call.enqueue(object : retrofit2.Callback<ApiResponse<StreamHistory>> {
            override fun onResponse(call: Call<ApiResponse<StreamHistory>>, response: retrofit2.Response<ApiResponse<StreamHistory>>) {
                // A null body or a network failure leaves the local record with sync false.
                response.body()?.apply {
                    if (success && data != null) {
                        streamHistory.sync = true
                        streamHistory.date_update = data!!.date_update
                        streamHistoryDAO.update(streamHistory)
                    } else {
                        Log.d(TAG, "History @ Stream =>  [${streamHistory.idStream}] not sync")
                    }
                }
            }
            override fun onFailure(call: Call<ApiResponse<StreamHistory>>, t: Throwable) {}
        })
    }





}
