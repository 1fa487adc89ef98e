/*
 * Lets the user pick a profile image from albums fetched from the server and returns it to the
 * calling screen. onCreate shows the name and picture of the profile passed in the "profile"
 * extra, then builds the album list adapter; onResume, which runs after it, shows a spinner and
 * starts the request, so the albums reload each time the screen comes back to the foreground. The
 * response fills the adapter through updateAlbunsList, and tapping any image ends the activity
 * with that image as its result.
 */
package com.calderel.kplayerbox.activities.priv.profile.image

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.leanback.widget.VerticalGridView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.api.service.ProfileAlbumList
import com.calderel.kplayerbox.core.model.Profile
import com.calderel.kplayerbox.core.model.ProfileAlbum
import com.calderel.kplayerbox.core.model.ProfileAlbumImage
import com.squareup.picasso.Picasso
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class ProfileImageActivity : AppCompatActivity(), ProfileImageListener {

    var profileAlbunsAdapter: ProfileAlbunsAdapter? = null
    var profile: Profile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_image)

        // Without the extra, profile stays null and the header keeps its layout defaults; the
        // albums still load.
        if (intent.hasExtra("profile")) {
            profile = intent.extras!!.getSerializable("profile") as Profile

            if (profile!!.name != null) {
                val profileNameLbl = findViewById<TextView>(R.id.profile_image_lbl_name)
                profileNameLbl.text = profile!!.name
            }

            // The header picture is cropped to 64 by 64 pixels; with no URL the layout's own image
            // stays.
            if (profile!!.imageUrl != null) {
                Picasso.get().load(profile!!.imageUrl)
                    .resize(64, 64)
                    .centerCrop()
                    .noFade()
                    .into(findViewById<ImageView>(R.id.profile_image_img))
            }

        }

        // Has to run before any response arrives, since updateAlbunsList unwraps
        // profileAlbunsAdapter with !!.
        loadAlbunsList()

    }

    override fun onResume() {
        super.onResume()
        val pBar = findViewById<ProgressBar>(R.id.pBar)
        // Shown on every resume and hidden only from onResponse with a body or from onFailure.
        pBar.visibility = View.VISIBLE
        loadProfileImagesApi()
    }

    private fun loadAlbunsList() {
        profileAlbunsAdapter = ProfileAlbunsAdapter(this)
        profileAlbunsAdapter!!.setHasStableIds(false)
        findViewById<VerticalGridView>(R.id.profile_image_album_list).setItemViewCacheSize(5)
        findViewById<VerticalGridView>(R.id.profile_image_album_list).setHasFixedSize(false)
        findViewById<VerticalGridView>(R.id.profile_image_album_list).setAnimation(null)
        findViewById<VerticalGridView>(R.id.profile_image_album_list).setItemAnimator(null)

        findViewById<VerticalGridView>(R.id.profile_image_album_list).adapter = profileAlbunsAdapter
    }

    private fun updateAlbunsList(albuns: ArrayList<ProfileAlbum>) {
        profileAlbunsAdapter!!.updateList(albuns)
    }

    private fun loadProfileImagesApi() {
        val call: Call<ApiResponse<ProfileAlbumList>> =
            RetrofitInitializer().profileService().listImage()

        call.enqueue(object : Callback<ApiResponse<ProfileAlbumList>?> {
            override fun onResponse(
                call: Call<ApiResponse<ProfileAlbumList>?>,
                response: Response<ApiResponse<ProfileAlbumList>?>
            ) {
                // The spinner is hidden when a body arrives; an error status with no body is
                // handled as a failure.
                if (response.body() != null) {
                    val apiResponse = response.body()

                    // A body with success false or no data leaves the current list as it is but
                    // still hides the spinner.
                    if (apiResponse!!.success && apiResponse.data != null) {
                        updateAlbunsList(apiResponse.data.data)
                    }

                    val pBar = findViewById<ProgressBar>(R.id.pBar)
                    pBar.visibility = View.GONE
                } else {
                    // Sends an error status down the same toast-and-hide path as a network
                    // failure.
                    onFailure(call, HttpException(response))
                }
            }

            override fun onFailure(call: Call<ApiResponse<ProfileAlbumList>?>, t: Throwable) {
                Toast.makeText(this@ProfileImageActivity, "Falha ao carregar imagens", Toast.LENGTH_SHORT).show()

                val pBar = findViewById<ProgressBar>(R.id.pBar)
                pBar.visibility = View.GONE
            }
        })
    }

    /**
     * The chosen image goes back under the "image" extra with RESULT_OK, and the activity closes
     * at once.
     */
    override fun onProfileImageClick(profileImage: ProfileAlbumImage) {
        val returnIntent = Intent()
        returnIntent.putExtra("image", profileImage)
        setResult(RESULT_OK, returnIntent)

        finish()
    }
}
