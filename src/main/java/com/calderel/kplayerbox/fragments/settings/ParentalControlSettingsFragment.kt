/*
 * Manages a four-digit parental control password and the on/off checkbox that depends on it,
 * storing the password through the app-wide prefs helper under PARENTAL_CONTROL_PASSWORD. Editing
 * the password first asks for the current one when it exists. Turning control on without a
 * password stores a default once the user acknowledges it. Turning it off while a password is set
 * blocks the change until the password is confirmed, then writes false itself. Both password
 * dialogs watch the text field and act as soon as it holds four characters, with no OK button.
 */
package com.calderel.kplayerbox.fragments.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.prefs

class ParentalControlSettingsFragment: PreferenceFragmentCompat() {
    val TAG = "ParentalControlSettingsFragment"
    /**
     * Stored as the password the first time control is enabled without one.
     */
    val DEFAULT_PASSWORD = "0000"

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "com.calderel.kplayerbox.prefs"
        addPreferencesFromResource(R.xml.preferences_parental_control)


        // [ CONTROLE PARENTAL - Criar ou editar senha ]
        val prefPasswordEdit = findPreference("PARENTAL_CONTROL_PASSWORD_EDIT") as Preference
        prefPasswordEdit.setOnPreferenceClickListener {

            // A null read means no password has been stored yet, so the new-password dialog opens
            // directly.
            val containsPassword = prefs.getPrefString("PARENTAL_CONTROL_PASSWORD") != null

            if ( containsPassword) {
                // Only a matching entry leads on; a false result, from cancel or a wrong code,
                // keeps the current password.
                showPasswordConfirmDialog { isPasswordValid ->
                    if ( isPasswordValid ) {
                        showNewPasswordDialog()
                    }
                }
            } else {
                showNewPasswordDialog()
            }

            true
        }


        // [ CONTROLE PARENTAL - Ativar/Desativar ]
        val prefCheckStatus = findPreference("PARENTAL_CONTROL_STATUS") as CheckBoxPreference
        // Returning allowToggle decides whether the checkbox takes the new value.
        prefCheckStatus.setOnPreferenceChangeListener { _, isChecked ->

            val passwordExists = prefs.getPrefString("PARENTAL_CONTROL_PASSWORD") != null
            var allowToggle = true

            // The new value arrives as Any, so it is compared through its text form.
            if ( isChecked.toString() == "true" ) {
                if ( !passwordExists ) {
                    // The enable still goes through at once; the default password is stored only
                    // when the dialog's button is pressed.
                    showPasswordCreatedDialog()
                }
            } else {
                if ( passwordExists ) {
                    // Returning false rejects the uncheck for now; the box is cleared only inside
                    // the callback after a correct password.
                    allowToggle = false
                    showPasswordConfirmDialog { isPasswordValid ->
                        if ( isPasswordValid ) {
                            // The listener refused the change, so the false value is written to
                            // the fragment's shared preferences and the checkbox is updated from
                            // code.
                            val editor = preferenceManager.sharedPreferences.edit()
                            editor.putBoolean( "PARENTAL_CONTROL_STATUS", false ).apply()
                            editor.commit()
                            prefCheckStatus.isChecked = false
                        }
                    }
                }
            }

            allowToggle
        }
    }

    /**
     * The dialog is not cancelable, so the positive button is the only way out and always stores
     * DEFAULT_PASSWORD.
     */
    private fun showPasswordCreatedDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Controle parental ATIVADO")
            .setMessage( "A senha padrão para desbloquear o conteudo ADULTO é: $DEFAULT_PASSWORD" )
            .setCancelable( false )
            .setPositiveButton("Entendido") { _, _ ->
                prefs.setPref( "PARENTAL_CONTROL_PASSWORD", DEFAULT_PASSWORD )
            }
            .show()
    }

    /**
     * Reports through callback whether the typed code matches the stored one, and the callback may
     * run more than once. Cancel gives false, each wrong four-character entry gives false with a
     * toast and leaves the dialog open, and a match dismisses it and gives true. Dismissing by
     * Back or an outside tap calls nothing.
     */
    fun showPasswordConfirmDialog(callback: ( result: Boolean ) -> Unit) {
        val dialogView = layoutInflater.inflate(R.layout.layout_dialog_password, null)
        val passwordText = dialogView.findViewById<EditText>(R.id.edit_dialog_password)

        val dialogBuilder = MaterialAlertDialogBuilder(requireContext())
        dialogBuilder.setTitle("Senha de acesso")
            .setMessage("Digite a senha de acesso (4 dígitos):")
            .setView(dialogView)
            .setCancelable( true )
            .setNegativeButton("Cancelar") { dialog, _ ->
                dialog.cancel()
                callback( false )
            }

        val dialog = dialogBuilder.create()
        dialog.show()

        passwordText.addTextChangedListener( object : TextWatcher {
            override fun beforeTextChanged( s: CharSequence?, start: Int, count: Int, after: Int ) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The check fires whenever the length becomes exactly four. With a stored "1234",
                // typing "1235" shows the toast and reports false, and editing back to four
                // characters checks again.
                if ( s?.length == 4 ) {
                    val passwordEntered = passwordText.text.toString()
                    val passwordReal = prefs.getPrefString("PARENTAL_CONTROL_PASSWORD" )
                    if ( passwordEntered == passwordReal ) {
                        dialog.dismiss()
                        callback(true)
                    } else {
                        Toast.makeText( context, "Senha inválida!", Toast.LENGTH_LONG ).show()
                        callback( false )
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) { }
        } )
    }


    /**
     * Stores whatever four characters are typed as the new password, with no second entry to
     * confirm it, then dismisses; Cancel leaves the old password.
     */
    fun showNewPasswordDialog() {
        val dialogView = layoutInflater.inflate(R.layout.layout_dialog_password, null)
        val passwordText = dialogView.findViewById<EditText>(R.id.edit_dialog_password)

        val dialogBuilder = MaterialAlertDialogBuilder(requireContext())
        dialogBuilder.setTitle("Nova senha de acesso")
            .setMessage("Digite a senha para acesso (4 dígitos):")
            .setView(dialogView)
            .setCancelable( false )
            .setNegativeButton("Cancelar") { dialog, _ ->
                dialog.cancel()
            }

        val dialog = dialogBuilder.create()
        dialog.show()

        passwordText.addTextChangedListener( object : TextWatcher {
            override fun beforeTextChanged( s: CharSequence?, start: Int, count: Int, after: Int ) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Saving happens on the change that brings the length to four, for example when
                // the fourth digit of "5678" is typed.
                if ( s?.length == 4 ) {
                    val password = passwordText.text.toString()
                    prefs.setPref( "PARENTAL_CONTROL_PASSWORD", password )
                    Toast.makeText( context, "Senha atualizada!", Toast.LENGTH_SHORT ).show()
                    dialog.dismiss()
                }
            }

            override fun afterTextChanged(s: Editable?) { }

        } )
    }
}
