// Stand-in for Splashy (com.rbddevs.splashy.Splashy, not served): shows logo, title, subtitle and a
// progress bar over the activity for the set time, then calls the OnComplete registered with
// Splashy.onComplete (before or after show()).
package com.rbddevs.splashy

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * show() adds a full-size clickable layer over the activity's content and removes it after time ms
 * on the main looper, and the subtitle takes the title colour. The completion listener is static
 * and fires once, because finished() clears it. If no listener is registered when the time is up,
 * done makes the next onComplete call fire at once, and a new show() resets that.
 */
class Splashy(private val activity: Activity) {

    private var logo = 0
    private var title = ""
    private var titleColor = android.R.color.white
    private var subTitle = ""
    private var progressColor = android.R.color.white
    private var backgroundRes = android.R.color.black
    private var fullScreen = false
    private var progressShown = false
    private var time = 2000L

    fun setLogo(resId: Int) = apply { logo = resId }
    fun setTitle(value: String) = apply { title = value }
    fun setTitleColor(colorRes: Int) = apply { titleColor = colorRes }
    fun setSubTitle(value: String) = apply { subTitle = value }
    fun setProgressColor(colorRes: Int) = apply { progressColor = colorRes }
    fun setBackgroundResource(colorRes: Int) = apply { backgroundRes = colorRes }
    fun setFullScreen(value: Boolean) = apply { fullScreen = value }
    fun showProgress(value: Boolean) = apply { progressShown = value }
    fun setTime(millis: Long) = apply { time = millis }

    fun show() {
        done = false
        val dp = activity.resources.displayMetrics.density
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        if (logo != 0) column.addView(ImageView(activity).apply { setImageResource(logo) },
            LinearLayout.LayoutParams((160 * dp).toInt(), (160 * dp).toInt()))
        column.addView(label(title, 28f, (16 * dp).toInt()))
        column.addView(label(subTitle, 16f, (4 * dp).toInt()))
        if (progressShown) column.addView(ProgressBar(activity).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(activity.getColor(progressColor))
            setPadding(0, (24 * dp).toInt(), 0, 0)
        })
        val root = FrameLayout(activity).apply {
            setBackgroundResource(backgroundRes)
            isClickable = true
            addView(column, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        }
        activity.addContentView(root, ViewGroup.LayoutParams(MATCH, MATCH))
        if (fullScreen) activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        Handler(Looper.getMainLooper()).postDelayed({
            (root.parent as? ViewGroup)?.removeView(root)
            if (fullScreen) activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            finished()
        }, time)
    }

    private fun label(text: String, sp: Float, top: Int) = TextView(activity).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(activity.getColor(titleColor))
        setPadding(0, top, 0, 0)
    }

    interface OnComplete {
        fun onComplete()
    }

    companion object {
        private var listener: OnComplete? = null
        private var done = false
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        fun onComplete(onComplete: OnComplete) {
            listener = onComplete
            if (done) finished()
        }

        // Called when the time is up; if no listener is registered yet, the next one is called at once.
        private fun finished() {
            val l = listener
            done = l == null
            listener = null
            l?.onComplete()
        }
    }
}
