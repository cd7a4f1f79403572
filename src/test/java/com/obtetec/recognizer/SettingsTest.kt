/*
 * Tests the Settings screen opened from Main's settings button. It covers dark mode being stored
 * and reapplied when the application restarts, the notification permission flow, the intents and
 * dialogs its rows start, the premium subscription state, and the privacy options row. prefs
 * builds a new SharedPreferenceUtils on each read, so checks see the current stored values.
 * started pops the next activity intent Settings fired, so each check must read it right after the
 * click that caused it.
 */
package com.obtetec.recognizer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.obtetec.recognizer.Helpers.SharedPreferenceUtils
import com.obtetec.recognizer.activities.Settings
import com.obtetec.recognizer.activities.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppHarness() {
    /**
     * Cast to MainApplication so the test can run onTerminate and onCreate itself to simulate a
     * restart.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val prefs get() = SharedPreferenceUtils(app)

    /**
     * Goes through Main, so Settings starts from the intent that Main really sends.
     */
    private fun openSettings(): Settings {
        val main = startMain()
        main.findViewById<View>(R.id.settingsBtn).performClick()
        return Robolectric.buildActivity(Settings::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun Settings.click(id: Int) = findViewById<View>(id).performClick()
    private fun Settings.started() = shadowOf(this).nextStartedActivity
    /**
     * Clicks a view in the most recent dialog, which must be the one the previous click opened.
     */
    private fun dialogClick(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    @Test
    fun darkModeIsStoredAppliedAndRestoredAtStart() {
        startServices()
        // Toggling the switch stores isNightModeEnabled and applies MODE_NIGHT_YES at once.
        openSettings().click(R.id.switch_dark_mode)
        assertTrue(prefs.getBoolean("isNightModeEnabled", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // Night mode is forced off before the application lifecycle runs again, so the assertion
        // proves that onCreate reads the stored flag and applies night mode itself.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        app.onTerminate()
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // A Settings built without going through Main still shows the switch checked, read from
        // the stored value.
        val restarted = Robolectric.buildActivity(Settings::class.java).setup().get()
        assertTrue(restarted.findViewById<SwitchCompat>(R.id.switch_dark_mode).isChecked)
    }

    @Test
    fun theNotificationSwitchAsksAndLeadsADenialToAppSettings() {
        startServices()
        val settings = openSettings()
        // The first tap requests POST_NOTIFICATIONS. The denial is fed back by hand through
        // onRequestPermissionsResult with the same request code.
        settings.click(R.id.switch_notif_permission)
        val request = shadowOf(settings).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial shows a toast and opens a dialog whose yes button sends the user to this app's
        // details page in system settings.
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast())
        assertEquals("Notification Permission", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.id_title_tv).text)
        dialogClick(R.id.yes_btn)
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.started().action)

        // Once the permission is granted, the tap only shows a toast, and the switch shows as
        // checked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        settings.click(R.id.switch_notif_permission)
        assertEquals("Permission Already Granted", ShadowToast.getTextOfLatestToast())
        assertTrue(settings.findViewById<SwitchCompat>(R.id.switch_notif_permission).isChecked)
    }

    @Test
    fun shareRateContactLinksAndGoProStartTheirScreens() {
        startServices()
        val settings = openSettings()
        settings.click(R.id.share_the_app)
        // Share opens a dialog. pop_share starts an intent that wraps an ACTION_SEND intent in
        // EXTRA_INTENT.
        dialogClick(R.id.pop_share)
        assertEquals(Intent.ACTION_SEND, settings.started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)

        // Setting the rating bar acts at once, without a confirm button. Five stars opens the
        // store page for this package, while three stars starts nothing and thanks the user by
        // toast.
        settings.click(R.id.rate_us)
        ShadowDialog.getLatestDialog().findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        assertEquals("market://details?id=com.obtetec.recognizer", settings.started().dataString)
        settings.click(R.id.rate_us)
        ShadowDialog.getLatestDialog().findViewById<RatingBar>(R.id.ratingBar).rating = 3f
        assertNull(settings.started())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank You for rating the app"))

        // Contact wraps a mailto: intent in EXTRA_INTENT the same way share does.
        settings.click(R.id.contact_us)
        assertEquals("mailto:", settings.started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)
        // Privacy policy and terms each open their page as a view intent.
        settings.click(R.id.privacy_policy)
        assertEquals("https://musicapp.example/privacy", settings.started().dataString)
        settings.click(R.id.terms_and_condition)
        assertEquals("https://musicapp.example/terms-and-conditions/", settings.started().dataString)
        // go_pro starts SubscriptionActivity directly, not for a result.
        settings.click(R.id.go_pro)
        assertEquals(SubscriptionActivity::class.java.name, settings.started().component!!.className)
        assertEquals("App Version : 2.8.0.7", settings.findViewById<TextView>(R.id.app_version_name).text)
    }

    @Test
    fun premiumUsersSeeTheirActiveSubscription() {
        startServices()
        // Premium is stored before the screen opens. The subscription row then shows active in
        // amber with its arrow hidden, and manage_subs_btn opens the store's subscriptions page.
        prefs.premium = true
        val settings = openSettings()
        val status = settings.findViewById<TextView>(R.id.subscription_cta_status)
        assertEquals("subscription active", status.text)
        assertEquals(app.getColor(R.color.amber), status.currentTextColor)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.subs_arrow).visibility)
        settings.click(R.id.manage_subs_btn)
        assertEquals("https://play.google.com/store/account/subscriptions", settings.started().dataString)
    }

    @Test
    fun privacyOptionsShowOnlyWhereRequiredAndTheirSubscribeClosesConsentOnPurchase() {
        startServices()
        // Outside the EEA the privacy options row is hidden.
        assertEquals(View.GONE, openSettings().findViewById<View>(R.id.ad_settings).visibility)

        // In the EEA, ad_settings opens the denied-consent dialog. Its subscribe button starts
        // SubscriptionActivity for a result, and an OK result with subscriptionCheck closes the
        // dialog.
        System.setProperty("ump.geography", "EEA")
        val settings = openSettings()
        settings.click(R.id.ad_settings)
        val denied = ShadowDialog.getLatestDialog()
        assertTrue(denied.isShowing)
        dialogClick(R.id.subsBtn)
        val forResult = shadowOf(settings).nextStartedActivityForResult
        assertEquals(SubscriptionActivity::class.java.name, forResult.intent.component!!.className)
        shadowOf(settings).receiveResult(forResult.intent, Activity.RESULT_OK, Intent().putExtra("subscriptionCheck", true))
        assertFalse(denied.isShowing)
    }
}
