/*
 * Tests AdmobInterstitialAds.showAndLoadInterstitialAd, taken from Koin, against a FindedHistory
 * activity. In every case here the action callback runs, while RemoteConstants.totalCount counts
 * down and decides when the ad held in AdsConstants.mInterstitialAd is shown. AdsConstants keeps
 * the loaded ad and the isInterstitialLoading flag across calls, and idle runs queued main-looper
 * work so that loads can finish.
 */
package com.obtetec.recognizer

import android.net.ConnectivityManager
import android.os.Looper
import com.obtetec.recognizer.Helpers.ADS.AdmobInterstitialAds
import com.obtetec.recognizer.Helpers.ADS.constants.AdsConstants
import com.obtetec.recognizer.Helpers.RemoteConstants
import com.obtetec.recognizer.Helpers.SharedPreferenceUtils
import com.obtetec.recognizer.activities.FindedHistory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterstitialTest : AppHarness() {
    private val app = RuntimeEnvironment.getApplication()
    private val ads = KoinJavaComponent.get<AdmobInterstitialAds>(AdmobInterstitialAds::class.java)
    private val activity = Robolectric.buildActivity(FindedHistory::class.java).setup().get()
    /**
     * Counts how many times the action passed to the ad helper ran.
     */
    private var goneOn = 0

    private fun action() = ads.showAndLoadInterstitialAd(activity) { goneOn++ }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theCountdownShowsAnAdEverySecondActionAndReloadsAfterIt() {
        // An ad is loaded first. In the trace that follows, showing an ad sets totalCount to 3,
        // the next action lowers it to 2 and keeps the reloaded ad, and the action after that
        // shows the ad and sets the count to 3 again.
        ads.loadAgainInterstitialAd(activity)
        idle()
        action()
        assertNull("shown", AdsConstants.mInterstitialAd)
        assertEquals(1 to 3, goneOn to RemoteConstants.totalCount)
        // idle lets the reload started after the first show finish, which is why an ad is there to
        // keep.
        idle()
        action()
        assertNotNull("kept for later", AdsConstants.mInterstitialAd)
        assertEquals(2 to 2, goneOn to RemoteConstants.totalCount)
        action()
        assertNull("shown", AdsConstants.mInterstitialAd)
        assertEquals(3 to 3, goneOn to RemoteConstants.totalCount)
    }

    @Test
    fun withoutAReadyAdTheActionGoesOnWhileOneLoadIsInFlight() {
        // With no ad loaded, the action still goes on and a load starts. A second action during
        // that load also goes on, and idle then completes the load.
        action()
        assertTrue(goneOn == 1 && AdsConstants.isInterstitialLoading)
        action()
        assertEquals(2, goneOn)
        idle()
        assertFalse(AdsConstants.isInterstitialLoading)
        assertNotNull(AdsConstants.mInterstitialAd)
    }

    @Test
    fun premiumUsersAndOfflineDevicesSkipTheAdAndTheCountdown() {
        // Premium, and then no active network: both actions run, totalCount ends at 4, and no load
        // is in flight.
        SharedPreferenceUtils(app).premium = true
        action()
        SharedPreferenceUtils(app).premium = false
        shadowOf(app.getSystemService(ConnectivityManager::class.java)!!).setActiveNetworkInfo(null)
        action()
        assertEquals(2 to 4, goneOn to RemoteConstants.totalCount)
        assertFalse(AdsConstants.isInterstitialLoading)
    }
}
