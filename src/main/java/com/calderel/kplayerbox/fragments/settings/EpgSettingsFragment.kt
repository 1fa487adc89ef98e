/*
 * Shows the EPG preference screen from the shared preference file and lets one entry start an EPG
 * load on demand through ServiceHelper.
 */
package com.calderel.kplayerbox.fragments.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.helper.ServiceHelper

class EpgSettingsFragment: PreferenceFragmentCompat() {
    val TAG = "EpgSettingsFragment"

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "com.calderel.kplayerbox.prefs"
        addPreferencesFromResource(R.xml.preferences_epg)

        val pref = findPreference("EPG_UPDATE_MANUAL_BUTTON") as Preference
        pref.setOnPreferenceClickListener {
            // this.context!! throws if the click arrives after the fragment is detached.
            ServiceHelper.loadEpg( this.context!! )
            true
        }
    }
}
