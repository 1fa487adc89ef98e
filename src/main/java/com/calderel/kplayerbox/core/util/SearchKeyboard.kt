package com.calderel.kplayerbox.core.util

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import com.calderel.kplayerbox.R

/**
 * A keyboard for android TV as a custom view.
 */
class SearchKeyboard @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    private var inputConnection: InputConnection? = null
    private val keyValues = SparseArray<String>()

    private var focusUp: View? = null
    private var focusDown: View? = null
    private var focusRight: View? = null
    private var focusLeft: View? = null

    /**
     * Each default provider returns the last view stored in its field, so the setFocus*View
     * setters only matter until a matching setOnFocus*View replaces the provider.
     */
    private var mOnFocusUp: (() -> View?) = { focusUp }
    private var mOnFocusDown: (() -> View?) = { focusDown }
    private var mOnFocusRight: (() -> View?) = { focusRight }
    private var mOnFocusLeft: (() -> View?) = { focusLeft }

    init {
        init(context, attrs)
    }


    private fun init(context: Context, attrs: AttributeSet?) {
        // Attaching to this view makes the buttons children of the keyboard, so the findViewById
        // calls below must run after this line.
        LayoutInflater.from(context).inflate(R.layout.keyboard, this, true)

        // Set Button Listeners
        findViewById<AppCompatButton>(R.id.keyboard_btn_1).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_2).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_3).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_4).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_5).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_6).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_7).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_8).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_9).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_0).setOnClickListener(this)
        findViewById<ImageButton>(R.id.keyboard_btn_backspace).setOnClickListener(this)
        findViewById<ImageButton>(R.id.keyboard_btn_space).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_a).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_b).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_c).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_d).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_e).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_f).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_g).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_h).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_i).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_j).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_k).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_l).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_m).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_n).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_o).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_p).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_q).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_r).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_s).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_t).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_u).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_v).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_w).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_x).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_y).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.keyboard_btn_z).setOnClickListener(this)

        // Set the values that will be entered when the buttons are clicked
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_1).id, "1")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_2).id, "2")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_3).id, "3")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_4).id, "4")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_5).id, "5")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_6).id, "6")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_7).id, "7")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_8).id, "8")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_9).id, "9")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_0).id, "0")
        // Space is an ImageButton but still maps to a value. Backspace has no entry because
        // onClick handles it before looking up keyValues.
        keyValues.put(findViewById<ImageButton>(R.id.keyboard_btn_space).id, " ")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_a).id, "a")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_b).id, "b")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_c).id, "c")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_d).id, "d")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_e).id, "e")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_f).id, "f")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_g).id, "g")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_h).id, "h")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_i).id, "i")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_j).id, "j")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_k).id, "k")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_l).id, "l")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_m).id, "m")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_n).id, "n")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_o).id, "o")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_p).id, "p")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_q).id, "q")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_r).id, "r")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_s).id, "s")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_t).id, "t")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_u).id, "u")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_v).id, "v")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_w).id, "w")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_x).id, "x")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_y).id, "y")
        keyValues.put(findViewById<AppCompatButton>(R.id.keyboard_btn_z).id, "z")
    }

    /**
     * Take care of the button presses and perform the appropriate action on the text
     */
    override fun onClick(view: View) {
        // do nothing if the InputConnection hasn't been set yet
        val ic = inputConnection ?: return
        // A null result means the editor gave no text, and the click is ignored.
        val extracted = ic.getExtractedText(ExtractedTextRequest(), 0)
        if (extracted != null) {
            // Only the length is kept, as the end-of-text cursor position. For "abc" it is 3, so
            // the cursor goes to 3..3 and a press on "d" gives "abcd".
            val textLength = extracted.text?.let {
                it.length
            } ?: return
            // Move cursor to last position
            ic.setSelection(textLength, textLength)
            // Delete current selection or commit the value specified by this key
            if (view.id == findViewById<ImageButton>(R.id.keyboard_btn_backspace).id) {
                // Delete the selection or if no selection, delete the character before the cursor position
                if (TextUtils.isEmpty(ic.getSelectedText(0))) {
                    // Removes one character before the cursor, which is the end of the text after
                    // the setSelection call above.
                    ic.deleteSurroundingText(1, 0)
                } else {
                    ic.commitText("", textLength)
                }
            } else {
                // Delete the selected text and replace it with the value specified by this key
                val value = keyValues.get(view.id)
                // keyValues.get returns null for an id that was never put. Only the ids registered
                // in init are given this view as their listener.
                ic.commitText(value, textLength)
            }
        }
    }

    /**
     * Helper to set the InputConnection that will receive
     * the key values sent from this view.
     *
     * @param ic    New InputConnection.
     */
    fun setInputConnection(ic: InputConnection?) {
        // Passing null turns the keyboard off: onClick returns early until a new connection is
        // set.
        inputConnection = ic
    }


    /*
     ************************************************************************************************
     * Next Focus Navigation Helper
     ************************************************************************************************
     */

    /**
     * Set the next focus up and next focus down. This helps the focus stay where you want it.
     *
     * @param focusUp   The desired next up focus view.
     * @param focusDown The desired next down focus view.
     */
    fun setNextFocusViews(focusUp: View?, focusDown: View) {
        // These fields are read only by the default providers. A provider set through
        // setOnFocusUpView or setOnFocusDownView ignores them, and its result overwrites them on
        // the next focusSearch.
        this.focusUp = focusUp
        this.focusDown = focusDown
    }

    /**
     * Set the next focus up view
     *
     * @param focusUp The desired next up focus view.
     */
    fun setFocusUpView(focusUp: View) {
        this.focusUp = focusUp
    }

    /**
     * Set the next focus right view
     *
     * @param focusRight The desired next right focus view.
     */
    fun setFocusRightView(focusRight: View) {
        this.focusRight = focusRight
    }

    /**
     *
     * Set the next focus left view
     *
     * @param focusLeft The desired next left focus view.
     */
    fun setFocusLeftView(focusLeft: View) {
        this.focusLeft = focusLeft
    }

    /**
     * The provider is called each time focus would leave the keyboard's button group upward, so it
     * can return a view chosen at that moment. Returning null keeps the default search result.
     */
    fun setOnFocusUpView(onFocusUp: () -> View?){
        this.mOnFocusUp = onFocusUp
    }

    fun setOnFocusDownView(onFocusDown: () -> View?){
        this.mOnFocusDown = onFocusDown
    }

    fun setOnFocusRightView(onFocusRight: () -> View?){
        this.mOnFocusRight = onFocusRight
    }

    fun setOnFocusLeftView(onFocusLeft: () -> View?){
        this.mOnFocusLeft = onFocusLeft
    }


    /*
     ************************************************************************************************
     * Override focusSearch() method
     ************************************************************************************************
     */

    /**
     * Find the next view that should receive focus from this one and in
     * the direction specified
     *
     * @param focused The view that's in focus when the directional pad or rocker is pushed
     * @param direction The direction of the focus change as either [View.FOCUS_UP], [View.FOCUS_DOWN],
     * [View.FOCUS_LEFT], or [View.FOCUS_RIGHT]
     * @return View in the direction requested
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        // The framework's result is computed first so it can be returned when no provider applies
        // or a provider returns null.
        val defaultNext = super.focusSearch(focused, direction)
        val nextFocus: View?

        if (defaultNext?.parent != focused?.parent) {
            // we need to find the next focus view
            when (direction) {
                // The providers are only asked when the framework's candidate has a different
                // parent than the focused view, meaning focus would leave the focused button's
                // group. Moves within the group keep the framework's choice.
                View.FOCUS_UP -> {
                    nextFocus = mOnFocusUp.invoke()
                    // The provider's answer is cached in the field, which is what the default
                    // provider returns next time. A null answer is cached too.
                    focusUp = nextFocus
                }
                View.FOCUS_DOWN -> {
                    nextFocus = mOnFocusDown.invoke()
                    focusDown = nextFocus
                }
                View.FOCUS_LEFT -> {
                    nextFocus = mOnFocusLeft.invoke()
                    focusLeft = nextFocus
                }
                View.FOCUS_RIGHT -> {
                    nextFocus = mOnFocusRight.invoke()
                    focusRight = nextFocus
                }
                else -> return defaultNext
            }

            // A null from the provider falls back to the framework's choice, so focus is never
            // lost just because no target was set.
            return nextFocus ?: defaultNext
        }

        return defaultNext
    }
}
