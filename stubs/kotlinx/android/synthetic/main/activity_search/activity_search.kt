// Stand-in for the Kotlin Android Extensions accessors generated for layout activity_search (the properties used).
package kotlinx.android.synthetic.main.activity_search

import android.app.Activity
import android.widget.EditText
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.priv.search.SearchCategoryVerticalGridView
import com.calderel.kplayerbox.core.util.SearchKeyboard

/**
 * Each access calls findViewById again, unlike Kotlin Android Extensions, which caches the views
 * per activity.
 */
val Activity.search_edt_search: EditText get() = findViewById(R.id.search_edt_search)
val Activity.search_keyboard: SearchKeyboard get() = findViewById(R.id.search_keyboard)
val Activity.pBar: ProgressBar get() = findViewById(R.id.pBar)
val Activity.search_list_result: RecyclerView get() = findViewById(R.id.search_list_result)
val Activity.search_list_category: SearchCategoryVerticalGridView get() = findViewById(R.id.search_list_category)
