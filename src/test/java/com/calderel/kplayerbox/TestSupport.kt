package com.calderel.kplayerbox

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import com.calderel.kplayerbox.activities.pub.load.LoadActivity
import com.calderel.kplayerbox.activities.pub.login.LoginActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import stubs.api.StubApiServer
import java.net.URL
import java.time.Duration

/**
 * What the tests share: the stub API server (one per test JVM), a wait that runs the main looper
 * while the network answers, and the way a new user gets in (log in, then sync).
 */
object TestSupport {

    private var server: StubApiServer? = null
    private var host = false

    /**
     * The host's part of a device start that Robolectric leaves out: the manifest's Picasso provider,
     * and Retrofit answering on the main thread (it tells Android by java.vm.name "Dalvik"; OkHttp
     * keeps its JVM platform).
     */
    fun host() {
        if (host) return
        host = true
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.calderel.kplayerbox.com.squareup.picasso")
        okhttp3.internal.platform.Platform.get()
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        retrofit2.Retrofit.Builder()
        System.setProperty("java.vm.name", vm)
    }

    fun server(): StubApiServer {
        host()
        if (server == null) server = StubApiServer.start(URL(mainContext.getString(R.string.api_base_url)).port)
        return server!!
    }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            // The looper clock moves with the wall clock, as players and timers need.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * Keys from a TV remote (touch mode off) to the screen in front, which has the window focus as on a device:
     * through the window's input queue, where the D-pad moves the focus.
     */
    fun press(activity: Activity, vararg keys: Int) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        if (!activity.hasWindowFocus()) Shadow.extract<ShadowViewRootImpl>(activity.window.decorView.viewRootImpl).callWindowFocusChanged(true)
        for (key in keys) for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            activity.window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(action, key))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** What a user picks is laid out with a size and lies on screen. */
    fun assertOnScreen(view: View) =
        assertTrue("${view.width}x${view.height}", view.height > 0 && view.getGlobalVisibleRect(Rect()))

    fun peekStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()

    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Waits for the next screen the app opens and returns its intent. */
    fun waitForStarted(cls: Class<out Activity>): Intent {
        waitUntil { peekStarted()?.component?.className == cls.name }
        return nextStarted()!!
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T {
        host()
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Logs in on the login screen and lets the sync screen load the library; returns where it went. */
    fun signIn(login: String = "cliente", password: String = "123456"): Intent {
        server()
        val activity = start(LoginActivity::class.java)
        activity.findViewById<EditText>(R.id.login_edt_email).setText(login)
        activity.findViewById<EditText>(R.id.login_edt_senha).setText(password)
        activity.findViewById<View>(R.id.login_btn_entrar).performClick()
        val load = waitForStarted(LoadActivity::class.java)
        start(LoadActivity::class.java, load)
        waitUntil { peekStarted() != null }
        return nextStarted()!!
    }

    /** The profile choice ProfileActivity stores. */
    fun useProfile(idProfile: Int) {
        prefs.setPref("PROFILE_ACTIVE", idProfile)
        prefs.setPref("PROFILE_LAST_ZAP", System.currentTimeMillis())
    }
}
