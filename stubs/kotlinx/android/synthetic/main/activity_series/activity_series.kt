// Stand-in for the Kotlin Android Extensions accessors generated for layout activity_series (the properties used).
package kotlinx.android.synthetic.main.activity_series

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R

val Activity.listSeriesCategories: RecyclerView get() = findViewById(R.id.listSeriesCategories)
