/*
 * Shows the player configuration screen, binding its preferences to the app's shared preference
 * file; all of its behavior comes from the inflated XML.
 */
package com.calderel.kplayerbox.fragments.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.calderel.kplayerbox.R

class PlayerConfigSettingsFragment: PreferenceFragmentCompat() {
    val TAG = "PlayerConfigSettingsFragment"

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "com.calderel.kplayerbox.prefs"
        addPreferencesFromResource(R.xml.preferences_player_config)
    }

}
