package com.calderel.kplayerbox.fragments.settings

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.prefs

class PlayerPreferredSettingsFragment : PreferenceFragmentCompat() {

    val TAG = "PlayerPreferredSettingsFragment"

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The file name must be set before the XML is inflated, so that the preferences read and
        // write this file instead of the default one.
        preferenceManager.sharedPreferencesName = "com.calderel.kplayerbox.prefs"
        addPreferencesFromResource(R.xml.preferences_player_preferred)

        // Preferred Live Player
        var preference: Preference? = findPreference("PLAYER_PREFERRED_LIVE")
        // The key must exist in preferences_player_preferred, or the !! throws while the screen is
        // being built.
        bindPreferenceSummaryToValue(preference!!)

        // Preferred VOD Player
        preference = findPreference("PLAYER_PREFERRED_VOD_MOVIE")
        bindPreferenceSummaryToValue(preference!!)

        preference = findPreference("PLAYER_PREFERRED_VOD_SERIE")
        bindPreferenceSummaryToValue(preference!!)
    }

    private fun bindPreferenceSummaryToValue(preference: Preference) {
        preference.onPreferenceChangeListener = sBindPreferenceSummaryToValueListener
        // Calls the listener once with the stored value, so the summary is filled in when the
        // screen opens rather than only after the first change.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, prefs.getPrefString(preference.key))
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private val sBindPreferenceSummaryToValueListener =
        Preference.OnPreferenceChangeListener { preference, value ->

            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            // For all other preferences, set the summary to the value's simple string representation.
            val stringValue = value.toString()
            if (preference is ListPreference) {
                val index = preference.findIndexOfValue(stringValue)
                preference.setSummary(if (index >= 0) preference.entries[index] else null)
            } else {
                preference.setSummary(stringValue)
            }
            // Returning true lets the new value be saved.
            true
        }

}
