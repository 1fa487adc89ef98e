/*
 * Receives ProfileAdapter's card taps, edit taps and list replacements.
 */
package com.calderel.kplayerbox.activities.priv.profile

import com.calderel.kplayerbox.core.model.Profile

interface ProfileListener {
    fun onProfileClick(profile: Profile)
    fun onProfileEditClick(profile: Profile)
    fun onListChange()
}
