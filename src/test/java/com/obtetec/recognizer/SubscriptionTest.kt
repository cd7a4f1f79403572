/*
 * Drives the subscription screen through Robolectric against the Play Billing stub. Each test
 * opens the screen from Settings' Go Pro, as a user would, and then acts on its views. It then
 * checks the premium flag, the stub's play_billing preferences, toasts, dialogs and the activity
 * result. Purchases and restores are checked only after the main looper is idled, so any work the
 * screen posts in answer has run.
 */
package com.obtetec.recognizer

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.obtetec.recognizer.Helpers.RemoteConstants
import com.obtetec.recognizer.Helpers.SharedPreferenceUtils
import com.obtetec.recognizer.activities.SubscriptionActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class SubscriptionTest : AppHarness() {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPreferenceUtils(app)

    /** Opens the subscription screen from Settings' Go Pro, as a user does, and lets the products show. */
    private fun openSubscriptions(): SubscriptionActivity {
        val settings = Robolectric.buildActivity(com.obtetec.recognizer.activities.Settings::class.java).setup().get()
        settings.findViewById<View>(R.id.go_pro).performClick()
        // Built from the intent Settings actually started, so the screen receives the same extras
        // the Go Pro click put on it.
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return screen
    }

    private fun SubscriptionActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun theChosenSubscriptionIsBoughtAndActivatesPremium() {
        val screen = openSubscriptions()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals(View.VISIBLE, list.visibility)
        // The stub returns its catalogue in declaration order (year, month, week), and the list is
        // expected to keep that order; row 1 is the month plan at the stub's $4.99.
        assertEquals(listOf("1 Year", "1 Month", "1 Week"), (0..2).map { list.row(it).text(R.id.subsName) })
        assertEquals("$4.99", list.row(1).text(R.id.subsPrice))

        // Row 2 is the week plan, so both the flow the stub records and the key it later stores
        // are 1_week_subs.
        list.row(2).performClick()
        screen.click(R.id.continue_purchase)
        // Still false here, because the stub's launchBillingFlow only records the flow; premium
        // can follow only from completePendingPurchase calling the app's purchase listener.
        assertFalse(prefs.premium)
        BillingClient.completePendingPurchase()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.premium)
        // completePendingPurchase stores the token with ";false", so a value ending ";true" shows
        // the app acknowledged the purchase through acknowledgePurchase.
        assertTrue(app.getSharedPreferences("play_billing", Context.MODE_PRIVATE).getString("1_week_subs", "")!!.endsWith(";true"))

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.subsActivationContinueBtn).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // With a default of false, this passes only if the result carries the extra and it is
        // true.
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("subscriptionCheck", false))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun restoreFindsAnOwnedSubscriptionOrSaysThereIsNone() {
        // Premium is set first, so the failed restore must clear it.
        prefs.premium = true
        val screen = openSubscriptions()
        screen.click(R.id.restore)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No purchase found", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.premium)

        // Writes an acknowledged entry into the same preferences the stub's client reads, so a
        // second restore on the same screen finds it.
        BillingClient.setOwnedSubscription(app, "1_month_subs")
        screen.click(R.id.restore)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Successfully restored", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.premium)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun skipShowsAnInterstitialToFreeUsersAndNoneToPremium() {
        val free = openSubscriptions()
        free.click(R.id.skip_and_continue)
        assertEquals(3, RemoteConstants.totalCount)
        // The default of true makes this fail when the extra is missing, so the free skip must set
        // subscriptionCheck to false explicitly.
        assertFalse(shadowOf(free).resultIntent.getBooleanExtra("subscriptionCheck", true))
        assertTrue(free.isFinishing)

        prefs.premium = true
        val premium = openSubscriptions()
        premium.click(R.id.opt_close)
        assertEquals(3, RemoteConstants.totalCount)
        assertTrue(premium.isFinishing)
    }

    @Test
    fun offlineShowsTheMessageAndNoProductsAndTheTermsOpenInADialog() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)!!).setActiveNetworkInfo(null)
        val screen = openSubscriptions()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.no_internetmessage).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.recyclerview).visibility)

        screen.click(R.id.subscriptions_terms)
        val terms = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.background_mirror).visibility)
        // Closing the terms with the positive button, then idling, must hide the background
        // overlay that was shown while the dialog was open.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.background_mirror).visibility)
    }
}
