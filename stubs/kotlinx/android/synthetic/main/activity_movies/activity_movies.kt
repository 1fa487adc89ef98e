// Stand-in for the Kotlin Android Extensions accessors generated for layout activity_movies (the properties used).
package kotlinx.android.synthetic.main.activity_movies

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R

val Activity.listMoviesCategories: RecyclerView get() = findViewById(R.id.listMoviesCategories)
