package com.obtetec.recognizer.Helpers.koin

import com.obtetec.recognizer.Helpers.ADS.AdmobInterstitialAds
import com.obtetec.recognizer.Helpers.InternetManager
import com.obtetec.recognizer.Helpers.SharedPreferenceUtils
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.dsl.module

/** The app's shared helpers, handed out by Koin. */
class DIComponent : KoinComponent {
    val sharedPreferenceUtils by inject<SharedPreferenceUtils>()
    val internetManager by inject<InternetManager>()
    val admobInterstitialAds by inject<AdmobInterstitialAds>()
}

val appModule = module {
    single { SharedPreferenceUtils(androidContext()) }
    single { InternetManager(androidContext()) }
    single { AdmobInterstitialAds() }
    single { DIComponent() }
}
