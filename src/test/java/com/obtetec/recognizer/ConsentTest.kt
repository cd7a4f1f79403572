/*
 * Checks how the app handles ad consent at start and in the denied-consent dialog. It also checks
 * how ConsentHelper decides, from stored IAB TCF strings, whether ads and personalized ads may
 * show. Setting the ump.geography system property to EEA puts the run in the EEA, and
 * SharedPreferenceUtils.premium marks a subscriber. Both are set before startMain, because the
 * consent flow runs when Main starts.
 */
package com.obtetec.recognizer

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.preference.PreferenceManager
import com.obtetec.recognizer.Helpers.ADS.ConsentHelper
import com.obtetec.recognizer.Helpers.ADS.constants.AdsConstants
import com.obtetec.recognizer.Helpers.SharedPreferenceUtils
import com.obtetec.recognizer.activities.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentTest : AppHarness() {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun withoutAConsentFormTheAppGoesOnAndLoadsAnAd() {
        // Outside the EEA no dialog appears, and startup goes on to load an interstitial into
        // AdsConstants.
        startServices()
        startMain()
        assertNull(ShadowDialog.getLatestDialog())
        assertNotNull(AdsConstants.mInterstitialAd)
    }

    @Test
    fun premiumUsersInTheEeaSeeNoDeniedDialog() {
        startServices()
        System.setProperty("ump.geography", "EEA")
        // Premium is stored before Main starts, so the consent check already sees it.
        SharedPreferenceUtils(app).premium = true
        startMain()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun inTheEeaWithoutConsentTheDeniedDialogOffersItsChoices() {
        startServices()
        System.setProperty("ump.geography", "EEA")
        val main = startMain()
        val denied = ShadowDialog.getLatestDialog()
        assertTrue(denied.isShowing)
        // moreInfoBtn expands moreInfoBox, and the terms text opens the terms page as a view
        // intent.
        denied.findViewById<View>(R.id.moreInfoBtn).performClick()
        assertEquals(View.VISIBLE, denied.findViewById<View>(R.id.moreInfoBox).visibility)
        denied.findViewById<View>(R.id.termsConditionsText).performClick()
        assertEquals("https://app-site.example/terms-and-conditions", shadowOf(main).nextStartedActivity.dataString)

        // subsBtn starts SubscriptionActivity for a result. Feeding back RESULT_OK with
        // subscriptionCheck true dismisses the dialog.
        denied.findViewById<View>(R.id.subsBtn).performClick()
        val forResult = shadowOf(main).nextStartedActivityForResult
        assertEquals(SubscriptionActivity::class.java.name, forResult.intent.component!!.className)
        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, Intent().putExtra("subscriptionCheck", true))
        assertFalse(denied.isShowing)

        // A second Main shows the denied dialog again. DialogConsentBtn replaces it with another
        // dialog, and waitFor polls until the latest dialog is no longer the same object.
        startMain()
        val again = ShadowDialog.getLatestDialog()
        again.findViewById<View>(R.id.DialogConsentBtn).performClick()
        waitFor("the privacy form's answer") { ShadowDialog.getLatestDialog() !== again }
        assertFalse(again.isShowing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // cleanup on the singleton helper dismisses the dialog it left showing.
        ConsentHelper.getInstance(app).cleanup()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun adsNeedTheTcfPurposesAndGoogleAsVendor() {
        startServices()
        val consent = ConsentHelper.getInstance(app)
        val main = startMain()
        // Outside the EEA, with no TCF data stored, canShowAds holds.
        assertTrue(consent.canShowAds(main))
        System.setProperty("ump.geography", "EEA")
        startMain()

        // The vendor string has 755 characters, and its only 1 is the last one. tcf writes the
        // four IABTCF_ keys into default shared preferences with commit, so they are stored before
        // the next check reads them.
        val google = "0".repeat(754) + "1"
        fun tcf(purposes: String, purposesLi: String, vendors: String, vendorsLi: String) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("IABTCF_PurposeConsents", purposes).putString("IABTCF_PurposeLegitimateInterests", purposesLi)
                .putString("IABTCF_VendorConsents", vendors).putString("IABTCF_VendorLegitimateInterests", vendorsLi).commit()
        }
        // All ten purposes have consent and the vendor has its consent bit, so both ads and
        // personalized ads are allowed.
        tcf("1111111111", "", google, "")
        assertTrue(consent.canShowAds(main) && consent.canShowPersonalizedAds(main))
        // The same purposes, but the vendor bit is set only as a legitimate interest, so no ads at
        // all.
        tcf("1111111111", "", "", google)
        assertFalse(consent.canShowAds(main))
        // Purpose 1 has consent and purposes 2, 7, 9 and 10 rest on legitimate interest. With the
        // vendor set in both strings, basic ads are allowed but personalized ones are not.
        tcf("1000000000", "0100001011", google, google)
        assertTrue(consent.canShowAds(main))
        assertFalse(consent.canShowPersonalizedAds(main))
        // The same purposes without the vendor's legitimate-interest bit give no ads.
        tcf("1000000000", "0100001011", google, "")
        assertFalse(consent.canShowAds(main))
    }
}
