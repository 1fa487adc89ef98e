package com.calderel.kplayerbox.activities.pub

import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.dashboard.DashboardActivity
import com.calderel.kplayerbox.activities.priv.profile.ProfileActivity
import com.calderel.kplayerbox.activities.pub.load.LoadActivity
import com.calderel.kplayerbox.activities.pub.login.LoginActivity
import com.calderel.kplayerbox.activities.pub.splash.SplashActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.DBContract
import com.calderel.kplayerbox.prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartUpRoutingTest {

    private val hour = 3600000L

    private fun route(tokenExpiration: Long, cacheAge: Long, zapAge: Long, autoUpdate: Boolean = true): String {
        val now = System.currentTimeMillis()
        prefs.setPref("TOKEN", "token")
        prefs.setPref("TOKEN_EXPIRATION", tokenExpiration)
        prefs.setPref("STREAM_LIST_AUTO_UPDATE_STATUS", autoUpdate)
        prefs.setPref("CACHE_UPDATE_TIME", now - cacheAge)
        prefs.setPref("PROFILE_LAST_ZAP", now - zapAge)
        TestSupport.start(SplashActivity::class.java)
        TestSupport.idleFor(4500)
        return TestSupport.nextStarted()!!.component!!.className
    }

    @Test
    fun splashRoutesByTokenCacheAndProfileAge() {
        // An installed app: the database exists and is current.
        CacheManager.load()
        DBContract.HAS_UPDATE = false
        val inOneHour = System.currentTimeMillis() / 1000 + 3600

        assertEquals(DashboardActivity::class.java.name, route(inOneHour, 5 * hour, hour))
        // The expiration is in seconds: one that has passed sends the user back to log in.
        assertEquals(LoginActivity::class.java.name, route(System.currentTimeMillis() / 1000 - 60, 5 * hour, hour))
        assertEquals(LoadActivity::class.java.name, route(inOneHour, 7 * hour, hour))
        // An old cache is kept when the automatic update is off.
        assertEquals(DashboardActivity::class.java.name, route(inOneHour, 7 * hour, hour, autoUpdate = false))
        assertEquals(ProfileActivity::class.java.name, route(inOneHour, 5 * hour, 3 * hour))
        // A database created or upgraded in this process is synced first.
        DBContract.HAS_UPDATE = true
        assertEquals(LoadActivity::class.java.name, route(inOneHour, 5 * hour, hour))
    }
}
