/*
 * Called with the album image a user taps in ProfileImagesAdapter.
 */
package com.calderel.kplayerbox.activities.priv.profile.image

import com.calderel.kplayerbox.core.model.ProfileAlbumImage

interface ProfileImageListener {
    fun onProfileImageClick(profileImage: ProfileAlbumImage)
}
