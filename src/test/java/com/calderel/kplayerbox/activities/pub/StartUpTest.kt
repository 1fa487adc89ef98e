/*
 * Launches whatever activity the manifest names as the launcher, with nothing signed in, and
 * checks that the first activity it starts after 4500 ms of idle time is LoginActivity.
 */
package com.calderel.kplayerbox.activities.pub

import android.content.Intent
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.activities.pub.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartUpTest {

    @Test
    fun freshInstallOpensTheLoginScreenAfterTheSplash() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the launch intent, so the test follows the manifest rather than
        // naming the splash screen.
        Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup()
        TestSupport.idleFor(4500)
        val next: Intent = TestSupport.nextStarted()!!
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
    }
}
