package com.calderel.kplayerbox.activities.pub.load

import android.widget.TextView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.priv.dashboard.DashboardActivity
import com.calderel.kplayerbox.activities.priv.profile.ProfileActivity
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadTest {

    private fun routed(): String {
        TestSupport.waitUntil { TestSupport.peekStarted() != null }
        return TestSupport.nextStarted()!!.component!!.className
    }

    @Test
    fun syncStoresTheListsThenRoutesAndFailedListsStillFinish() {
        TestSupport.server()
        // A token the server refuses: each of the four lists answers success=false, and the sync still ends.
        prefs.setPref("TOKEN", "refused")
        val refused = TestSupport.start(LoadActivity::class.java)
        assertEquals(ProfileActivity::class.java.name, routed())
        assertEquals("Tudo atualizado, boa diversão!", refused.findViewById<TextView>(R.id.textSwitcher).text.toString())
        assertTrue(CacheManager.getMovies().isEmpty())

        // A new user: log in, sync, and with no recent profile go to the profile chooser.
        assertEquals(ProfileActivity::class.java.name, TestSupport.signIn().component!!.className)
        assertEquals(5, CacheManager.getLives().size)
        assertEquals(5, CacheManager.getMovies().size)
        assertEquals(2, CacheManager.getSeries().size)
        assertEquals(listOf(3, 4, 5), CacheManager.getCategoriesLive().map { it.id }.sorted())
        assertEquals(listOf(1, 2, 4), CacheManager.getCategoriesVod().map { it.id }.sorted())
        assertTrue(System.currentTimeMillis() - prefs.getPrefLong("CACHE_UPDATE_TIME") < 60000)

        // A profile used within two hours: the next sync goes to the dashboard.
        TestSupport.useProfile(1)
        val load = TestSupport.start(LoadActivity::class.java)
        assertEquals(DashboardActivity::class.java.name, routed())
        assertTrue(load.isFinishing)
    }
}
