/*
 * Runs the full-screen live TV player. onCreate reads the cached channels, marks favorites and
 * parental locks, picks the starting channel and fills four lists: categories, channels, EPG and a
 * context menu. Their clicks come back through LivePlayerListener. Each onStart builds the player
 * chosen in the preferences, wires its state, error and click callbacks, and plays the current or
 * the starting channel. onStop destroys the player and drops every task queued on the handler.
 * Playing builds an HLS address, may route it through the P2P engine and refreshes the info bar,
 * while stream end and errors queue a reload of the same channel.
 */
package com.calderel.kplayerbox.activities.priv.player.live

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cdnbye.sdk.P2pEngine
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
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
import com.calderel.kplayerbox.core.db.dao.stream.favorite.StreamFavoriteDAOImpl
import com.calderel.kplayerbox.core.model.Category
import com.calderel.kplayerbox.core.model.Live
import com.calderel.kplayerbox.core.model.LiveMenuButton
import com.calderel.kplayerbox.core.model.StreamFavorite
import com.calderel.kplayerbox.core.type.PlayerErrorType
import com.calderel.kplayerbox.core.type.PlayerPreferredType
import com.calderel.kplayerbox.core.type.PlayerStateType
import com.calderel.kplayerbox.core.type.StreamType

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.videolan.libvlc.util.VLCVideoLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LivePlayerActivity : AppCompatActivity(), LivePlayerListener {

    val TAG = "LivePlayerActivity"
    /**
     * Assigned together by loadPreferredPlayer in each onStart, replacing the instance that onStop
     * destroyed.
     */
    private lateinit var player: CustomPlayer
    private lateinit var playerView: View
    // - Canal em reprodução e canal inicial - //
    private var live: Live? = null
    /**
     * Chosen once in onCreate and used by onStart only while no channel has played yet, so a first
     * start that was refused at the password asks again on the next start.
     */
    private lateinit var startLive: Live
    /**
     * The four adapters are built in onCreate and bound by setupList; livesAdapter's rows change
     * with the selected category.
     */
    private lateinit var categoriesAdapter: LivePlayerCategoriesAdapter
    private lateinit var livesAdapter: LivePlayerLivesAdapter
    private lateinit var epgAdapter: LivePlayerEpgAdapter
    private lateinit var menuAdapter: LivePlayerMenuAdapter
    /**
     * Main-looper handler for the panel auto-hide and the delayed reloads; onStop removes
     * everything queued on it, so neither fires after the player is destroyed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared instance, so removeCallbacks can find and cancel the hide posted earlier.
     */
    private val hidePlayerControlerRunnable = HidePlayerControlerOnUiThreadRunnable(this)
    /**
     * Runs the EPG remaining and duration labels; cancelled in onDestroy.
     */
    private val scope = MainScope()
    /**
     * 24-hour hour:minute, used for the EPG start and end times.
     */
    private val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
    // - P2P statistics (KB), added to by LivePlayerP2pStatisticsListener - //
    var totalHttpDownloaded: Double = 0.0
    /**
     * With totalHttpDownloaded, the denominator of the share computed in refreshRatio.
     */
    var totalP2pDownloaded: Double = 0.0
    /**
     * Shown in the status line but not part of the share; the listener adds to it without
     * refreshing the label.
     */
    var totalP2pUploaded: Double = 0.0
    // - Configurations - //
    private var baseStreamUrl:String? = prefs.getPrefString("STREAM_BASE_URL")
    /**
     * These settings are read from the preferences once, when the activity object is constructed,
     * so changes made elsewhere apply only to a new instance.
     */
    private var clientToken:String? = prefs.getPrefString("CLIENT_TOKEN")
    private var p2pConfigStatus:Boolean = prefs.getPrefBoolean("P2P_CONFIG_STATUS")
    private var activeProfile:Int = prefs.getPrefInt("PROFILE_ACTIVE")
    private var parentalControlStatus:Boolean = prefs.getPrefBoolean("PARENTAL_CONTROL_STATUS")
    /**
     * "16" gives 16 and an absent value gives 0; text that is not a number makes toInt throw while
     * the object is constructed.
     */
    private var parentalControlAge:Int = prefs.getPrefString("PARENTAL_CONTROL_AGE")?.toInt()?: 0
    // - Dao local
    private val streamFavoriteDAO = StreamFavoriteDAOImpl()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_player)

        // loadLivesStatus writes the favorite and lock flags into these objects before any list
        // shows them.
        val lives = CacheManager.getLives()
        // Without channels there is nothing to play or list.
        if (lives.isEmpty()) {
            finish()
            return
        }
        loadLivesStatus(lives)

        // - Canal inicial: o recebido, senão o último assistido, senão o primeiro - //
        val extraLive = intent.extras?.getSerializable("live") as Live?
        val lastLiveWatched = prefs.getPrefString("LAST_LIVE_WATCHED")
        // An extra channel is matched by id against the cache so the cached object, with its
        // flags, is played. An extra whose id is not cached falls to the last watched stream, then
        // to the first channel. The empty check above guarantees lives[0].
        startLive = extraLive?.let { extra -> lives.firstOrNull { it.id == extra.id } }
            ?: lastLiveWatched?.let { CacheManager.getLive(it) }
            ?: lives[0]

        // - Listas do controlador - //
        categoriesAdapter = LivePlayerCategoriesAdapter(this, CacheManager.getCategoriesLive(), this)
        // The adapter gets its own list holding the same Live objects; startLive.id is the row it
        // marks first.
        livesAdapter = LivePlayerLivesAdapter(this, startLive.id, ArrayList(lives), this)
        epgAdapter = LivePlayerEpgAdapter(this)
        // Starts empty; onLiveLongClick fills it with a favorite button.
        menuAdapter = LivePlayerMenuAdapter(this, ArrayList())
        setupList(R.id.live_player_list_categories, categoriesAdapter)
        setupList(R.id.live_player_list_lives, livesAdapter)
        setupList(R.id.live_player_list_epg, epgAdapter)
        setupList(R.id.live_player_list_menu, menuAdapter)

        // - P2P - //
        if (p2pConfigStatus) P2pEngine.getInstance().addP2pStatisticsListener(LivePlayerP2pStatisticsListener(this))
    }

    private fun setupList(id: Int, adapter: RecyclerView.Adapter<*>) {
        val list = findViewById<RecyclerView>(id)
        list.layoutManager = LinearLayoutManager(this)
        // No item animation, so notifyItemChanged after a favorite toggle redraws the row at once.
        list.itemAnimator = null
        list.adapter = adapter
    }

    /**
     * Favorite from the active profile's live favorites, lock from the parental control.
     */
    private fun loadLivesStatus(lives: ArrayList<Live>) {
        // Ids of the active profile's saved live favorites. With parental control on, a channel is
        // locked when its age is at least the set age: a limit of 16 locks ages 16 and 18 but not
        // 12.
        val favorites = streamFavoriteDAO.list(activeProfile, DBContract.StreamFavoriteEntry.STREAM_TYPE_LIVE).map { it.idStream }
        lives.forEach {
            it.favorite = favorites.contains(it.id)
            it.lock = parentalControlStatus && it.age >= parentalControlAge
        }
    }

    override fun onStart() {
        super.onStart()
        // Stops here when the activity is finishing, as after onCreate found no channels.
        if (isFinishing) return
        // - Load selected player
        loadPreferredPlayer()
        // - View do player
        this.playerView.visibility = View.VISIBLE
        // - Definir a view do controlador e inicializar o player - //
        player.setControllerView(findViewById<FrameLayout>(R.id.live_player_control))
        // The view handed over is the one loadPreferredPlayer picked to match the player type.
        player.initialize(playerView)

        // Callbacks are set anew because each onStart creates a new player.
        player.setOnPlayerStateChanged { onPlayerStateChanged(it) }
        player.setOnPlayerError { onPlayerError(it) }
        player.setOnPlayerClick { showPlayerControler() }

        // A channel already unlocked and playing resumes; the first start goes through the lock.
        val playing = live
        if (playing != null) playLive(playing) else selectLive(startLive)
    }

    override fun onStop() {
        super.onStop()
        // Clears the pending auto-hide and any scheduled reload before the player goes.
        handler.removeCallbacksAndMessages(null)
        // onStart returns before creating a player when finishing, so the player may be unset
        // here.
        if (::player.isInitialized) player.destroy()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any EPG label coroutine still pending.
        scope.cancel()
    }

    override fun onBackPressed() {
        val controler = findViewById<LinearLayout>(R.id.live_player_controler)
        val menu = findViewById<RecyclerView>(R.id.live_player_list_menu)
        // Back closes the innermost layer first: the menu, then the list panel, then the player's
        // own controller, and only then the activity.
        when {
            menu.visibility == View.VISIBLE -> hideLiveMenu()
            controler.visibility == View.VISIBLE -> hidePlayerControler()
            this.player.isControllerShowing() -> player.hideController()
            else -> super.onBackPressed()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // - OK abre o controlador com as listas - //
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // While the panel is open, OK falls through to the default key handling.
            if (findViewById<LinearLayout>(R.id.live_player_controler).visibility != View.VISIBLE) {
                showPlayerControler()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Each key while the controller is open restarts its auto-hide delay.
        if (findViewById<LinearLayout>(R.id.live_player_controler).visibility == View.VISIBLE) postHidePlayerControler()
        return super.dispatchKeyEvent(event)
    }

    private fun loadPreferredPlayer() {
        // - Definindo player preferido para canais (PLAYER_PREFERRED_LIVE) - //
        val playerPreferredDefault = resources.getString(R.string.DEFAULT_PLAYER_PREFERRED_LIVE)
        val playerPreferredSetting = prefs.getPrefString("PLAYER_PREFERRED_LIVE", playerPreferredDefault)

        // getByValue gives null for a text matching no type, and the else branch then sets
        // nothing.
        when (PlayerPreferredType.getByValue(playerPreferredSetting)) {
            PlayerPreferredType.ANDROIDPLAYER -> {
                this.player = Defaultplayer(this)
                this.playerView = findViewById<VideoView>(R.id.defaultPlayerLiveView)
            }
            PlayerPreferredType.EXOPLAYER -> {
                this.player = Exoplayer(this)
                this.playerView = findViewById<SimpleExoPlayerView>(R.id.simpleExoPlayerLiveView)
            }
            PlayerPreferredType.VLCPLAYER -> {
                this.player = Vlcplayer(this)
                this.playerView = findViewById<VLCVideoLayout>(R.id.vlcPlayerLiveView)
            }
            else -> {}
        }
    }

    /**
     * A locked channel asks the parental password first.
     */
    private fun selectLive(live: Live) {
        // A correct password plays the channel; cancel or a wrong entry marks again the row of the
        // channel still playing.
        if (live.lock) {
            showPasswordConfirmDialog { isPasswordCorrect ->
                if (isPasswordCorrect) playLive(live) else selectPlayingLiveRow()
            }
        } else playLive(live)
    }

    private fun playLive(live: Live) {
        // Stored before playing, so onStart resumes this channel, and the saved stream name is
        // what onCreate passes to CacheManager.getLive on the next launch.
        this.live = live
        prefs.setPref("LAST_LIVE_WATCHED", live.stream)

        // - Esconde o warning - //
        findViewById<LinearLayout>(R.id.layout_live_player_overlay_warning).visibility = View.GONE

        // Base B, stream S and token T give "BS/video.m3u8?token=T"; nothing is inserted between
        // base and stream, and a null base or token is written as "null".
        val streamUrl = "%s%s/video.m3u8?token=%s".format(baseStreamUrl, live.stream, clientToken)
        // With P2P on, the engine's parseStreamUrl gives the address handed to the player.
        val mediaUrl = if (p2pConfigStatus) P2pEngine.getInstance().parseStreamUrl(streamUrl) else streamUrl
        // Starts at position 0 as an HLS stream.
        player.play(mediaUrl, 0L, StreamType.HLS)

        selectPlayingLiveRow()
        loadLiveInfo()
    }

    private fun reloadLive() {
        Log.d(TAG, "Recarregando canal ${live?.title}")
        // Plays the current channel again; does nothing while none has played.
        live?.let { playLive(it) }
    }

    /**
     * Marks the playing channel in the list when the shown category holds it.
     */
    private fun selectPlayingLiveRow() {
        val playing = live ?: return
        // Compares ids, so the row is found even when the list holds another object for the same
        // channel.
        if (livesAdapter.lives.any { it.id == playing.id }) livesAdapter.setSelectedLive(playing.id)
    }

    /**
     * Info bar and EPG of the playing channel.
     */
    private fun loadLiveInfo() {
        val live = this.live ?: return
        findViewById<TextView>(R.id.live_player_lbl_number).text = live.number.toString()
        findViewById<TextView>(R.id.live_player_lbl_title).text = live.title
        // A channel without cached EPG, looked up by title, gets an empty list.
        epgAdapter.filterList(CacheManager.getEpg(live.title)?.programme ?: ArrayList())

        val actualProgram = findViewById<TextView>(R.id.live_player_lbl_actual_program)
        val actualTime = findViewById<TextView>(R.id.live_player_lbl_actual_program_time)
        val actualRemaining = findViewById<TextView>(R.id.live_player_lbl_actual_program_remaining)
        val actualProgress = findViewById<ProgressBar>(R.id.live_player_actual_program_progress)
        val nextProgram = findViewById<TextView>(R.id.live_player_lbl_next_program)
        val nextTime = findViewById<TextView>(R.id.live_player_lbl_next_program_time)
        val nextDuration = findViewById<TextView>(R.id.live_player_lbl_next_program_duration)
        // Cleared first so a channel with one or no programmes keeps nothing from the previous
        // channel.
        listOf(actualProgram, actualTime, actualRemaining, nextProgram, nextTime, nextDuration).forEach { it.text = "" }
        actualProgress.progress = 0

        // programme[0] is shown as the current show and programme[1] as the next.
        val liveProgram = actualAndNextEpg(live)
        if (liveProgram.programme.size > 0) {
            actualProgram.text = liveProgram.programme[0].title
            actualTime.text = firstProgramTimes(liveProgram, simpleDateFormat)
            actualProgress.progress = programProgress(liveProgram)
            if (liveProgram.programme.size > 1) {
                nextProgram.text = liveProgram.programme[1].title
                nextTime.text = secondProgramTimes(liveProgram, simpleDateFormat)
            }
            // MainScope runs this on the main thread after a dispatch, so these two labels are
            // filled after loadLiveInfo returns.
            scope.launch {
                actualRemaining.text = firstProgramRemaining(liveProgram)
                if (liveProgram.programme.size > 1) nextDuration.text = secondProgramDuration(liveProgram)
            }
        }
    }

    private fun showPlayerControler() {
        // The lists take the place of the player's own controller.
        player.hideController()
        findViewById<LinearLayout>(R.id.live_player_controler).visibility = View.VISIBLE
        loadLiveInfo()
        refreshRatio()
        checkIfConnected()
        // Focus goes to the marked channel's row.
        focusList(R.id.live_player_list_lives, livesAdapter.selectedPos)
        postHidePlayerControler()
    }

    private fun postHidePlayerControler() {
        // Removing first keeps one hide pending, and each call moves it to 10 s from now.
        handler.removeCallbacks(hidePlayerControlerRunnable)
        handler.postDelayed(hidePlayerControlerRunnable, PLAYER_CONTROLER_TIMEOUT)
    }

    fun hidePlayerControler() {
        // Cancels the pending auto-hide; the menu list closes with the panel.
        handler.removeCallbacks(hidePlayerControlerRunnable)
        findViewById<RecyclerView>(R.id.live_player_list_menu).visibility = View.GONE
        findViewById<LinearLayout>(R.id.live_player_controler).visibility = View.GONE
    }

    /**
     * Focuses a row once the list has laid it out.
     */
    private fun focusList(id: Int, position: Int) {
        val list = findViewById<RecyclerView>(id)
        // -1 skips the scroll, and the coerce below then tries row 0.
        if (position >= 0) list.scrollToPosition(position)
        // post waits for the scroll to lay out the rows; when the row's holder is not laid out,
        // the list itself takes focus.
        list.post {
            list.findViewHolderForAdapterPosition(position.coerceAtLeast(0))?.itemView?.requestFocus() ?: list.requestFocus()
        }
    }

    private fun hideLiveMenu() {
        findViewById<RecyclerView>(R.id.live_player_list_menu).visibility = View.GONE
        // Focus returns to the lives list at the adapter's focused position.
        focusList(R.id.live_player_list_lives, livesAdapter.focusedPos)
    }

    /**
     * P2P share of the downloaded data; called from the P2P engine's thread.
     */
    fun refreshRatio() {
        runOnUiThread {
            val total = totalHttpDownloaded + totalP2pDownloaded
            // Totals are in KB: 300 HTTP and 700 P2P give 70%, and 700 / 1024 shows 0.7 MB. With
            // nothing downloaded the share is 0 and no division by zero occurs.
            val ratio = if (total > 0) totalP2pDownloaded / total * 100 else 0.0
            findViewById<TextView>(R.id.exo_live_control_lbl_p2p_ratio).text = String.format(Locale.ENGLISH,
                "P2P %.0f%%  ↓ %.1f MB  ↑ %.1f MB", ratio, totalP2pDownloaded / 1024, totalP2pUploaded / 1024)
        }
    }

    fun checkIfConnected() {
        runOnUiThread {
            findViewById<TextView>(R.id.exo_live_control_lbl_p2p_status).text = when {
                // Disabled is checked first, so the engine is not asked when P2P is off.
                !p2pConfigStatus -> "P2P desativado"
                P2pEngine.getInstance().isConnected() -> "P2P conectado"
                else -> "P2P desconectado"
            }
        }
    }

    // - LivePlayerListener - //
    override fun onCategoryClick(position: Int) {
        // A category click moves focus to the first channel of the new list.
        focusList(R.id.live_player_list_lives, 0)
    }

    override fun onCategoryChange(category: Category) {
        // "Todos" (id -1) lists every channel.
        val lives = if (category.id == -1) CacheManager.getLives() else CacheManager.getLivesByCategoryId(category.id)
        // The adapter gets a fresh list, and the playing channel's row is marked again when this
        // category holds it.
        livesAdapter.filterList(ArrayList(lives))
        selectPlayingLiveRow()
    }

    /**
     * Focus changes need no action here.
     */
    override fun onLiveFocusChange(live: Live?, pos: Int) {}

    override fun onLiveClick(live: Live?, pos: Int) {
        if (live == null) return
        // Clicking the channel already playing just closes the panel; another channel goes through
        // the lock check.
        if (live.id == this.live?.id) hidePlayerControler() else selectLive(live)
    }

    override fun onLiveLongClick(pos: Int, live: Live?) {
        if (live == null) return
        // Label and icon follow the current favorite flag.
        val favoriteButton = if (live.favorite) LiveMenuButton(R.drawable.ic_star_border_white_24dp, "Remover dos favoritos", true)
            else LiveMenuButton(R.drawable.ic_star_white_24dp, "Adicionar aos favoritos", true)
        favoriteButton.setOnClickListener {
            // Toggling closes the menu and returns focus to the lives list.
            toggleFavoriteStatus(live)
            hideLiveMenu()
        }
        menuAdapter.updateList(arrayListOf(favoriteButton))
        findViewById<RecyclerView>(R.id.live_player_list_menu).visibility = View.VISIBLE
        focusList(R.id.live_player_list_menu, 0)
        // The menu lives inside the panel's timeout, so opening it restarts the 10 s.
        postHidePlayerControler()
    }

    /**
     * Local row first, then the server; the star in the list follows at once.
     */
    private fun toggleFavoriteStatus(live: Live) {
        // Whether the profile's row exists decides the direction: none inserts and adds on the
        // server, an existing row is deleted and removed.
        val streamFavorite = streamFavoriteDAO.find(live.id, activeProfile)
        if (streamFavorite == null) {
            // Stored with the current time; addStreamFavoriteApi marks it synced only when the
            // server confirms.
            val newStreamFavorite = StreamFavorite(live.id, activeProfile, System.currentTimeMillis(), DBContract.StreamFavoriteEntry.STREAM_TYPE_LIVE)
            streamFavoriteDAO.insert(newStreamFavorite)
            addStreamFavoriteApi(newStreamFavorite)
            live.favorite = true
        } else {
            streamFavoriteDAO.delete(live.id, activeProfile)
            removeStreamFavoriteApi(streamFavorite)
            live.favorite = false
        }
        // -1 when the channel is not in the shown category, and then no row is redrawn.
        val pos = livesAdapter.lives.indexOf(live)
        if (pos >= 0) livesAdapter.notifyItemChanged(pos)
    }

    private fun addStreamFavoriteApi(streamFavorite: StreamFavorite) {
        // Asynchronous: the local change stands whatever the server answers.
        RetrofitInitializer().streamFavoriteService().add(streamFavorite).enqueue(object : Callback<ApiResponse<StreamFavorite>> {
            override fun onResponse(call: Call<ApiResponse<StreamFavorite>>, response: Response<ApiResponse<StreamFavorite>>) {
                val body = response.body()
                if (body != null && body.success && body.data != null) {
                    // On success the local row is marked synced and takes the server's date.
                    streamFavorite.sync = true
                    streamFavorite.date = body.data.date
                    streamFavoriteDAO.update(streamFavorite)
                } else {
                    // Otherwise the local row stays unsynced.
                    Log.d(TAG, "Favorite @ Stream =>  [${streamFavorite.idStream}] not sync")
                }
            }

            override fun onFailure(call: Call<ApiResponse<StreamFavorite>>, t: Throwable) {
                Log.d(TAG, "Favorite @ Stream =>  [${streamFavorite.idStream}] not sync")
            }
        })
    }

    private fun removeStreamFavoriteApi(streamFavorite: StreamFavorite) {
        RetrofitInitializer().streamFavoriteService().remove(streamFavorite).enqueue(object : Callback<ApiResponse<StreamFavorite>> {
            override fun onResponse(call: Call<ApiResponse<StreamFavorite>>, response: Response<ApiResponse<StreamFavorite>>) {
                // Only logged; the local row is already deleted.
                Log.d(TAG, "Favorite @ Stream =>  [${streamFavorite.idStream}] removed: ${response.body()?.success}")
            }

            override fun onFailure(call: Call<ApiResponse<StreamFavorite>>, t: Throwable) {
                Log.d(TAG, "Favorite @ Stream =>  [${streamFavorite.idStream}] NOT removed")
            }
        })
    }

    // Cancel reports false. A wrong entry shows a toast and reports false but leaves the dialog
    // open (as MoviesActivity does).
    private fun showPasswordConfirmDialog(callback: (Boolean) -> Unit) {
        val dialogView = layoutInflater.inflate(R.layout.layout_dialog_password, null)
        val editText = dialogView.findViewById<EditText>(R.id.edit_dialog_password)

        val alertDialog = MaterialAlertDialogBuilder(this)
        alertDialog.setTitle("Senha de acesso")
            .setMessage("Digite a senha de acesso (4 dígitos):")
            .setView(dialogView)
            .setCancelable(false)
            .setNegativeButton("Cancelar") { dialog, _ ->
                dialog.cancel()
                // For selectLive, false marks the playing channel's row again.
                callback(false)
            }

        // Created and shown before the watcher is added, so the watcher can dismiss this dialog.
        val dialog = alertDialog.create()
        dialog.show()

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Checks only when the text reaches four characters: typing 1-2-3-4 checks once,
                // and a fifth character checks nothing.
                if (s?.length == 4) {
                    if (editText.text.toString() == prefs.getPrefString("PARENTAL_CONTROL_PASSWORD")) {
                        dialog.dismiss()
                        // For selectLive, true plays the channel.
                        callback(true)
                    } else {
                        Toast.makeText(this@LivePlayerActivity, "Senha inválida!", Toast.LENGTH_LONG).show()
                        callback(false)
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun onPlayerStateChanged(playbackState: PlayerStateType) {
        when (playbackState) {
            // A live stream has no end: it is opened again.
            PlayerStateType.ENDED -> {
                Log.d(TAG, "STATE_ENDED")
                // Reload after 3 s; onStop clears it if the activity stops first.
                handler.postDelayed({ reloadLive() }, RELOAD_DELAY)
            }
            // The spinner shows while buffering and hides once the player is ready or started.
            PlayerStateType.BUFFERING -> findViewById<ProgressBar>(R.id.live_player_loading).visibility = View.VISIBLE
            PlayerStateType.READY, PlayerStateType.STARTED -> findViewById<ProgressBar>(R.id.live_player_loading).visibility = View.GONE
            else -> {}
        }
    }

    private fun onPlayerError(error: PlayerViewException) {
        // Only renderer errors show the codec warning; playLive hides it again on the next play.
        if (error.type == PlayerErrorType.RENDERER) {
            findViewById<ProgressBar>(R.id.live_player_loading).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_live_player_overlay_warning).visibility = View.VISIBLE
            findViewById<TextView>(R.id.live_player_overlay_warning).text = "Codec não suportado. Erro. (K-002)"
        }
        // Reloads after a pause, so a channel that keeps failing is not retried in a tight loop.
        handler.postDelayed({ reloadLive() }, RELOAD_DELAY)
    }

    companion object {
        /**
         * 10 s before the panel hides itself, and 3 s before a reload.
         */
        private const val PLAYER_CONTROLER_TIMEOUT = 10000L
        private const val RELOAD_DELAY = 3000L
    }
}
