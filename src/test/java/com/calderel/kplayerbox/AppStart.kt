/*
 * Runs the app's real start path in a landscape TV-sized configuration with native graphics, so
 * drawing produces real pixels. Robolectric only records a startActivity call, so the screen the
 * launcher routes to is read back as an intent and then built by hand. The main looper is advanced
 * by fixed times at both steps so that delayed work can run before anything is read.
 */
package com.calderel.kplayerbox

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README), not a test: starts the stub API server, launches the launcher
 * activity, lets the splash pass, opens the screen the app routed to and saves it as
 * target/start-<Screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class AppStart {

    @Test
    fun start() {
        // Also runs the host setup (the Picasso provider and Retrofit's main-thread callbacks)
        // before any activity exists.
        TestSupport.server()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        // Moves the looper clock 4.5 s so the splash's delayed posts fire. nextStarted then pops
        // the intent the launcher asked for.
        TestSupport.idleFor(4500)
        val next = TestSupport.nextStarted()!!
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        TestSupport.idleFor(1000)
        val view = screen.window.decorView
        // Sized from the decor view after layout, so the PNG matches the screen the configuration
        // describes.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val name = screen.javaClass.simpleName
        val file = File("target/start-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app opened $name: ${file.absolutePath}")
    }
}
