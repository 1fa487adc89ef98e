/*
 * Lets the user create or edit a profile and then syncs the change with a server. onCreate starts
 * in add mode. It switches to edit mode through loadProfileData when the intent carries a
 * "profile" id. The name is typed through a SearchKeyboard or hardware keys into a non-focusable
 * EditText by way of a shared InputConnection. The shared profile field is changed by the text
 * watcher, the image picker result and the save and delete paths. Each save or delete writes
 * ProfileDAOImpl first, then enqueues a Retrofit call whose callbacks hide the progress bar and
 * finish the activity.
 */
package com.calderel.kplayerbox.activities.priv.profile.account

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.priv.profile.image.ProfileImageActivity
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.db.dao.profile.ProfileDAOImpl
import com.calderel.kplayerbox.core.model.Profile
import com.calderel.kplayerbox.core.model.ProfileAlbumImage
import com.calderel.kplayerbox.core.util.SearchKeyboard
import com.squareup.picasso.Picasso


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileAccountActivity : AppCompatActivity() {

    val TAG = "ProfileAccountActivity"
    /**
     * Request code passed when starting ProfileImageActivity; onActivityResult does not compare
     * it, so any request code with RESULT_OK is handled.
     */
    val DEFAULT_REQUEST_CODE = 0

    private val profileDAO = ProfileDAOImpl()
    /**
     * Starts as an empty Profile so add mode has an object for the text watcher and image result
     * to fill. loadProfileData replaces it with the stored row. If that lookup returns null, the
     * activity finishes at once.
     */
    private var profile: Profile? = Profile()

    // region === KEYBOARD ===

    val KEY_PRESS_INTERVAL = 500
    /**
     * Time in milliseconds of the last accepted key-up. Starting at 0 means the first key is
     * always accepted.
     */
    private var lastKeyPress: Long = 0

    /**
     * Input connection of the name EditText. Both onKeyUp and the SearchKeyboard edit the field's
     * text through it, because the field itself never takes focus.
     */
    private var keyboardInput: InputConnection? = null

    // endregion


    // region === LIFECYCLE ===


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_account)

        findViewById<TextView>(R.id.profile_insert_lbl_info_1).text = "Adicionar perfil"
        findViewById<AppCompatButton>(R.id.profile_insert_btn_delete).visibility = View.GONE

        // Must be created before loadProfileData runs below, since that method commits the stored
        // name through this connection.
        keyboardInput =
            findViewById<EditText>(R.id.profile_insert_name).onCreateInputConnection(EditorInfo())
        findViewById<SearchKeyboard>(R.id.profile_insert_search_keyboard).setInputConnection(
            keyboardInput
        )

        if (this.intent.hasExtra("profile")) {
            // The extra holds the profile id as a Serializable Int; any other type makes this cast
            // throw.
            this.loadProfileData(this.intent.extras!!.getSerializable("profile") as Int)
        }

        // These settings keep the field from taking focus or reacting to touch, so its text
        // changes only through keyboardInput.
        this.findViewById<EditText>(R.id.profile_insert_name).setRawInputType(InputType.TYPE_CLASS_TEXT)
        this.findViewById<EditText>(R.id.profile_insert_name).setTextIsSelectable(true)
        this.findViewById<EditText>(R.id.profile_insert_name).setFocusable(false)
        this.findViewById<EditText>(R.id.profile_insert_name).setClickable(false)
        this.findViewById<EditText>(R.id.profile_insert_name).setFocusableInTouchMode(false)

        this.findViewById<TextView>(R.id.profile_insert_name).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every edit is copied into profile.name, so saveProfile reads the typed name from
                // the model rather than from the view.
                profile!!.name = s.toString()
                // OK is enabled only for two or more characters: "A" leaves it disabled at half
                // alpha, "Al" enables it.
                if (s.toString().length > 1) {
                    findViewById<AppCompatButton>(R.id.profile_insert_btn_ok).alpha = 1F
                    findViewById<AppCompatButton>(R.id.profile_insert_btn_ok).isEnabled = true
                } else {
                    findViewById<AppCompatButton>(R.id.profile_insert_btn_ok).alpha = .5F
                    findViewById<AppCompatButton>(R.id.profile_insert_btn_ok).isEnabled = false
                }
            }
        })

        this.findViewById<AppCompatButton>(R.id.profile_insert_btn_cancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    this@ProfileAccountActivity.onBackPressed()
                }

            })

        this.findViewById<ImageView>(R.id.profile_insert_img)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    this@ProfileAccountActivity.showProfileImageView()
                }
            })

        this.findViewById<AppCompatButton>(R.id.profile_insert_btn_ok)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    this@ProfileAccountActivity.saveProfile()
                }
            })

        this.findViewById<AppCompatButton>(R.id.profile_insert_btn_delete)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    MaterialAlertDialogBuilder(this@ProfileAccountActivity)
                        .setTitle("Você tem certeza disso?!")
                        .setMessage("Todos os titulos salvos para esse perfil serão removidos, essa operação é irreversivel")
                        .setCancelable(false)
                        .setPositiveButton("SIM", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                this@ProfileAccountActivity.deleteProfile()
                            }
                        })
                        .setNegativeButton("NÃO", null)
                        .show()

                }
            })

        // The progress bar stays hidden until one of the API calls shows it.
        this.findViewById<ProgressBar>(R.id.pBar).visibility = View.GONE
    }

    // endregion


    // region === PRIVATE METHODS ===

    private fun loadProfileData(profileId: Int) {
        // Looks up the row by the id from the intent; a missing row ends the screen instead of
        // showing an empty edit form.
        profile = profileDAO.find(profileId)

        if (profile == null) {
            finish()
            return
        }

        this.findViewById<TextView>(R.id.profile_insert_lbl_info_1).text = "Editar perfil"
        this.findViewById<AppCompatButton>(R.id.profile_insert_btn_delete).visibility = View.VISIBLE

        // Enabled here directly because, when called from onCreate, the text watcher that normally
        // controls the button is not attached yet.
        findViewById<AppCompatButton>(R.id.profile_insert_btn_ok).alpha = 1F
        findViewById<AppCompatButton>(R.id.profile_insert_btn_ok).isEnabled = true

        // Puts the stored name into the field through the input connection; a null name makes the
        // !! throw.
        keyboardInput!!.commitText(profile!!.name, profile!!.name!!.length)

        // The stored image is loaded only when a URL exists, scaled to fit the view without the
        // fade-in animation.
        if (profile!!.imageUrl != null) {
            Picasso.get()
                .load(profile!!.imageUrl)
                .fit()
                .noFade()
                .into(this.findViewById<ImageView>(R.id.profile_insert_img))
        }
    }

    private fun saveProfile() {
        if (profile != null) {
            // A null idProfile (the server-side id) means the profile was never created remotely,
            // so it is inserted. Otherwise the stored row is updated.
            if (profile!!.idProfile == null) {
                insertProfile(profile!!)
            } else {
                updateProfile(profile!!)
            }
        }
    }

    private fun updateProfile(newProfile: Profile) {
        // Re-reads the saved row so the comparison below is against what is stored, not against
        // the edited copy.
        val profile = profileDAO.find(newProfile.idProfile!!)

        if (profile != null) {
            // If neither the name nor the image changed, the screen closes with no database write
            // and no network call.
            if (profile.name == newProfile.name && profile.idImage == newProfile.idImage)
                finish()
            else {
                profile.updateDate = System.currentTimeMillis()
                profile.name = newProfile.name
                profile.idImage = newProfile.idImage
                profile.imageUrl = newProfile.imageUrl
                // Marked unsynced and written locally before the request; only a successful
                // response sets sync back to true.
                profile.sync = false

                profileDAO.update(profile)
                updateProfileApi(profile)
            }
        } else {
            Toast.makeText(this, "Perfil não encontrado", Toast.LENGTH_SHORT).show()
        }
    }

    private fun insertProfile(newProfile: Profile) {
        // Names must be unique: the insert is refused when findByName already returns a row with
        // the same name.
        if (profileDAO.findByName(newProfile.name!!) == null) {
            profile!!.updateDate = System.currentTimeMillis()

            val insertId = profileDAO.insert(profile!!)

            if (insertId >= 0) {
                // The local row id is kept so the API callbacks can delete this row if the remote
                // creation fails.
                profile!!.id = insertId
                addProfileApi(profile!!)
            }
        } else {
            Toast.makeText(
                this,
                "Já existe um perfil com esse nome",
                Toast.LENGTH_SHORT
            ).show()
        }


    }

    fun deleteProfile() {
        // Only profiles that already have a server id are deleted. The local row is removed by its
        // local id first, then the server is asked to remove it by idProfile.
        if (profile != null && profile!!.idProfile != null) {
            profileDAO.delete(profile!!.id!!)

            deleteProfileApi(profile!!.idProfile!!)
        }
    }

    // endregion


    // region === PRIVATE METHODS - KEYBOARD ===

    override fun onKeyUp(keyCode: Int, keyEvent: KeyEvent): Boolean {
        val currentTimeMillis = System.currentTimeMillis()

        // Ignore a bounce.
        if (currentTimeMillis - lastKeyPress <= KEY_PRESS_INTERVAL) {
            // Debounce: a key-up within 500 ms of the last accepted one is passed to the default
            // handling. For example, with one accepted at 1000, a key at 1400 is ignored and a key
            // at 1600 is accepted. Ignored keys do not reset lastKeyPress.
            return super.onKeyUp(keyCode, keyEvent)
        }
        lastKeyPress = currentTimeMillis

        // Letters and digits are typed into the name field.
        if (KeyEvent.KEYCODE_A <= keyCode && keyCode <= KeyEvent.KEYCODE_Z) {
            // unicodeChar gives the character for the key under the event's current meta state, so
            // the letter's case follows the keyboard state.
            keyboardInput!!.commitText(keyEvent.unicodeChar.toChar().toString(), 1)
        } else if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
            keyboardInput!!.commitText(keyEvent.unicodeChar.toChar().toString(), 1)
        } else {
            when (keyCode) {
                KeyEvent.KEYCODE_SPACE -> keyboardInput!!.commitText(
                    keyEvent.unicodeChar.toChar().toString(),
                    1
                )
                // DEL and FORWARD_DEL act the same: with no selection they remove one character
                // before the cursor. With a selection, committing an empty string replaces it.
                KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_FORWARD_DEL -> if (TextUtils.isEmpty(keyboardInput!!.getSelectedText(0)))
                // Called when the user presses DEL and there is no selected text.
                    keyboardInput!!.deleteSurroundingText(1, 0) else
                    keyboardInput!!.commitText("", 1)

                else -> return super.onKeyUp(keyCode, keyEvent)
            }
        }

        // Returns false even when the key was handled here.
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultIntent)
        if (resultCode == Activity.RESULT_OK) {
            if (resultIntent != null) {
                // The picker returns a ProfileAlbumImage under "image". The preview and the
                // profile's idImage and imageUrl change, but nothing is stored until OK triggers
                // saveProfile.
                if (resultIntent.hasExtra("image")) {
                    val resultIntentData = resultIntent.extras!!
                    val imageData = resultIntentData["image"] as ProfileAlbumImage

                    Picasso.get()
                        .load(imageData.url)
                        .fit()
                        .noFade()
                        .into(this.findViewById<ImageView>(R.id.profile_insert_img))

                    profile!!.idImage = imageData.id
                    profile!!.imageUrl = imageData.url
                }
            }
        }
    }

    // endregion


    // region === PRIVATE METHODS - IMAGES ===

    private fun showProfileImageView() {
        val intent = Intent(this, ProfileImageActivity::class.java)

        if (profile != null) {
            val bundle = Bundle()
            // The picker receives the whole Profile object under "profile", while this activity
            // itself receives only an Int id under that key.
            bundle.putSerializable("profile", profile)

            intent.putExtras(bundle)
        }

        startActivityForResult(intent, DEFAULT_REQUEST_CODE)
    }

    // endregion


    // region === PRIVATE METHODS - API REQUESTS ===

    private fun addProfileApi(newProfile: Profile) {
        // Runs after the local insert. The server's reply decides whether that row is kept and
        // marked synced, or deleted again.
        this.findViewById<ProgressBar>(R.id.pBar).visibility = View.VISIBLE

        val call = RetrofitInitializer().profileService().add(newProfile)

        call.enqueue(object : Callback<ApiResponse<Profile>> {
            override fun onResponse(
                call: Call<ApiResponse<Profile>>?,
                response: Response<ApiResponse<Profile>>?
            ) {
                if (response != null) {
                    val responseBody = response.body()
                    if (responseBody != null) {
                        if (responseBody.success && responseBody.data != null) {
                            newProfile.sync = true
                            newProfile.updateDate = responseBody.data.updateDate
                            newProfile.idProfile = responseBody.data.idProfile

                            // The row is found by name, which insertProfile kept unique, so the
                            // server's idProfile, updateDate and sync flag land on the row just
                            // inserted.
                            profileDAO.updateByName(newProfile)
                        } else if (responseBody.error != null) {
                            // A server-side error rolls back the local insert, so no unsynced copy
                            // of a profile the server refused remains.
                            profileDAO.delete(newProfile.id!!)

                            Toast.makeText(
                                this@ProfileAccountActivity,
                                responseBody.error.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        // Hiding the progress bar and finishing happen only when a response body
                        // was parsed.
                        findViewById<ProgressBar>(R.id.pBar).visibility = View.GONE
                        finish()
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<Profile>>?, t: Throwable?) {
                // A network failure also deletes the local row, then closes the screen.
                profileDAO.delete(newProfile.id!!)

                Toast.makeText(
                    this@ProfileAccountActivity,
                    "Falha ao adicionar perfil",
                    Toast.LENGTH_SHORT
                ).show()

                findViewById<ProgressBar>(R.id.pBar).visibility = View.GONE
                finish()
            }
        })
    }

    /**
     * Runs after the local row was saved with sync false. Only a successful reply takes the
     * server's updateDate and imageUrl, sets sync to true and writes the row again.
     */
    private fun updateProfileApi(newProfile: Profile) {
        this.findViewById<ProgressBar>(R.id.pBar).visibility = View.VISIBLE

        val call = RetrofitInitializer().profileService().update(newProfile)

        call.enqueue(object : Callback<ApiResponse<Profile>> {
            override fun onResponse(
                call: Call<ApiResponse<Profile>>?,
                response: Response<ApiResponse<Profile>>?
            ) {
                if (response != null) {
                    val responseBody = response.body()
                    if (responseBody != null) {
                        if (responseBody.success && responseBody.data != null) {
                            newProfile.sync = true
                            newProfile.updateDate = responseBody.data.updateDate
                            newProfile.imageUrl = responseBody.data.imageUrl

                            profileDAO.update(newProfile)
                        } else if (responseBody.error != null) {
                            Toast.makeText(
                                this@ProfileAccountActivity,
                                responseBody.error.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        findViewById<ProgressBar>(R.id.pBar).visibility = View.GONE
                        finish()
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<Profile>>?, t: Throwable?) {
                Toast.makeText(
                    this@ProfileAccountActivity,
                    "Falha ao atualizar perfil",
                    Toast.LENGTH_SHORT
                ).show()

                findViewById<ProgressBar>(R.id.pBar).visibility = View.GONE
                finish()
            }
        })
    }

    /**
     * The local row is already gone when this runs, so every outcome only reports the result with
     * a toast and closes the screen.
     */
    private fun deleteProfileApi(profileId: Int) {
        this.findViewById<ProgressBar>(R.id.pBar).visibility = View.VISIBLE

        val call = RetrofitInitializer().profileService().remove(profileId)

        call.enqueue(object : Callback<ApiResponse<Any>> {
            override fun onResponse(
                call: Call<ApiResponse<Any>>?,
                response: Response<ApiResponse<Any>>?
            ) {
                if (response != null) {
                    val responseBody = response.body()
                    if (responseBody != null) {
                        // A success reply shows its message only when one is present; otherwise
                        // any error message in the body is shown.
                        if (responseBody.success && responseBody.message != null) {
                            Toast.makeText(
                                this@ProfileAccountActivity,
                                responseBody.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        } else if (responseBody.error != null) {
                            Toast.makeText(
                                this@ProfileAccountActivity,
                                responseBody.error.message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        findViewById<ProgressBar>(R.id.pBar).visibility = View.GONE
                        finish()
                    }
                }
            }

            // A network failure leaves the profile deleted locally while it still exists on the
            // server.
            override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
                Toast.makeText(
                    this@ProfileAccountActivity,
                    "Falha ao remover perfil",
                    Toast.LENGTH_SHORT
                ).show()

                findViewById<ProgressBar>(R.id.pBar).visibility = View.GONE
                finish()
            }
        })
    }

    // endregion
}
