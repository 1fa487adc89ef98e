/*
 * Runs the login screen. The typed email and password go to the login service, and a successful
 * login chains two more requests that fill the stored preferences and the local profile table. All
 * three requests are Retrofit calls enqueued asynchronously. Their callbacks, which Retrofit
 * delivers on the main thread on Android, update the shared progress bar and show Toasty messages.
 * Stored preferences are wiped when the screen is created and then refilled in two steps: the
 * token and default settings after login, then account and app data from the preference service.
 * Only a successful preference response moves on to the load screen.
 */
package com.calderel.kplayerbox.activities.pub.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.pub.load.LoadActivity
import com.calderel.kplayerbox.activities.pub.login.model.UserLogin
import com.calderel.kplayerbox.activities.pub.login.model.UserLoginResult
import com.calderel.kplayerbox.activities.pub.recover_password.RecoverPasswordActivity
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.api.model.ApiResponse
import com.calderel.kplayerbox.core.api.service.AccountPreferenceResult
import com.calderel.kplayerbox.core.api.service.ProfileList
import com.calderel.kplayerbox.core.db.dao.profile.ProfileDAOImpl
import com.calderel.kplayerbox.prefs
import es.dmoral.toasty.Toasty
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    /**
     * Each creation of the activity wipes every stored preference, so any token saved earlier is
     * gone before the user logs in again. This includes recreation after a configuration change,
     * since savedInstanceState is not consulted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        /**
         * Clear all stored preferences
         */
        prefs.clearAll()

        /**
         * Set up input fields
         */
        this.setUpInputField()

        /**
         * Login button
         */
        findViewById<MaterialButton>(R.id.login_btn_entrar).setOnClickListener(View.OnClickListener {
            // This is the same entry point as the keyboard's done action on the password field,
            // and each tap sends a new login request.
            this.doLogin()
        })

        /**
         * Reset passwords
         */
        findViewById<MaterialTextView>(R.id.login_lbl_forgot_password).setOnClickListener(View.OnClickListener {
            // The recovery screen opens on top of this one, and login stays in the back stack
            // because it is not finished here.
            this.showForgotPasswordActivity()
        })

        /**
         * Show app version
         */
        val lbl_version = findViewById<MaterialTextView>(R.id.login_lbl_version)
        // The version text is a fixed string rather than a value read from the package.
        lbl_version.text = "Versão 2.1"
    }

    /**
     * Set up input fields: email end icon and password done action
     */
    private fun setUpInputField(){
        /**
         * Show text input end icon only if field is filled
         */
        val login_layout_edt_email : TextInputLayout = findViewById(R.id.login_layout_edt_email)
        // The icon starts hidden because the field begins empty, and the watcher below keeps it in
        // step with the text.
        login_layout_edt_email.isEndIconVisible = false
        val login_edt_email : TextInputEditText = findViewById(R.id.login_edt_email)
        login_edt_email.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s:CharSequence?, start:Int, count:Int, after:Int){}

            override fun onTextChanged(s:CharSequence?, start:Int, before:Int, count:Int) {}

            override fun afterTextChanged(s: Editable?) {
                val login_layout_edt_email : TextInputLayout = findViewById(R.id.login_layout_edt_email)
                // Blank means empty or whitespace only, so typing nothing but spaces keeps the
                // icon hidden.
                login_layout_edt_email.isEndIconVisible = s!!.isNotBlank()
            }
        })

        val login_edt_senha : TextInputEditText = findViewById(R.id.login_edt_senha)
        login_edt_senha.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the done action triggers login, and other IME actions pass through
                // untouched.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    doLogin()
                }
                // Returning false leaves the event unconsumed, so the framework's default handling
                // for the action still runs after doLogin has enqueued the request.
                return false
            }
        })
    }

    /**
     * Show forgot password activity
     */
    private fun showForgotPasswordActivity(){
        val intent = Intent(this, RecoverPasswordActivity::class.java)
        this.startActivity(intent)
    }

    /**
     * Show load activity
     */
    private fun showLoadActivity(){
        val intent = Intent(this, LoadActivity::class.java)
        this.startActivity(intent)
        // finishAffinity also finishes the activities below this one in the same task, so pressing
        // back from the load screen does not return to login.
        this.finishAffinity()
    }
    /**
     * Load preferences apis
     */
    fun loadPreferences(){
        // The bar is shown again here because doLogin's response handler hid it just before
        // calling this method.
        val pBar : ProgressBar = findViewById(R.id.pBar)
        pBar.visibility = View.VISIBLE
        // This is called only from doLogin after TOKEN has been stored, and the request itself
        // takes no arguments.
        val call : Call<ApiResponse<AccountPreferenceResult>> = RetrofitInitializer().accountService().preference();
        call.enqueue(object: Callback<ApiResponse<AccountPreferenceResult>> {
            override fun onResponse(
                call: Call<ApiResponse<AccountPreferenceResult>>,
                response: Response<ApiResponse<AccountPreferenceResult>>
            ) {
                val apiResponse = response.body()
                // As in doLogin, a null body is handled as a failure.
                if (apiResponse !== null) {
                    val pBar: ProgressBar = findViewById(R.id.pBar)
                    pBar.visibility = View.INVISIBLE
                    // The success flag alone is not enough: data must also be present, or control
                    // falls to the message toast.
                    if(apiResponse.success && apiResponse.data != null) {
                        /**
                         * Save preference data
                         */
                        prefs.setPref("CLIENT_TOKEN", apiResponse.data.account.token)
                        prefs.setPref("STREAM_BASE_URL", apiResponse.data.app.streamBaseUrl)
                        prefs.setPref("LOGO", apiResponse.data.app.logo)
                        prefs.setPref("URL", apiResponse.data.app.url)
                        prefs.setPref("NAME", apiResponse.data.app.name)
                        prefs.setPref("RESELLER_NAME", apiResponse.data.help.name)
                        prefs.setPref("RESELLER_EMAIL", apiResponse.data.help.email)
                        prefs.setPref("RESELLER_TELEPHONE", apiResponse.data.help.telephone)

                        /**
                         * Redirect to load activity
                         */
                        showLoadActivity()
                    } else {
                        // A failed response without a message hides the bar and shows nothing,
                        // leaving the user on the login screen with the login token already
                        // stored.
                        if(apiResponse.message != null)
                            Toasty.error(this@LoginActivity, apiResponse.message, Toasty.LENGTH_LONG).show()
                    }
                } else {
                    // The null body is wrapped in an HttpException and passed to onFailure, which
                    // ignores the throwable and only logs a fixed line.
                    onFailure(call, HttpException(response))
                }
            }
            // The login itself has already succeeded at this point, so TOKEN and the default
            // settings remain in prefs even though the screen does not advance.
            override fun onFailure(call: Call<ApiResponse<AccountPreferenceResult>>, t: Throwable) {
                Log.d("TAG","Falha ao carregar preferencias");
                val pBar : ProgressBar = findViewById(R.id.pBar)
                pBar.visibility = View.INVISIBLE
                Toasty.error(this@LoginActivity, "Erro, falha ao carregar preferencias", Toasty.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Make user login
     */
    fun doLogin(){
        // The fields are read exactly as typed, with no trimming or empty check, so blank input is
        // sent to the server unchanged.
        val login_edt_email : TextInputEditText = findViewById(R.id.login_edt_email)
        val username:String = login_edt_email.text.toString()
        val login_edt_senha : TextInputEditText = findViewById(R.id.login_edt_senha)
        val password:String = login_edt_senha.text.toString()
        val userLogin : UserLogin = UserLogin(username,password)
        // Each call builds a new RetrofitInitializer before taking the login service from it.
        val call : Call<ApiResponse<UserLoginResult>> = RetrofitInitializer().loginService().login(userLogin);
        val pBar : ProgressBar  = findViewById(R.id.pBar)
        // The bar is shown before enqueue so it stays visible for the whole request. Every
        // callback path hides it: directly in onResponse when a body exists, otherwise through
        // onFailure.
        pBar.visibility = View.VISIBLE
        call.enqueue(object: Callback<ApiResponse<UserLoginResult>> {
            override fun onResponse(
                call: Call<ApiResponse<UserLoginResult>>,
                response: Response<ApiResponse<UserLoginResult>>
            ) {
                val apiResponse = response.body()
                // The body is null for a non-2xx response or an empty body. Then it is handled as
                // a failure: the progress bar is hidden and the error message is shown.
                if (apiResponse !== null) {
                    val pBar: ProgressBar = findViewById(R.id.pBar)
                    pBar.visibility = View.INVISIBLE
                    if(apiResponse.success && apiResponse.data != null) {
                        // A successful response carrying an empty token counts as an error. It
                        // shows the K-001 code and saves nothing.
                        if(apiResponse.data.token.length > 0) {
                            /**
                             * Save token and default settings to prefs
                             * *apiResponse.data.token* -> Token
                             * *apiResponse.data.expiration* -> Token Expiration
                             */
                            prefs.setPref("TOKEN", apiResponse.data.token)
                            prefs.setPref("TOKEN_EXPIRATION", apiResponse.data.expiration)
                            // These defaults are written once per successful login, after clearAll
                            // in onCreate has erased earlier values. They are taken from resource
                            // values, so they can be changed without touching this code.
                            prefs.setPref("PARENTAL_CONTROL_AGE", resources!!.getString(R.string.DEFAULT_PARENTAL_CONTROL_AGE) )
                            prefs.setPref("STREAM_LIST_AUTO_UPDATE_STATUS", resources!!.getBoolean(R.bool.DEFAULT_STREAM_LIST_AUTO_UPDATE_STATUS) )
                            prefs.setPref("EPG_AUTO_UPDATE_STATUS", resources!!.getBoolean(R.bool.DEFAULT_EPG_AUTO_UPDATE_STATUS) )
                            prefs.setPref("APP_AUTO_UPDATE_STATUS", resources!!.getBoolean(R.bool.DEFAULT_APP_AUTO_UPDATE_STATUS) )
                            prefs.setPref("P2P_CONFIG_STATUS", resources!!.getBoolean(R.bool.DEFAULT_P2P_CONFIG_STATUS) )
                            prefs.setPref("PLAYER_PREFERRED_LIVE", resources!!.getString(R.string.DEFAULT_PLAYER_PREFERRED_LIVE) )
                            prefs.setPref("PLAYER_PREFERRED_VOD_MOVIE", resources!!.getString(R.string.DEFAULT_PLAYER_PREFERRED_VOD_MOVIE) )
                            prefs.setPref("PLAYER_PREFERRED_VOD_SERIE", resources!!.getString(R.string.DEFAULT_PLAYER_PREFERRED_VOD_SERIE) )
                            /**
                             * Login success
                             */
                            Toasty.success(this@LoginActivity, "Login realizado com sucesso!", Toasty.LENGTH_SHORT, true).show()
                            /**
                             * Load preferences to set apis
                             */
                            loadPreferences()
                            /**
                             * Load profiles
                             */
                            loadProfiles()
                        } else {
                            Toasty.error(this@LoginActivity, "Erro. (K-001)", Toasty.LENGTH_LONG).show()
                        }
                    } else {
                        // When success is false and no error object is sent, the bar is hidden but
                        // no message appears.
                        if(apiResponse.error != null)
                            Toasty.error(this@LoginActivity, apiResponse.error.message, Toasty.LENGTH_LONG).show()
                    }
                } else {
                    // An HTTP error status therefore reaches the user as the generic support
                    // message rather than the server's error text.
                    onFailure(call, HttpException(response))
                }
            }

            // Network or parse failure, or an HTTP error status passed on from onResponse; a
            // server-reported error in the body is handled in onResponse.
            override fun onFailure(call: Call<ApiResponse<UserLoginResult>>, t: Throwable) {
                Toasty.error(this@LoginActivity, "Erro, entre em contato com o suporte", Toasty.LENGTH_LONG).show()
                val pBar : ProgressBar = findViewById(R.id.pBar)
                pBar.visibility = View.INVISIBLE
            }
        })
    }

    /**
     * Load profiles api
     */
    fun loadProfiles(){
        // doLogin enqueues this right after loadPreferences, so the two requests run concurrently.
        // The switch to the load screen waits only for preferences, so profiles may still be
        // saving after it.
        val call : Call<ApiResponse<ProfileList>> = RetrofitInitializer().profileService().list();
        call.enqueue(object: Callback<ApiResponse<ProfileList>> {
            override fun onResponse(
                call: Call<ApiResponse<ProfileList>>,
                response: Response<ApiResponse<ProfileList>>
            ) {
                val apiResponse = response.body()
                // A null body or an unsuccessful response leaves the stored profiles untouched.
                if (apiResponse !== null) {
                    if(apiResponse.success && apiResponse.data != null) {
                        // Existing rows are deleted only after a new list has arrived. An empty
                        // list still leaves the table empty, because deleteAll runs before an
                        // insert of nothing.
                        val profileDao = ProfileDAOImpl()
                        for (item in apiResponse.data.data) {
                            // Each received profile is flagged with sync set to true before
                            // insert, so every stored row carries that flag.
                            item.sync = true
                        }
                        /**
                         * Clean user profiles
                         */
                        profileDao.deleteAll()
                        /**
                         * Insert user profiles
                         */
                        profileDao.insertList(apiResponse.data.data)
                    }
                }
            }
            // Failures are silent: no message is shown, and the progress bar is not touched
            // because this request never shows it.
            override fun onFailure(call: Call<ApiResponse<ProfileList>>, t: Throwable) {

            }
        })
    }

    companion object {
        private const val TAG = "LoginActivity"
    }
}
