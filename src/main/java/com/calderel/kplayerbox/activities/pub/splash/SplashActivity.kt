/*
 * Shows a four-second splash screen and then chooses the first real screen. The completion
 * callback loads the cache and configures the P2P engine, then routes in this order: a missing or
 * expired token goes to login; a stale cache with auto-update on, or a pending database update,
 * goes to loading; a profile zap older than two hours goes to profile; anything else goes to the
 * dashboard. Each target starts with finishAffinity, so no earlier screen stays behind it.
 */
package com.calderel.kplayerbox.activities.pub.splash

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.cdnbye.sdk.ChannelIdCallback
import com.cdnbye.sdk.LogLevel
import com.cdnbye.sdk.P2pConfig
import com.cdnbye.sdk.P2pEngine
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.priv.dashboard.DashboardActivity
import com.calderel.kplayerbox.activities.priv.profile.ProfileActivity
import com.calderel.kplayerbox.activities.pub.load.LoadActivity
import com.calderel.kplayerbox.activities.pub.login.LoginActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.prefs
import com.rbddevs.splashy.Splashy

import es.dmoral.toasty.Toasty

class SplashActivity: AppCompatActivity(){

    private val TAG = "SplashActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setSplashy()
    }

    fun setSplashy(){

        Splashy(this)
            .setLogo(R.mipmap.kplayer_logo_background)
            .setTitle("K Player")
            .setTitleColor(R.color.white)
            .setSubTitle("TV ao seu alcance")
            .setProgressColor(R.color.white)
            .setBackgroundResource(R.color.colorBackground2)
            .setFullScreen(true)
            .showProgress(true)
            .setTime(4000)
            .show()

        // These values are read once, before the splash starts, so the completion callback does
        // not see changes made during the splash.
        val token = prefs.getPrefString("TOKEN")
        val expiration = prefs.getPrefLong("TOKEN_EXPIRATION")
        val autoUpdate = prefs.getPrefBoolean("STREAM_LIST_AUTO_UPDATE_STATUS")

        Splashy.onComplete(object : Splashy.OnComplete {

            override fun onComplete() {
                CacheManager.load()
                initP2p()

                // PRECISA FAZER LOGIN NOVAMENTE
                if(token == null || isTokenExpired(expiration)){
                    showLoginActivity()

                }else{

                    // ATUALIZAR OS DADOS DA CACHE
                    if(isCacheOld() && autoUpdate){
                        showLoadActivity()
                    }else if(DBContract.HAS_UPDATE){
                        showLoadActivity()
                    }else if(isProfileZapOld()){
                        showProfileView()
                    }else{
                        showDashboardView()
                    }
                }
            }

        })

    }

    private fun initToasty(){

        Toasty.Config.getInstance()
            .apply()
    }

    private fun initP2p(){

        val config = P2pConfig.Builder()
            .p2pEnabled(true)
            .logEnabled(false)
            .useHttpRange(true)
            .wsSignalerAddr("wss://signal.streamhub.example")
            .memoryCacheCountLimit(15)
            .setUserAgent(getString(R.string.app_name) + " 2.1")
            .isSetTopBox(true)
            .maxPeerConnections(12)
            .logLevel(LogLevel.INFO)
            .channelId(object : ChannelIdCallback {

                // The engine asks for a channel id for each stream URL, and formatChannelId
                // reduces the URL to its path segment.
                override fun onChannelId(url: String): String {
                    return this@SplashActivity.formatChannelId(url)
                }

            })
            .build()


        P2pEngine.initEngine(this, "YOUR_CDNBYE_TOKEN", config)
    }

    private fun formatChannelId(url: String): String{

        Log.d("MAIN-APP", "URL UNFORMAT => $url")

        var result = url
        // RECUPERANDO O ID DO CANAL NO FORMATO https://URL/b2769f3e16adf576f80d47b4484d8746/720p23.m3u8
        val match = Regex("^.+//[a-zA-Z0-9-_.]+/(.+)/.+").find(url)

        match?.let {
            Log.d("MAIN-APP", "FORMAT => ${it.groups[1]!!.value}")
            result = it.groups[1]!!.value
        }

        return result
    }

    /**
     * A stored time of -1 always counts as stale. Otherwise the cache is stale once the elapsed
     * milliseconds exceed the limit.
     */
    private fun isCacheOld(): Boolean {
        val updateTime = prefs.getPrefLong("CACHE_UPDATE_TIME")
        val diff = System.currentTimeMillis() - updateTime
        val timeLimit = 21600000L // 6 hours

        return updateTime == -1L || diff > timeLimit
    }

    /**
     * Uses the same rule as isCacheOld: -1 always counts as old, and otherwise the zap is old once
     * more than the limit has elapsed.
     */
    private fun isProfileZapOld(): Boolean {
        val lastZapTime = prefs.getPrefLong("PROFILE_LAST_ZAP")
        val diff = System.currentTimeMillis() - lastZapTime
        val timeLimit = 7200000L // 2 hours

        return lastZapTime == -1L || diff > timeLimit
    }

    private fun showLoginActivity(){
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finishAffinity()
    }

    private fun showLoadActivity(){
        val intent = Intent(this, LoadActivity::class.java)
        startActivity(intent)
        finishAffinity()
    }

    fun showDashboardView(){
        val intent = Intent(this, DashboardActivity::class.java)
        startActivity(intent)
        finishAffinity()
    }

    fun showProfileView(){
        val intent = Intent(this, ProfileActivity::class.java)
        startActivity(intent)
        finishAffinity()
    }

    /**
     * The expiration is treated as seconds and multiplied by 1000 before it is compared with the
     * millisecond clock, so 1000 becomes 1000000 ms. A value of zero or below counts as expired.
     */
    private fun isTokenExpired(expiration: Long): Boolean {
        val now = System.currentTimeMillis()
        return expiration <= 0L ||  now > (expiration * 1000)
    }
}
