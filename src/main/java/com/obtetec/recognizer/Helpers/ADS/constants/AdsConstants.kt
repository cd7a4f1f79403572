package com.obtetec.recognizer.Helpers.ADS.constants

import com.google.android.gms.ads.interstitial.InterstitialAd

/** The one interstitial shared by the whole app, and whether a load for it is in flight. */
object AdsConstants {
    var mInterstitialAd: InterstitialAd? = null
    var isInterstitialLoading = false
}
