/*
 * Runs the ad-consent flow. It asks the User Messaging Platform for fresh consent state, shows the
 * consent form when one is required, and then decides whether ads may run. The first-time path
 * (obtainConsentAndShow) and the privacy-options path (updateConsent) both end in
 * handleConsentResult. That step skips everything for premium users, starts the Mobile Ads SDK
 * once if ads may be requested, and hands off to logConsentChoices. logConsentChoices reads the
 * IAB TCF strings from the default shared preferences and either calls the callback or shows a
 * blocking dialog whose consent button reopens the privacy form, so the check runs again.
 * Instances are shared through getInstance, and cleanup dismisses any dialog still open.
 */
package com.obtetec.recognizer.Helpers.ADS

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.obtetec.recognizer.Helpers.ADS.callbacks.gdprCallBack
import com.obtetec.recognizer.Helpers.koin.DIComponent
import com.obtetec.recognizer.R

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ConsentHelper(context: Context) : KoinComponent {

    /**
     * Bound once to the context given at construction, and used by the canRequestAds and
     * privacy-options checks below; some methods fetch their own copy from the context they
     * receive instead.
     */
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)
    /**
     * Holds the last dialog shown by consentDeniedDialog so that cleanup can dismiss it later.
     */
    var consentDialog: Dialog? = null
    private val mainDic: DIComponent by inject()

    /**
     * Set while the consent form is loading or showing so that a repeated obtainConsentAndShow
     * does not open a second form; it is cleared in the form's completion callback.
     */
    private var showingForm = false  // guard flag

    /**
     * Declared as a member extension, so it can only be called inside this class's scope; if no
     * app can handle the link, a toast is shown instead of a crash.
     */
    fun Context.openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No browser found", Toast.LENGTH_SHORT).show()
        }
    }

    fun getCanRequestAds(): Boolean = consentInformation.canRequestAds()
    fun isPrivacyOptionsRequired(): Boolean =
        consentInformation.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    companion object {
        @Volatile
        private var instance: ConsentHelper? = null

        fun getInstance(context: Context): ConsentHelper {
            return instance ?: synchronized(this) {
                instance ?: ConsentHelper(context).also { instance = it }
            }
        }
    }

    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    /**
     * getAndSet makes the SDK start at most once per instance, even when both consent paths reach
     * this method.
     */
    private fun initializeMobileAdsSdk(context: Context) {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(context) { status -> }
        }
    }

    /**
     * Unlike isPrivacyOptionsRequired, this reads consent information from the context argument
     * rather than from the stored field.
     */
    fun isUpdateConsentButtonRequired(context: Context): Boolean {
        val consentInformation = UserMessagingPlatform.getConsentInformation(context)
        return consentInformation.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    /**
     * Any error the form reports is not inspected; the result is always passed to
     * handleConsentResult.
     */
    fun updateConsent(context: Activity, consentCallBack: gdprCallBack) {
        UserMessagingPlatform.showPrivacyOptionsForm(context) { e ->
            val consentInformation = UserMessagingPlatform.getConsentInformation(context)
            handleConsentResult(context, consentInformation, consentCallBack)
        }
    }

    fun obtainConsentAndShow(context: Activity, consentCallBack: gdprCallBack) {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        val consentInformation = UserMessagingPlatform.getConsentInformation(context)

        // The update is asynchronous; the success lambda runs later, after the canRequestAds check
        // at the bottom of this method has already run.
        consentInformation.requestConsentInfoUpdate(context, params, {
            if (showingForm) return@requestConsentInfoUpdate
            showingForm = true

            UserMessagingPlatform.loadAndShowConsentFormIfRequired(context) { e ->
                showingForm = false

                handleConsentResult(context, consentInformation, consentCallBack)
            }

        }, { e ->
            consentCallBack.onActionTaken()
            // On failure the callback is still called, so the caller goes on without a form.
            Log.w("AD_HANDLER", e.errorCode.toString() + ": " + e.message)
        })

        // Uses consent already stored from an earlier session, so ads can start before the update
        // above returns.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk(context.applicationContext)
        }
    }

    private fun handleConsentResult(
        activity: Activity,
        consentInformation: ConsentInformation,
        consentCallBack: gdprCallBack
    ) {
        // If user has premium subscription, call callback immediately
        if (mainDic.sharedPreferenceUtils.getPremium()) {
            consentCallBack.onActionTaken()
            return
        }

        // Both branches go through logConsentChoices; the only difference is whether the SDK is
        // started.
        if (consentInformation.canRequestAds()) {
            // Initialize mobile ads SDK
            initializeMobileAdsSdk(activity.applicationContext)
            logConsentChoices(activity, consentCallBack)
        } else {
            logConsentChoices(activity, consentCallBack)
        }
    }

    private fun logConsentChoices(context: Activity, consentCallBack: gdprCallBack) {
        // Log only consent decisions for debugging
        val canShowAds = canShowAds(context)
        val isGdpr = isGDPR(context)

        println("TEST:    user consent choices")
        println("TEST:      is EEA = $isGdpr")
        println("TEST:      can show ads = $canShowAds")
        println("TEST:      can show personalized ads = ${canShowPersonalizedAds(context)}")

        // Outside GDPR, or with enough consent, the flow continues; a GDPR user without enough
        // consent gets the blocking dialog instead.
        if (!isGdpr) {
            consentCallBack.onActionTaken()
        } else {
            if (!canShowAds) {
                consentDeniedDialog(context, consentCallBack)
            } else {
                consentCallBack.onActionTaken()
            }
        }
    }

    fun consentDeniedDialog(context: Activity, consentCallBack: gdprCallBack) {
        val dialog = Dialog(context, R.style.CustomDialogThemeDimmedBackground)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.gdpr_consent_choices)

        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // The dialog cannot be cancelled with back or an outside tap, so the user has to press one
        // of its buttons.
        dialog.setCancelable(false)

        val dialogConsentBtn: Button = dialog.findViewById(R.id.DialogConsentBtn)
        val subsBtn: Button = dialog.findViewById(R.id.subsBtn)
        val moreInfoBtn: Button = dialog.findViewById(R.id.moreInfoBtn)
        val privacyPolicyText: TextView = dialog.findViewById(R.id.privacyPolicyText)
        val termsConditionsText: TextView = dialog.findViewById(R.id.termsConditionsText)
        val moreInfoBox : LinearLayout = dialog.findViewById(R.id.moreInfoBox)

        privacyPolicyText.setOnClickListener {
            context.openUrl("https://app-site.example/privacy")
        }
        termsConditionsText.setOnClickListener {
            context.openUrl("https://app-site.example/terms-and-conditions")
        }

        // Dismisses the dialog, then reopens the privacy options form; its result goes through
        // handleConsentResult again, so the dialog appears again until consent is enough.
        dialogConsentBtn.setOnClickListener {
            dialog.dismiss()
            CoroutineScope(Dispatchers.Main).launch {
                updateConsent(context, consentCallBack)
            }
        }
        // This leaves the dialog open; the callback or cleanup is expected to close it.
        subsBtn.setOnClickListener {
            consentCallBack.onSubsBtnClicked()
        }

        moreInfoBtn.setOnClickListener {
            moreInfoBox.startAnimation(AnimationUtils.loadAnimation(context, R.anim.consent_info_anim))
            moreInfoBox.visibility = View.VISIBLE
        }

        consentDialog = dialog
        dialog.show()
    }

    /**
     * The context argument is not used; the answer comes only from the stored privacy-options
     * status.
     */
    fun isGDPR(context: Activity): Boolean {
        return isPrivacyOptionsRequired()
    }

    /**
     * When privacy options are not required, this always returns true. Otherwise purpose 1 needs
     * consent, purposes 2, 7, 9 and 10 each need consent or legitimate interest, and googleId must
     * hold the matching vendor flag.
     */
    fun canShowAds(context: Activity): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val purposeConsent = prefs.getString("IABTCF_PurposeConsents", "") ?: ""
        val vendorConsent = prefs.getString("IABTCF_VendorConsents", "") ?: ""
        val vendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "") ?: ""
        val purposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""

        val googleId = 755
        val hasGoogleVendorConsent = hasAttribute(vendorConsent, googleId)
        val hasGoogleVendorLI = hasAttribute(vendorLI, googleId)

        return (!isPrivacyOptionsRequired() ||
                (hasConsentFor(listOf(1), purposeConsent, hasGoogleVendorConsent) &&
                        hasConsentOrLegitimateInterestFor(
                            listOf(2, 7, 9, 10),
                            purposeConsent,
                            purposeLI,
                            hasGoogleVendorConsent,
                            hasGoogleVendorLI
                        ))
                )
    }

    fun canShowPersonalizedAds(context: Activity): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val purposeConsent = prefs.getString("IABTCF_PurposeConsents", "") ?: ""
        val vendorConsent = prefs.getString("IABTCF_VendorConsents", "") ?: ""
        val vendorLI = prefs.getString("IABTCF_VendorLegitimateInterests", "") ?: ""
        val purposeLI = prefs.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""

        val googleId = 755
        val hasGoogleVendorConsent = hasAttribute(vendorConsent, googleId)
        val hasGoogleVendorLI = hasAttribute(vendorLI, googleId)

        // Stricter than canShowAds: purposes 3 and 4 also need consent, and the privacy-options
        // shortcut does not apply.
        return hasConsentFor(listOf(1, 3, 4), purposeConsent, hasGoogleVendorConsent) &&
                hasConsentOrLegitimateInterestFor(
                    listOf(2, 7, 9, 10),
                    purposeConsent,
                    purposeLI,
                    hasGoogleVendorConsent,
                    hasGoogleVendorLI
                )
    }

    /**
     * Indexes are 1-based positions in a string of flag characters. For "1101", index 2 reads '1'
     * and gives true; index 5 is past the length and gives false. A key missing from preferences
     * reads as an empty string, so every check on it is false. The index must be at least 1.
     */
    private fun hasAttribute(input: String, index: Int): Boolean {
        return input.length >= index && input[index - 1] == '1'
    }

    private fun hasConsentFor(
        indices: List<Int>,
        purposeConsent: String,
        hasGoogleVendorConsent: Boolean
    ): Boolean {
        // Every listed purpose needs its consent flag, and the vendor consent flag must also be
        // set.
        return indices.all { hasAttribute(purposeConsent, it) } && hasGoogleVendorConsent
    }

    private fun hasConsentOrLegitimateInterestFor(
        indices: List<Int>,
        purposeConsent: String,
        purposeLI: String,
        hasGoogleVendorConsent: Boolean,
        hasGoogleVendorLI: Boolean
    ): Boolean {
        // For each purpose, legitimate interest counts only with the vendor's legitimate-interest
        // flag, and consent counts only with the vendor consent flag; mixing one kind of purpose
        // flag with the other kind of vendor flag does not count.
        return indices.all {
            (hasAttribute(purposeLI, it) && hasGoogleVendorLI) ||
                    (hasAttribute(purposeConsent, it) && hasGoogleVendorConsent)
        }
    }

    /**
     * Any exception from dismiss is logged and not rethrown.
     */
    fun cleanup() {
        try {
            consentDialog?.dismiss()
            consentDialog = null
        } catch (e: Exception) {
            Log.e("ConsentHelper", "Error cleaning up consent dialog", e)
        }
    }

}
