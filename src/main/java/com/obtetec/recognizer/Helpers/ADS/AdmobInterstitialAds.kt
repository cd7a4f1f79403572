/*
 * Shows an AdMob interstitial before running a caller's continuation and keeps one preloaded ad in
 * the shared AdsConstants slot. showAndLoadInterstitialAd skips the ad for premium users, when
 * offline, or when the counter check declines. Otherwise it shows the cached ad, or starts a load
 * and continues at once if none is cached. RemoteConstants.totalCount, which drops after each skip
 * or dismissed ad, spaces out the shows.
 */
package com.obtetec.recognizer.Helpers.ADS

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.obtetec.recognizer.Helpers.ADS.constants.AdsConstants
import com.obtetec.recognizer.Helpers.RemoteConstants
import com.obtetec.recognizer.Helpers.koin.DIComponent
import com.obtetec.recognizer.R

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AdmobInterstitialAds : KoinComponent{
    private val mainDic by inject<DIComponent>()
    private val adTag = "AdsInformation"

    fun showAndLoadInterstitialAd(
        activity: Activity?,
        funOnTerminated: () -> Unit
    ) {
        // When activity is null nothing runs, not even funOnTerminated; after a successful show,
        // funOnTerminated waits for dismissal or a failure to show.
        activity?.apply {
            if (mainDic.sharedPreferenceUtils.premium || !mainDic.internetManager.isInternetConnected) {
                funOnTerminated()
                return
            }

            // The counter check also starts a preload, so a declined turn still leaves an ad ready
            // for the next call.
            if (!interstitialCounter(activity)) {
                RemoteConstants.totalCount--
                funOnTerminated()
                return
            }

            if (AdsConstants.mInterstitialAd != null) {
                AdsConstants.mInterstitialAd?.fullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            Log.d(adTag, "admob Interstitial onAdDismissedFullScreenContent")
                            RemoteConstants.totalCount--
                            loadAgainInterstitialAd(this@apply)
                            funOnTerminated()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            Log.e(adTag, "admob Interstitial onAdFailedToShowFullScreenContent")
                            AdsConstants.mInterstitialAd = null
                            funOnTerminated()
                        }

                        override fun onAdShowedFullScreenContent() {
                            Log.d(adTag, "admob Interstitial onAdShowedFullScreenContent")
                            // Clearing the slot once shown keeps a used ad from being shown twice,
                            // and dismissal then loads a fresh one.
                            AdsConstants.mInterstitialAd = null
                        }

                        override fun onAdImpression() {
                            Log.d(adTag, "admob Interstitial onAdImpression")
                        }
                    }

                AdsConstants.mInterstitialAd?.show(this@apply)
            } else {
                loadAgainInterstitialAd(this@apply)
                funOnTerminated()
            }
        }
    }

    @SuppressLint("VisibleForTests")
    fun loadAgainInterstitialAd(activity: Activity?,) {
        activity?.apply {
            // With the flag, only one load is in flight at a time, and both callbacks clear it so
            // a later call can retry after a failure.
            if (AdsConstants.mInterstitialAd == null && !AdsConstants.isInterstitialLoading) {
                AdsConstants.isInterstitialLoading = true
                InterstitialAd.load(
                    this,
                    getString(R.string.ad_intersticial),
                    AdRequest.Builder().build(),
                    object : InterstitialAdLoadCallback() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            Log.e(adTag, "admob Interstitial onAdFailedToLoad: $adError")
                            AdsConstants.isInterstitialLoading = false
                            AdsConstants.mInterstitialAd = null
                        }

                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            Log.d(adTag, "admob Interstitial onAdLoaded")
                            AdsConstants.isInterstitialLoading = false
                            AdsConstants.mInterstitialAd = interstitialAd
                        }

                    })
            }
        }

    }

    /**
     * Resets the count to 4 when it falls to the limit, then allows only counts of 4 or more. With
     * a limit of 2: at 4 the ad shows and dismissal drops the count to 3. At 3 the call is
     * declined and the caller drops it to 2. At 2 the count resets to 4 and the ad shows again.
     */
    private fun interstitialCounter(activity: Activity): Boolean {
        loadAgainInterstitialAd(activity)
        if (RemoteConstants.totalCount <= RemoteConstants.interstitialCounClickLimits) {
            RemoteConstants.totalCount = 4
        }
        return RemoteConstants.totalCount >= 4
    }
}
