/*
 * Sends an e-mail address to the password recovery endpoint and reports the result in a toast. The
 * address is read from the same input field when the recover button is clicked or when the
 * keyboard's done action fires. Both paths call recoverPassword, which shows the progress bar,
 * enqueues an asynchronous Retrofit call and hides the bar again in the callback. A back label
 * returns to the login screen.
 */
package com.calderel.kplayerbox.activities.pub.recover_password

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.pub.login.LoginActivity
import com.calderel.kplayerbox.activities.pub.recover_password.model.UserRecoveryPassword
import com.calderel.kplayerbox.core.api.RetrofitInitializer
import com.calderel.kplayerbox.core.api.model.ApiResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class RecoverPasswordActivity: AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recover_password)
        setUpInputField()

        val txtViewVersion = findViewById<MaterialTextView>(R.id.recover_password_lbl_version)
        // The version text is fixed in code and matches the " 2.1" suffix of the user agent set in
        // the splash screen's P2P setup.
        txtViewVersion.text = "Versão 2.1"

        val btnRecover = findViewById<MaterialButton>(R.id.recover_password_btn_recover)
        btnRecover.setOnClickListener{
            val txtEmail = findViewById<TextInputEditText>(R.id.recover_password_edt_email)
            recoverPassword(txtEmail.text.toString())
        }

        val lblBack = findViewById<MaterialTextView>(R.id.recover_password_lbl_back)
        lblBack.setOnClickListener{
            val intent = Intent(this@RecoverPasswordActivity, LoginActivity::class.java)
            startActivity(intent)
            // Finishing here means pressing back on the login screen does not return to this
            // screen.
            finish()
        }

    }

    /**
     * Pressing done on the soft keyboard sends the same request as the button. Returning false
     * leaves the event unconsumed, so the editor still performs its default handling.
     */
    private fun setUpInputField(){
        val edtEmail = findViewById<TextInputEditText>(R.id.recover_password_edt_email)
        edtEmail.setOnEditorActionListener { v, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val txtEmail = findViewById<TextInputEditText>(R.id.recover_password_edt_email)
                recoverPassword(txtEmail.text.toString())
            }
            false
        }
    }

    /**
     * The progress bar is shown for the duration of the call and hidden once a parsed body, an
     * error status or a failure arrives.
     */
    fun recoverPassword(email: String) {

        val pBar = findViewById<ProgressBar>(R.id.pBar)
        pBar.visibility = View.VISIBLE

        val recovery = UserRecoveryPassword(email)
        // On Android, Retrofit delivers enqueue callbacks on the main thread, which is why the
        // callbacks can touch views directly.
        RetrofitInitializer().loginService().recoveryPassword(recovery).enqueue(object : Callback<ApiResponse<Any>> {
            override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {

                response?.let { responseApi ->
                    responseApi.body()?.let {

                        val pBar = findViewById<ProgressBar>(R.id.pBar)
                        pBar.visibility = View.INVISIBLE

                        // Success takes precedence. When success is false and there is no error
                        // object, the bar is hidden but no message appears.
                        if(it.success){
                            Toast.makeText(this@RecoverPasswordActivity, it.message, Toast.LENGTH_LONG).show()
                        }else if(it.error != null){
                            Toast.makeText(this@RecoverPasswordActivity, it.error?.message, Toast.LENGTH_LONG).show()
                        }


                    } ?: onFailure(call, HttpException(responseApi))
                }
            }

            override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                // Reached for network or conversion failures, and from onResponse for an HTTP error
                // status, which has no parsed body.
                Toast.makeText(this@RecoverPasswordActivity, "Erro, entre em contato com o suporte", Toast.LENGTH_LONG).show()

                val pBar = findViewById<ProgressBar>(R.id.pBar)
                pBar.visibility = View.INVISIBLE
            }

        })
    }

}
