/*
 * Shows a loading screen that requests lives, movies, series and categories from the API at the
 * same time and stores each result through CacheManager. Every callback ends in loadedStep,
 * whether the body was usable, unusable or the call failed. The counter therefore reaches
 * LOAD_STEP_COUNT once every started request has answered. On the last step the cache is loaded
 * and the update time is saved. The user is then sent to the dashboard if PROFILE_LAST_ZAP is
 * recent, or to profile selection otherwise.
 */
package com.calderel.kplayerbox.activities.pub.load

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.priv.dashboard.DashboardActivity
import com.calderel.kplayerbox.activities.priv.profile.ProfileActivity
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.api.service.CategoryList
import com.calderel.kplayerbox.core.api.service.EpgList
import com.calderel.kplayerbox.core.api.service.LiveList
import com.calderel.kplayerbox.core.api.service.MovieList
import com.calderel.kplayerbox.core.api.service.SerieList
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.prefs

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadActivity : AppCompatActivity() {
    private val TAG = "LoadActivity"
    /**
     * Must equal the number of requests started in onCreate. With four started, the fourth answer
     * triggers the hand-off. A count above the number started means the hand-off never happens,
     * and a count below it means it happens before every answer is in.
     */
    private val LOAD_STEP_COUNT = 4
    private var timeStart: Long = 0
    private var timeStop: Long = 0

    /**
     * Counts answered requests, successes and failures alike.
     */
    private var loadedSteps = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_load)
        // Start time for the total duration logged once every step is done.
        timeStart = System.currentTimeMillis()

        findViewById<LottieAnimationView>(R.id.animation_center).setAnimation("searching-animation.json")
        findViewById<LottieAnimationView>(R.id.animation_center).playAnimation()

        // The four requests run concurrently, so their callbacks, and with them the steps, can
        // arrive in any order.
        loadSeriesApi()
        loadMoviesApi()
        loadLivesApi()
        loadCategoriesApi()
    }

    /**
     * finishAffinity closes this activity and the ones below it in the task, so Back does not
     * return to the loading screen. The same holds in showProfileView.
     */
    fun showDashboardView() {
        startActivity(Intent(this, DashboardActivity::class.java))
        finishAffinity()
    }

    fun showProfileView() {
        startActivity(Intent(this, ProfileActivity::class.java))
        finishAffinity()
    }

    /**
     * Updates the progress text, for example "(2/4)" after the second answer. The hand-off runs
     * only when the count equals LOAD_STEP_COUNT exactly, so it runs once.
     */
    fun loadedStep() {
        loadedSteps++
        val textSwitcher = findViewById<TextView>(R.id.textSwitcher)
        textSwitcher.setText("Sincronizando biblioteca, por favor aguarde. (" + loadedSteps + "/" + LOAD_STEP_COUNT + ")")

        if (loadedSteps == LOAD_STEP_COUNT) {
            textSwitcher.setText("Tudo atualizado, boa diversão!")
            // load runs only after all four requests have answered, so it follows every save call
            // that was made. A failed or unusable response saved nothing for its part.
            CacheManager.load()
            prefs.setPref("CACHE_UPDATE_TIME", System.currentTimeMillis())

            //CASO O USUÁRIO JÁ TENHA USADO UM PERFIL ANTERIOR, SERÁ REDICIONADO PARA O DASHBOARD
            val lastZap: Long = prefs.getPrefLong("PROFILE_LAST_ZAP")
            // -1 is treated as no recorded value. Example: a value one hour old gives 3600000,
            // within the 7200000 ms limit, so the dashboard opens. A value three hours old gives
            // 10800000, so the profile screen opens.
            val timeElapsed: Long = System.currentTimeMillis() - lastZap
            if (lastZap != -1L && timeElapsed <= 7200000L) { //2 HORAS
                showDashboardView()
            } else
                showProfileView()

            // Taken after the next activity is launched, so the logged time covers the whole load
            // plus the hand-off.
            timeStop = System.currentTimeMillis()
            Log.d(TAG, "TEMPO => " + (timeStop - timeStart) + "ms")
        }
    }

    fun loadLivesApi() {
        // Only a successful ApiResponse with non-null data is saved. Retrofit's body() is null on
        // a non-2xx response, which skips saving but still counts the step.
        RetrofitInitializer().liveService().list().enqueue(object : Callback<ApiResponse<LiveList>> {
            override fun onResponse(call: Call<ApiResponse<LiveList>>, response: Response<ApiResponse<LiveList>>) {
                if (response != null) {
                    response.body()?.let {
                        if (it.success && it.data != null) {
                            CacheManager.saveLives(it.data.data)
                        }
                    }
                }
                loadedStep()
            }

            // A network or conversion failure shows a toast and still counts the step, so the
            // screen does not wait forever on a failed request.
            override fun onFailure(call: Call<ApiResponse<LiveList>>, t: Throwable) {
                Toast.makeText(this@LoadActivity, "Falha ao carregar lives", Toast.LENGTH_SHORT).show()
                loadedStep()
            }
        })
    }

    fun loadMoviesApi() {
        // Same pattern as the lives request, saving movies through saveMovies.
        RetrofitInitializer().movieService().list().enqueue(object : Callback<ApiResponse<MovieList>> {
            override fun onResponse(call: Call<ApiResponse<MovieList>>, response: Response<ApiResponse<MovieList>>) {
                if (response != null) {
                    response.body()?.let {
                        if (it.success && it.data != null) {
                            CacheManager.saveMovies(it.data.data)
                        }
                    }
                }
                loadedStep()
            }

            override fun onFailure(call: Call<ApiResponse<MovieList>>, t: Throwable) {
                Toast.makeText(this@LoadActivity, "Falha ao carregar filmes", Toast.LENGTH_SHORT).show()
                loadedStep()
            }
        })
    }

    fun loadSeriesApi() {
        // Same pattern, but series come from listFull and are saved through saveSeries.
        RetrofitInitializer().serieService().listFull().enqueue(object : Callback<ApiResponse<SerieList>> {
            override fun onResponse(call: Call<ApiResponse<SerieList>>, response: Response<ApiResponse<SerieList>>) {
                if (response != null) {
                    response.body()?.let {
                        if (it.success && it.data != null) {
                            CacheManager.saveSeries(it.data.data)
                        }
                    }
                }
                loadedStep()
            }

            override fun onFailure(call: Call<ApiResponse<SerieList>>, t: Throwable) {
                Toast.makeText(this@LoadActivity, "Falha ao carregar series", Toast.LENGTH_SHORT).show()
                loadedStep()
            }
        })
    }

    fun loadEpgApi() {
        // Same pattern for EPG data saved through saveEpg. Its answer also advances loadedSteps
        // toward LOAD_STEP_COUNT.
        RetrofitInitializer().epgService().list().enqueue(object : Callback<ApiResponse<EpgList>> {
            override fun onResponse(call: Call<ApiResponse<EpgList>>, response: Response<ApiResponse<EpgList>>) {
                if (response != null) {
                    response.body()?.let {
                        if (it.success && it.data != null) {
                            CacheManager.saveEpg(it.data.data)
                        }
                    }
                }
                loadedStep()
            }

            override fun onFailure(call: Call<ApiResponse<EpgList>>, t: Throwable) {
                Toast.makeText(this@LoadActivity, "Falha ao carregar EPG", Toast.LENGTH_SHORT).show()
                loadedStep()
            }
        })
    }

    fun loadCategoriesApi() {
        // Same pattern for categories from listFull, saved through saveCategories, which supplies
        // the category rows read later from the cache.
        RetrofitInitializer().categoryService().listFull().enqueue(object : Callback<ApiResponse<CategoryList>> {
            override fun onResponse(call: Call<ApiResponse<CategoryList>>, response: Response<ApiResponse<CategoryList>>) {
                if (response != null) {
                    response.body()?.let {
                        if (it.success && it.data != null) {
                            CacheManager.saveCategories(it.data.data)
                        }
                    }
                }
                loadedStep()
            }

            override fun onFailure(call: Call<ApiResponse<CategoryList>>, t: Throwable) {
                Toast.makeText(this@LoadActivity, "Falha ao carregar categorias", Toast.LENGTH_SHORT).show()
                loadedStep()
            }
        })
    }
}
