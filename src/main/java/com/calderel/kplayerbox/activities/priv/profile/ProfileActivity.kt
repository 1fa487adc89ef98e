/*
 * Shows the locally stored profiles as a horizontal list, keeps them in step with the profile api,
 * and when a profile is picked stores it as active, downloads its favorites and history, then
 * opens the dashboard. onResume rereads storage, rebinds the adapter and starts the api sync,
 * whose response rewrites storage through updateProfilesStorage and refreshes the adapter only
 * when something changed. Picking a profile fires two requests at once; each calls loadedStep when
 * it ends, and the second one pushes loadProgress to 100 and starts the dashboard. The add button
 * stays visible only while fewer than MAX_PROFILE profiles are listed.
 */
package com.calderel.kplayerbox.activities.priv.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.calderel.kplayerbox.prefs
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.priv.dashboard.DashboardActivity
import com.calderel.kplayerbox.activities.priv.profile.account.ProfileAccountActivity
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.api.service.ProfileList
import com.calderel.kplayerbox.core.api.service.StreamFavoriteList
import com.calderel.kplayerbox.core.api.service.StreamHistoryList
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.db.dao.profile.ProfileDAOImpl
import com.calderel.kplayerbox.core.db.dao.stream.favorite.StreamFavoriteDAOImpl
import com.calderel.kplayerbox.core.db.dao.stream.history.StreamHistoryDAOImpl
import com.calderel.kplayerbox.core.model.Profile
import com.calderel.kplayerbox.core.util.InternetCheck

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileActivity : AppCompatActivity(), ProfileListener {

    val TAG = "ProfileActivity"
    val MAX_PROFILE = 4

    private var profileAdapter: ProfileAdapter? = null
    val profileDAO = ProfileDAOImpl()
    val streamFavoriteDAO = StreamFavoriteDAOImpl()
    val streamHistoryDAO = StreamHistoryDAOImpl()

    /**
     * Read at construction, on each resume and after a sync that changed storage; the adapter is
     * handed this list.
     */
    private var profiles = profileDAO.list()
    /**
     * Grows by 50 per finished sync request, so it goes 0, 50, 100; only onResume resets it to 0.
     */
    private var loadProgress = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)


        // Events
        findViewById<LinearLayout>(R.id.profile_btn_extra).setOnClickListener {
            // Opens the account screen without a profile extra.
            showProfileAccountView()
        }
    }


    override fun onResume() {
        super.onResume()

        loadProgress = 0.0
        // Rereads storage so changes made since the last resume are listed.
        profiles = profileDAO.list()
        // Check Internet
        InternetCheck {
            // Offline only shows a toast; the list load and api sync below still run.
            if (!it)
                Toast.makeText(
                    this@ProfileActivity,
                    "Sem conexão com a internet",
                    Toast.LENGTH_LONG
                ).show()
        }


        // List
        loadProfileList()
        // Sync from Api
        loadProfilesApi()


        // Clears favorite and lock on every cached live entry each time this screen resumes,
        // before any profile is picked.
        CacheManager.getLives().forEach {
            it.favorite = false
            it.lock = false
        }

    }


    private fun loadProfileList() {
        // A new adapter is built on every call, so each resume rebinds the list from scratch.
        profileAdapter = ProfileAdapter(profiles, this)
        profileAdapter!!.setHasStableIds(true)

        findViewById<RecyclerView>(R.id.list_profile).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.list_profile).setItemViewCacheSize(5)
        findViewById<RecyclerView>(R.id.list_profile).setHasFixedSize(false)
        findViewById<RecyclerView>(R.id.list_profile).adapter = profileAdapter


        // For example 3 profiles show the add button and 4 hide it.
        if (profiles.count() < MAX_PROFILE){
            findViewById<LinearLayout>(R.id.profile_btn_extra).visibility = View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.profile_btn_extra).visibility = View.GONE
        }

        // Focus moves to the list only when it has an item to focus.
        if (profiles.count() > 0){
            findViewById<RecyclerView>(R.id.list_profile).requestFocus()
        }
    }


    /**
     * Makes storage match the api list by name: inserts unknown names, updates stored ones whose
     * idProfile or idImage differ, deletes local names missing from the api list, and returns true
     * if any write happened.
     */
    private fun updateProfilesStorage(profiles: ArrayList<Profile>): Boolean {

        var update = false
        // Snapshot taken before the inserts below, so profiles created in this pass are never
        // checked for deletion.
        val localProfiles = profileDAO.list()

        profiles.forEach { apiProfile ->
            apiProfile.sync = true


            // Matching is by name, not by id; apiProfile.name must be non-null here.
            val profile = profileDAO.findByName(apiProfile.name!!)
            if (profile == null) {
                // Create
                profileDAO.insert(apiProfile)
                update = true
            } else if (profile.name == apiProfile.name && (profile.idProfile != apiProfile.idProfile || profile.idImage != apiProfile.idImage)) {
                // Update
                profileDAO.updateByName(apiProfile)
                update = true
            }
        }



        // A local profile is kept only if the api list has one with the same name (whose idProfile
        // the update above has written to it), otherwise it is deleted by its local id.
        localProfiles.forEach() {
            val inList = profiles.any { apiProfile -> apiProfile.name == it.name }
            if (!inList) {
                // Delete
                profileDAO.delete(it.id!!)
                update = true
            }
        }

        return update
    }

    private fun loadProfilesApi() {

        val service = RetrofitInitializer().profileService()
        val call = service.list()
        call.enqueue(object : Callback<ApiResponse<ProfileList>> {
            override fun onResponse(
                call: Call<ApiResponse<ProfileList>>,
                response: Response<ApiResponse<ProfileList>>?
            ) {
                // The progress bar is hidden here only when a body arrived, whatever its success
                // flag.
                response?.body()?.let { rs ->
                    if (rs.success) {

                        if (rs.data != null) {
                            // Update Data
                            if (updateProfilesStorage(rs.data.data)) {
                                // Reload List
                                profiles = profileDAO.list()
                                // The adapter receives the fresh list only when storage actually
                                // changed.
                                profileAdapter!!.updateList(profiles)
                            }
                        }


                    }

                    findViewById<ProgressBar>(R.id.pBar).visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<ApiResponse<ProfileList>>, t: Throwable) {
                Toast.makeText(this@ProfileActivity, "Falha ao carregar perfis", Toast.LENGTH_SHORT)
                    .show()
                findViewById<ProgressBar>(R.id.pBar).visibility = View.GONE
            }
        })
    }


    override fun onProfileEditClick(profile: Profile) {
        // Opens the account screen with this profile's idProfile as the extra.
        showProfileAccountView(profile.idProfile)
    }

    // Each of the two sync requests (favorites, history) adds half of the progress
    private fun loadedStep() {
        // Example: favorites end first, 0 becomes 50; history ends, 50 becomes 100, which passes
        // 99 and opens the dashboard.
        loadProgress += 50


        if (loadProgress >= 99) {

            findViewById<ProgressBar>(R.id.pBar).visibility = View.GONE
            showDashboardView()
        }


    }


    override fun onProfileClick(profile: Profile) {

        // Change prefs profile
        prefs.setPref("PROFILE_ACTIVE", profile.idProfile!!)
        prefs.setPref("PROFILE_LAST_ZAP", System.currentTimeMillis())

        loadProfileData(profile.idProfile!!)
    }

    /**
     * Rechecks the add-button rule against this activity's profiles field.
     */
    override fun onListChange() {

        if (profiles.count() < MAX_PROFILE){
            findViewById<LinearLayout>(R.id.profile_btn_extra).visibility = View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.profile_btn_extra).visibility = View.GONE
        }


    }

    /**
     * Both requests run at once and may finish in either order. Each calls loadedStep once when it
     * finishes, whether or not its list was stored.
     */
    private fun loadProfileData(profileId: Int) {


        // Stays visible until loadedStep hides it after both requests finish.
        findViewById<ProgressBar>(R.id.pBar).visibility = View.VISIBLE


        // Sync favorites api
        loadProfileFavorites(profileId)
        // Sync history api
        loadProfileHistories(profileId)
    }

    private fun loadProfileFavorites(profileId: Int) {
        val service = RetrofitInitializer().streamFavoriteService()
        val call = service.list(profileId)

        call.enqueue(object : Callback<ApiResponse<StreamFavoriteList>> {
            override fun onResponse(
                call: Call<ApiResponse<StreamFavoriteList>>,
                response: Response<ApiResponse<StreamFavoriteList>>?
            ) {
                response?.body()?.let { rs ->
                    if (rs.success) {
                        if (rs.data != null) {


                            rs.data.data.forEach {
                                // Each downloaded favorite is marked synced before it is stored.
                                it.sync = true
                            }

                            // Update
                            streamFavoriteDAO.deleteAll(profileId)
                            streamFavoriteDAO.insertList(rs.data.data)


                        }
                    }
                }
                // Called outside the let so a missing body or false success still counts as a
                // finished step.
                loadedStep()
            }

            override fun onFailure(call: Call<ApiResponse<StreamFavoriteList>>, t: Throwable) {
                Toast.makeText(
                    this@ProfileActivity,
                    "Falha ao carregar favoritos",
                    Toast.LENGTH_SHORT
                )
                    .show()
                // A network failure also counts as finished, so the dashboard still opens once
                // both requests end.
                loadedStep()
            }
        })
    }


    private fun loadProfileHistories(profileId: Int) {

        val service = RetrofitInitializer().streamHistoryService()
        val call = service.list(profileId)

        call.enqueue(object : Callback<ApiResponse<StreamHistoryList>> {
            override fun onResponse(
                call: Call<ApiResponse<StreamHistoryList>>,
                response: Response<ApiResponse<StreamHistoryList>>?
            ) {

                response?.body()?.let { rs ->
                    if (rs.success) {

                        if (rs.data != null) {

                            rs.data.data.forEach {
                                // Each downloaded history entry is marked synced before it is
                                // stored.
                                it.sync = true
                            }

                            // Update
                            streamHistoryDAO.deleteAll(profileId)
                            streamHistoryDAO.insertList(rs.data.data)

                        }
                    }

                }
                // Counts as a finished step whether or not the history was stored.
                loadedStep()


            }

            override fun onFailure(call: Call<ApiResponse<StreamHistoryList>>, t: Throwable) {
                Toast.makeText(this@ProfileActivity, "Falha ao carregar historico", Toast.LENGTH_SHORT)
                    .show()
                // A failed history request still advances progress toward the dashboard.
                loadedStep()
            }
        })
    }


    private fun showDashboardView() {
        startActivity(Intent(this, DashboardActivity::class.java))
        // finishAffinity closes this activity and those below it in the task, so back from the
        // dashboard does not return here.
        finishAffinity()
    }


    private fun showProfileAccountView(profileId: Int? = null) {
        val intent = Intent(this, ProfileAccountActivity::class.java)

        if (profileId != null) {
            val bundle = Bundle()
            // Passed as a Serializable Int under the key "profile"; left out entirely when
            // profileId is null.
            bundle.putSerializable("profile", profileId)
            intent.putExtras(bundle)
        }

        startActivity(intent)
    }


    override fun onBackPressed() {
        // Back asks for confirmation instead of leaving; the dialog cannot be dismissed by tapping
        // outside, "SIM" closes the whole task and "NÃO" only closes the dialog.
        MaterialAlertDialogBuilder(this)
            .setMessage("Você deseja sair do aplicativo?")
            .setCancelable(false)
            .setPositiveButton("SIM") { dialog, _ ->
                dialog.dismiss()
                finishAffinity()
            }
            .setNegativeButton("NÃO", null).show()
    }


}
