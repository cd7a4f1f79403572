// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here
// serves: only the members the app calls. It keeps the consent state in the app's preferences.
// Outside the EEA (the default) no form is needed; the system property ump.geography=EEA makes
// the privacy options required. It shows no form: a form that is due counts as answered, and the
// TCF strings stay as they are in the default shared preferences.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor(tagForUnderAgeOfConsent: Boolean) {
    class Builder {
        private var underAge = false
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = apply { this.underAge = underAge }
        fun build() = ConsentRequestParameters(underAge)
    }
}

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}

class ConsentInformation internal constructor(context: Context) {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    private val prefs = context.applicationContext.getSharedPreferences("ump_consent", Context.MODE_PRIVATE)

    // UNKNOWN, REQUIRED, NOT_REQUIRED or OBTAINED, as the real SDK names them.
    internal var consentStatus: String
        get() = prefs.getString("consentStatus", "UNKNOWN")!!
        set(value) = prefs.edit().putString("consentStatus", value).apply()

    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = PrivacyOptionsRequirementStatus.valueOf(prefs.getString("privacyOptions", "UNKNOWN")!!)

    fun canRequestAds() = consentStatus == "OBTAINED" || consentStatus == "NOT_REQUIRED"

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        val eea = System.getProperty("ump.geography") == "EEA"
        Handler(Looper.getMainLooper()).post {
            prefs.edit().putString(
                "privacyOptions",
                (if (eea) PrivacyOptionsRequirementStatus.REQUIRED else PrivacyOptionsRequirementStatus.NOT_REQUIRED).name
            ).apply()
            consentStatus = if (!eea) "NOT_REQUIRED" else if (consentStatus == "OBTAINED") "OBTAINED" else "REQUIRED"
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }
}

object UserMessagingPlatform {
    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context)

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        val info = getConsentInformation(activity)
        if (info.consentStatus == "REQUIRED") info.consentStatus = "OBTAINED"
        listener.onConsentFormDismissed(null)
    }

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        val info = getConsentInformation(activity)
        if (info.privacyOptionsRequirementStatus != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(FormError(3, "Privacy options form is not required."))
            return
        }
        info.consentStatus = "OBTAINED"
        listener.onConsentFormDismissed(null)
    }
}
