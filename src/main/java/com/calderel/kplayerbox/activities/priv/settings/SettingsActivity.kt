/*
 * Builds a settings screen where a column of text buttons picks which settings fragment fills one
 * container. Each button reacts to gaining focus rather than to clicks, so moving focus with a
 * remote or keyboard swaps the panel at once. Every swap replaces the container's current fragment
 * with a new instance. onResume puts focus on the stream list button so that this panel is the one
 * shown when the screen returns.
 */
package com.calderel.kplayerbox.activities.priv.settings

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.fragments.settings.AccountSettingsFragment
import com.calderel.kplayerbox.fragments.settings.EpgSettingsFragment
import com.calderel.kplayerbox.fragments.settings.ParentalControlSettingsFragment
import com.calderel.kplayerbox.fragments.settings.PlayerConfigSettingsFragment
import com.calderel.kplayerbox.fragments.settings.PlayerPreferredSettingsFragment
import com.calderel.kplayerbox.fragments.settings.StreamListSettingsFragment
import com.calderel.kplayerbox.fragments.settings.VersionSettingsFragment

class SettingsActivity : AppCompatActivity() {
    val TAG = "SettingsActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // The seven buttons are looked up once, and the listeners below keep these references;
        // each listener pairs one button with one fragment class.
        val btn_stream_list = findViewById<TextView>(R.id.settings_btn_stream_list)
        val btn_p_control = findViewById<TextView>(R.id.settings_btn_parental_control)
        val btn_user_account = findViewById<TextView>(R.id.settings_btn_account_info)
        val btn_epg_settings = findViewById<TextView>(R.id.settings_btn_epg)
        val btn_player_config = findViewById<TextView>(R.id.settings_btn_player_config)
        val btn_preferred_player_config = findViewById<TextView>(R.id.settings_btn_player_selection)
        val btn_version_info = findViewById<TextView>(R.id.settings_btn_version_info)

        // Losing focus is ignored, so only the button that receives focus decides the panel. For
        // example, moving from the stream list button to the parental control button fires both
        // listeners, but only the second commits a transaction.
        btn_stream_list.setOnFocusChangeListener { v, hasFocus ->
            if (isFinishing || !hasFocus) {
                // Skipping while the activity is finishing avoids starting a fragment transaction
                // on a screen that is being torn down.
                return@setOnFocusChangeListener
            }

            // replace removes whatever fragment is in the container and adds a fresh one. No back
            // stack entry is added, so Back leaves the activity instead of returning to the
            // previous panel.
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, StreamListSettingsFragment())
                .commit()
        }

        btn_p_control.setOnFocusChangeListener { v, hasFocus ->
            if (isFinishing || !hasFocus) {
                return@setOnFocusChangeListener
            }

            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, ParentalControlSettingsFragment())
                .commit()
        }

        btn_user_account.setOnFocusChangeListener { v, hasFocus ->
            if (isFinishing || !hasFocus) {
                return@setOnFocusChangeListener
            }

            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, AccountSettingsFragment())
                .commit()
        }

        btn_player_config.setOnFocusChangeListener { v, hasFocus ->
            if (isFinishing || !hasFocus) {
                return@setOnFocusChangeListener
            }

            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, PlayerConfigSettingsFragment())
                .commit()
        }

        btn_preferred_player_config.setOnFocusChangeListener { v, hasFocus ->
            if (isFinishing || !hasFocus) {
                return@setOnFocusChangeListener
            }

            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, PlayerPreferredSettingsFragment())
                .commit()
        }

        btn_epg_settings.setOnFocusChangeListener { v, hasFocus ->
            if (isFinishing || !hasFocus) {
                return@setOnFocusChangeListener
            }

            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, EpgSettingsFragment())
                .commit()
        }

        btn_version_info.setOnFocusChangeListener { v, hasFocus ->
            if (isFinishing || !hasFocus) {
                return@setOnFocusChangeListener
            }

            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, VersionSettingsFragment())
                .commit()
        }
    }

    /**
     * This runs on the first show and on every return. The stream list button takes focus, and
     * when that is a real change of focus its listener above loads the stream list panel.
     */
    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.settings_btn_stream_list).requestFocus()
    }
}
