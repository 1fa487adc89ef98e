/*
 * Shows the stream-list settings from the shared preferences file used by the other settings
 * screens, and turns the manual-update entry into a button that restarts the app at LoadActivity.
 */
package com.calderel.kplayerbox.fragments.settings

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.pub.load.LoadActivity

class StreamListSettingsFragment: PreferenceFragmentCompat() {

    val TAG = "StreamListSettingsFragment"

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "com.calderel.kplayerbox.prefs"
        addPreferencesFromResource(R.xml.preferences_stream_list)

        // When preference is clicked we launch LoadActivity
        val buttonManualUpdate = findPreference<Preference>("STREAM_LIST_UPDATE_MANUAL_BUTTON")!!
        buttonManualUpdate.onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
            showLoadActivity()
            true
        }
    }

    private fun showLoadActivity() {
        startActivity(Intent(activity, LoadActivity::class.java))
        // finishAffinity closes this activity and the ones below it in the task, so LoadActivity
        // is left as the only screen; the double-bang throws if the fragment is already detached.
        activity!!.finishAffinity()
    }
}
