package com.obtetec.recognizer.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.obtetec.recognizer.R

/** The views of activity_settings. */
class ActivitySettingsBinding private constructor(val root: ScrollView) {
    val mainSettings: ScrollView = root
    val adSettings: View = root.findViewById(R.id.ad_settings)
    val subscriptionCtaStatus: TextView = root.findViewById(R.id.subscription_cta_status)
    val subsArrow: View = root.findViewById(R.id.subs_arrow)
    val manageSubsBtn: View = root.findViewById(R.id.manage_subs_btn)
    val optBack: View = root.findViewById(R.id.opt_back)
    val shareTheApp: View = root.findViewById(R.id.share_the_app)
    val goPro: View = root.findViewById(R.id.go_pro)
    val rateUs: View = root.findViewById(R.id.rate_us)
    val switchDarkMode: SwitchCompat = root.findViewById(R.id.switch_dark_mode)
    val switchNotifPermission: SwitchCompat = root.findViewById(R.id.switch_notif_permission)
    val contactUs: View = root.findViewById(R.id.contact_us)
    val privacyPolicy: View = root.findViewById(R.id.privacy_policy)
    val termsAndCondition: View = root.findViewById(R.id.terms_and_condition)
    val appVersionName: TextView = root.findViewById(R.id.app_version_name)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false) as ScrollView)
    }
}
