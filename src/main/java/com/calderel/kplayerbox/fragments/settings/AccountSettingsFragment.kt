/*
 * Shows the signed-in account in a preference screen: it binds the fragment to the app's shared
 * preference file, inflates the account layout, and wires the logout entry to open the login
 * screen and close the current task. When the cache holds account info, it reveals the user,
 * contract and plan categories and fills their titles from that object; otherwise the layout stays
 * as inflated. Everything runs once in onCreatePreferences, so the values reflect the cache at
 * creation time.
 */
package com.calderel.kplayerbox.fragments.settings

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.activities.pub.login.LoginActivity
import com.calderel.kplayerbox.core.cache.CacheManager

class AccountSettingsFragment: PreferenceFragmentCompat() {
    val TAG = "AccountSettingsFragment"

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Setting the file name before inflating makes the preferences declared in the XML read
        // and write this shared file.
        preferenceManager.sharedPreferencesName = "com.calderel.kplayerbox.prefs"
        addPreferencesFromResource(R.xml.preferences_account)

        // Setup logout button
        val prefLogout = findPreference("ACCOUNT_OPTIONS_BTN_LOGOUT") as Preference
        // Returning true marks the click as handled.
        prefLogout.setOnPreferenceClickListener {
            showLoginActivity()
            true
        }

        // Update account fragment
        if ( CacheManager.getAccountInfo() != null ) {
            // The null check above used the same call; the result is read again here.
            val account = CacheManager.getAccountInfo()!!

            // [ Settings - Account - Info ]
            val prefUserCategory = findPreference("CATEGORY_ACCOUNT_USER") as PreferenceCategory
            // Categories are made visible only in this branch, so with no cached account they keep
            // the visibility the XML gives them.
            prefUserCategory.isVisible = true
            // Joins the user id and parent id; for example, id 12 and parent 3 give "Usuário
            // #12@3".
            prefUserCategory.title = "Usuário #${account.user.id}@${account.user.idParent}"

            val prefUserStatus = findPreference("ACCOUNT_USER_STATUS") as Preference
            if ( account.user.active ) {
                prefUserStatus.title = "Ativa"
            } else {
                prefUserStatus.title = "Bloqueada"
            }

            val prefUserNameEmail = findPreference("ACCOUNT_USER_NAME_EMAIL") as Preference
            prefUserNameEmail.title = account.user.name
            prefUserNameEmail.summary = account.user.email


            // [ Settings - Account - Contract ]
            val prefContractCategory = findPreference("CATEGORY_ACCOUNT_CONTRACT") as PreferenceCategory
            prefContractCategory.isVisible = true
            prefContractCategory.title = "Assinatura #${account.contract.id}"

            val prefContractStatus = findPreference("ACCOUNT_CONTRACT_STATUS") as Preference
            if ( account.contract.active ) {
                prefContractStatus.title = "Ativa"
            } else {
                prefContractStatus.title = "Inativa"
            }

            val prefContractExpiration = findPreference("ACCOUNT_CONTRACT_EXPIRY_DATE") as Preference
            prefContractExpiration.title = account.contract.expiryDate

            val prefContractMaxConn = findPreference("ACCOUNT_CONTRACT_MAX_CONN") as Preference
            prefContractMaxConn.title = "${account.contract.maxConnections} Tela(s)"

            val prefContractType = findPreference("ACCOUNT_CONTRACT_TYPE") as Preference
            if ( account.contract.trial ) {
                prefContractType.title = "TESTE"
            } else {
                prefContractType.title = "VIP"
            }

            // [ Settings - Account - Plan ]
            val prefCategoryPlan = findPreference("CATEGORY_ACCOUNT_PLAN") as PreferenceCategory
            prefCategoryPlan.isVisible = true
            prefCategoryPlan.title = "Plano #${account.plan.id}"

            val prefPlanName = findPreference("ACCOUNT_PLAN_NAME") as Preference
            prefPlanName.title = account.plan.name

            val prefPlanMonthlyValue = findPreference("ACCOUNT_PLAN_MONTH_VALUE") as Preference
            // The inner pricePerMonth cancels the outer one, so the result equals pricePerScreen
            // times maxConnections. With 30 per month, 15 per screen and 2 connections, the result
            // is 30 + (15*2 - 30) = 30.
            val totalMonthlyValue = account.plan.pricePerMonth + ( account.plan.pricePerScreen * account.contract.maxConnections - account.plan.pricePerMonth )
            prefPlanMonthlyValue.title = "R$ $totalMonthlyValue"
        }
    }


    /**
     * Starts the login screen, then finishAffinity closes this activity and those below it in the
     * task, so Back cannot return here. activity!! throws if the fragment is detached.
     */
    private fun showLoginActivity() {
        // Start activity
        val intent = Intent(this.activity, LoginActivity::class.java)
        startActivity(intent)

        // Close current activity
        activity!!.finishAffinity()
    }
}
