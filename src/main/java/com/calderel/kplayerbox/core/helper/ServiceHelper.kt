/*
 * Provides static helpers for delayed execution, program-time arithmetic and two Retrofit
 * requests. afterOnMain and after post a block through a Handler created on the calling thread.
 * The program functions treat Program.start and stop as epoch milliseconds and compare them with
 * the system clock. loadEpg and loadAccountInfo enqueue their calls asynchronously, store
 * successful results in CacheManager and report failures with a top-aligned toast. loadAccountInfo
 * also passes the result, or null, to its callback.
 */
package com.calderel.kplayerbox.core.helper

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.Gravity
import android.widget.Toast

import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.api.service.AccountInfo
import com.calderel.kplayerbox.core.api.service.EpgList
import com.calderel.kplayerbox.core.cache.CacheManager
import com.calderel.kplayerbox.core.model.Program

import es.dmoral.toasty.Toasty

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServiceHelper {
    companion object {
        fun afterOnMain(timeout: Long, activity: Activity, process: () -> Unit){
            // Handler() binds to the calling thread's Looper, so the caller must be on a thread
            // that has one. The timeout is in milliseconds.
            Handler().postDelayed({
                // runOnUiThread runs the block at once if the Handler's thread is already the UI
                // thread; otherwise it posts the block there.
                activity.runOnUiThread(Runnable {
                    process()
                })
            }, timeout)
        }

        fun after(timeout: Long, process: () -> Unit) {
            // The block runs on the thread that called after, which is not necessarily the main
            // thread.
            Handler().postDelayed({
                process()
            }, timeout)
        }


        suspend fun getProgramDurationInMins(program: Program): Int {
            // Example: start 0 and stop 5_400_000 give 5400 s, which becomes 90 minutes, with
            // partial minutes truncated. A zero or negative difference skips the conversion and is
            // returned unchanged.
            var duration = (program.stop - program.start).toInt()

            if(duration > 0) {
                duration /= 1000
                if(duration > 0) duration /= 60
            }

            return duration
        }

        suspend fun getProgramTimeRemainingInMins(program: Program): Int {
            val currentTime = System.currentTimeMillis()
            // Counts from now until stop. A positive value under 60 s becomes 0, and after stop
            // the negative millisecond difference is returned unconverted.
            var timeRemaining = (program.stop - currentTime).toInt()

            if(timeRemaining > 0) {
                timeRemaining /= 1000
                if(timeRemaining > 0) timeRemaining /= 60
            }

            return timeRemaining
        }

        fun getProgramProgress(program: Program): Int {
            var progress = 0
            val currentTime = System.currentTimeMillis()

            // The strict bounds return 0 when the time is exactly at start or stop, or outside the
            // program. Inside the program stop is greater than start, so the division is never by
            // zero. Example: start 1000, stop 3000 and now 1500 give 500/2000 = 0.25, which
            // becomes 25.
            if(program.start < currentTime && program.stop > currentTime) {
                progress = (((currentTime - program.start).toFloat() / (program.stop - program.start)) * 100).toInt()
            }

            return progress
        }

        fun loadEpg(context: Context) {
            RetrofitInitializer().epgService().list().enqueue(object : Callback<ApiResponse<EpgList>> {
                override fun onResponse(call: Call<ApiResponse<EpgList>>, response: Response<ApiResponse<EpgList>>?) {
                    // Retrofit calls back on the Android main thread, so the toast can be shown
                    // here. A response with no body, or with success false, does nothing and shows
                    // no toast.
                    response?.body()?.let {
                        if (it.success && it.data != null) {
                            CacheManager.saveEpg(it.data.data)
                            val toast = Toasty.info(context, "Guia de canais atualizado.", Toast.LENGTH_SHORT, true)
                            toast.setGravity(Gravity.TOP, 0, 0)
                            toast.show()
                        }
                    }
                }

                override fun onFailure(call: Call<ApiResponse<EpgList>>, t: Throwable) {
                    val toast = Toasty.error(context, "Erro ao atualizar guia de canais", Toast.LENGTH_SHORT, true)
                    toast.setGravity(Gravity.TOP, 0, 0)
                    toast.show()
                }
            })
        }

        fun loadAccountInfo(context: Context, callback: (AccountInfo?) -> Unit) {
            RetrofitInitializer().accountService().info().enqueue(object : Callback<ApiResponse<AccountInfo>> {
                override fun onResponse(call: Call<ApiResponse<AccountInfo>>, response: Response<ApiResponse<AccountInfo>>?) {
                    // callback runs only with data on success, or with null from onFailure. A
                    // missing body or success=false goes to onFailure too.
                    response?.body()?.let {
                        if (it.success && it.data != null) {
                            // The cache is written before the callback runs, so the callback can
                            // already read the new value from CacheManager.
                            CacheManager.saveAccountInfo(it.data)
                            callback(it.data)
                            return
                        }
                    }
                    // response?.message() is the HTTP status message. The exception only carries
                    // it into onFailure, which does not read t.
                    onFailure(call, IllegalStateException(response?.message()))
                }

                override fun onFailure(call: Call<ApiResponse<AccountInfo>>, t: Throwable) {
                    val toast = Toasty.error(context, "Erro ao atualizar dados da conta", Toast.LENGTH_SHORT, true)
                    toast.setGravity(Gravity.TOP, 0, 0)
                    toast.show()
                    // The callback gets null after the error toast, so each request ends in
                    // exactly one callback call.
                    callback(null)
                }
            })
        }
    }
}
