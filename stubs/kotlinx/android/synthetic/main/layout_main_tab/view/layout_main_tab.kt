// Stand-in for the Kotlin Android Extensions accessors generated for layout layout_main_tab, view receiver (the properties used).
package kotlinx.android.synthetic.main.layout_main_tab.view

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import com.calderel.kplayerbox.R

val View.lbl_menu_title: TextView get() = findViewById(R.id.lbl_menu_title)
val View.btn_menu_live: View get() = findViewById(R.id.btn_menu_live)
val View.flow: Flow get() = findViewById(R.id.flow)
val View.lbl_menu_live: TextView get() = findViewById(R.id.lbl_menu_live)
val View.cl: ViewGroup get() = findViewById(R.id.cl)
