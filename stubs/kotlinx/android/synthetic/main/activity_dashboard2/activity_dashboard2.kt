// Stand-in for the Kotlin Android Extensions accessors generated for layout activity_dashboard2 (the properties used).
package kotlinx.android.synthetic.main.activity_dashboard2

import android.app.Activity
import android.widget.ProgressBar
import com.calderel.kplayerbox.R

val Activity.pBar: ProgressBar get() = findViewById(R.id.pBar)
