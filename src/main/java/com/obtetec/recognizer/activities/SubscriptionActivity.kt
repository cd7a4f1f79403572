/*
 * A subscription paywall built on Google Play Billing. onCreate builds one BillingClient whose
 * listener receives purchase updates. initViews then connects that client, queries three
 * subscription products and shows them in a RecyclerView. A list click rebinds the continue button
 * to the chosen product, and a completed purchase is acknowledged, which sets the premium flag and
 * shows a dialog that returns RESULT_OK with "subscriptionCheck" true. Restore, onResume and the
 * skip and close buttons are the other ways the screen resolves. Dialogs shown through
 * showSafeDialog are tracked in activeDialogs so onStop and onDestroy can close them.
 */
package com.obtetec.recognizer.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import com.obtetec.recognizer.Class.SubscriptionAdapter
import com.obtetec.recognizer.Helpers.RecycleViewInterface
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import com.obtetec.recognizer.Helpers.koin.DIComponent
import com.obtetec.recognizer.MainApplication
import com.obtetec.recognizer.R
import com.obtetec.recognizer.databinding.ActivitySubscriptionsBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Implements RecycleViewInterface so that taps in SubscriptionAdapter reach onItemClick with the
 * tapped position.
 */
class SubscriptionActivity : AppCompatActivity(), RecycleViewInterface {
    lateinit var binding: ActivitySubscriptionsBinding
    /**
     * Holds the three product ids in the fixed index order that showProducts reads by position:
     * yearly at 0, monthly at 1, weekly at 2.
     */
    private lateinit var productIds: MutableList<String>
    /**
     * Holds the product details in the order the billing query returned them. Index 0 is what the
     * continue button buys until a list item is tapped.
     */
    lateinit var productDetailsList: MutableList<ProductDetails>
    /**
     * Null until connectToBillingAndVerifyPurchases runs. restorePurchases replaces it, and
     * onDestroy nulls it only when the client was ready.
     */
    private var billingClient: BillingClient? = null
    val mainDic by inject<DIComponent>()
    private var currentDialog: Dialog? = null
    /**
     * Holds the dialogs currently shown through showSafeDialog. Each one removes itself on
     * dismiss, and dismissAllDialogs empties the list.
     */
    private val activeDialogs = ArrayList<Dialog>()
    var adapter: SubscriptionAdapter? = null


    /**
     * Shown after a purchase is acknowledged or restored. It cannot be cancelled, so the continue
     * button is the only way out, and that button finishes the activity with a positive result.
     */
    fun purchaseDone() {
        val dialog = Dialog(this@SubscriptionActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.subsc_activat_dialog)
        val continueButton = dialog.findViewById<Button>(R.id.subsActivationContinueBtn)
        continueButton.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("subscriptionCheck", true))
            dialog.dismiss()
            finish()
        }
        val window: Window? = dialog.window
        // Makes the dialog full width. With the transparent background set next, only the layout's
        // own shape is visible.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.setCancelable(false) // Ensure user cannot dismiss by tapping outside
        showSafeDialog(dialog)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySubscriptionsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Lets content draw under the system bars. insetsViews then pads scrollCordinator by the
        // navigation-bar insets at the top and bottom only.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        AppConfig.insetsViews(
            binding.scrollCordinator,
            WindowInsetsCompat.Type.navigationBars(),
            left = false,
            top = true,
            right = false,
            bottom = true,
        )

        enableEdgeToEdge()



        productIds = mutableListOf()
        productDetailsList = mutableListOf()

        // Adding by explicit index fixes the order that showProducts relies on when it reads
        // productIds[0] to productIds[2].
        productIds.add(0, "1_year_subscription")
        productIds.add(1, "1_month_subs")
        productIds.add(2, "1_week_subs")

        // Preloads an interstitial so the skip and close buttons can show one for non-premium
        // users.
        mainDic.admobInterstitialAds.loadAgainInterstitialAd(this)
        // Must run before initViews. establishConnection calls billingClient?.startConnection,
        // which would do nothing on a null client.
        connectToBillingAndVerifyPurchases()

        // An enabled callback with an empty body swallows every back press. The user can only
        // leave through skip, close or a finished purchase.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {

            }
        })
        initViews()

        setUpDialogs()
    }

    fun setUpDialogs() {
        currentDialog = Dialog(this).apply {
            setOnDismissListener { currentDialog = null }
        }
    }

    fun connectToBillingAndVerifyPurchases() {

        // Receives the results of launchBillingFlow. Only purchases in PURCHASED state are
        // acknowledged here; any other state is skipped, and onResume later acknowledges any
        // PURCHASED subscription that is still unacknowledged.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    (purchases).forEach { purchase ->
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            verifySubPurchase(purchase)
                        }
                    }
                }
            }
            .build()
    }


    fun initViews() {
        binding.termsPrivacy.movementMethod = LinkMovementMethod.getInstance()


        binding.subscriptionsTerms.setOnClickListener {

            subscriptionInfoDialog()
        }

        skipAndCloseListener()
        establishConnection()

        binding.restore.setOnClickListener {
            restorePurchases()
        }

        binding.continuePurchase.setOnClickListener {

            // Before the product query fills the list, the size is 0 and only the toast appears.
            // Until an item is tapped, the first returned product is bought.
            if (productDetailsList.size > 0) {

                launchPurchaseFlow(productDetailsList[0])
            } else {
                Toast.makeText(
                    this,
                    "Something went wrong, please check and try again",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    }

    /**
     * Premium users, or users for whom MainApplication.didUserSeeAppOpenAds is set, close at once
     * without setting a result, so the caller receives the default RESULT_CANCELED. Everyone else
     * first sees an interstitial, and only its callback sets RESULT_OK with "subscriptionCheck"
     * false and finishes.
     */
    fun skipAndCloseListener() {
        val isPremiumUser = mainDic.sharedPreferenceUtils.premium
        if (isPremiumUser || MainApplication.didUserSeeAppOpenAds) {
            binding.skipAndContinue.setOnClickListener { finish() }
            binding.optClose.setOnClickListener { finish() }
        } else {
            binding.skipAndContinue.setOnClickListener {
                mainDic.admobInterstitialAds.showAndLoadInterstitialAd(this)
                {
                    setResult(Activity.RESULT_OK, Intent().putExtra("subscriptionCheck", false))
                    finish()
                }
            }
            binding.optClose.setOnClickListener {
                mainDic.admobInterstitialAds.showAndLoadInterstitialAd(this)
                {
                    setResult(Activity.RESULT_OK, Intent().putExtra("subscriptionCheck", false))
                    finish()
                }
            }
        }
    }

    /**
     * Without internet, the loader is swapped for the no-internet message and no connection is
     * attempted.
     */
    fun establishConnection() {
        if (!mainDic.internetManager.isInternetConnected()) {
            binding.loadProducts.visibility = View.GONE
            binding.noInternetmessage.visibility = View.VISIBLE
            return
        }

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A setup result other than OK does nothing, so the loader stays visible.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    showProducts()
                }
            }

            override fun onBillingServiceDisconnected() {
                // Retries by calling establishConnection again with no delay. Each retry repeats
                // the internet check.
                establishConnection()
            }
        })
    }

    fun showProducts() {
        if (!mainDic.internetManager.isInternetConnected()) {
            binding.loadProducts.visibility = View.GONE
            binding.noInternetmessage.visibility = View.VISIBLE
            return
        }
        // Reads productIds by position, so the list must hold at least three ids or this throws
        // IndexOutOfBoundsException.
        val productList = ImmutableList.of(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productIds[0])
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productIds[1])
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productIds[2])
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        )

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        // The lambda parameter shadows the field, so the field is reached through
        // this@SubscriptionActivity.
        billingClient!!.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                // lifecycleScope runs on the main thread, so the view work below is safe from the
                // billing callback. The coroutine is cancelled if the activity is destroyed during
                // the delay.
                lifecycleScope.launch {

                    // Clearing and refilling keeps the same list instance that the adapter
                    // receives and that launchP indexes into.
                    this@SubscriptionActivity.productDetailsList.clear()
                    this@SubscriptionActivity.productDetailsList.addAll(productDetailsList)


                    adapter = SubscriptionAdapter(
                        applicationContext,
                        this@SubscriptionActivity.productDetailsList,
                        this@SubscriptionActivity
                    )
                    // The 2000 ms wait plus the 500 ms fade means products appear about 2.5 s
                    // after the query returns.
                    delay(2000)
                    binding.loadProducts.animate().alpha(0f).setDuration(500).withEndAction {
                        binding.loadProducts.visibility = View.INVISIBLE

                        binding.recyclerview.apply {
                            setHasFixedSize(true)
                            layoutManager = LinearLayoutManager(this@SubscriptionActivity, LinearLayoutManager.VERTICAL, false)
                            adapter = this@SubscriptionActivity.adapter
                            visibility = View.VISIBLE
                            alpha = 0f
                            // The view starts 30% of its height lower and slides up. For example,
                            // a height of 400 px gives a start 120 px down; an unmeasured view has
                            // height 0 and only fades.
                            translationY = height * 0.3f
                            animate().alpha(1f).translationY(0f).setDuration(500).setInterpolator(
                                DecelerateInterpolator(1f)).start()
                        }

                        binding.continuePurchase.apply {
                            visibility = View.VISIBLE
                            alpha = 0f
                            translationY = height * 0.3f
                            animate().alpha(1f).translationY(0f).setDuration(500).setInterpolator(
                                DecelerateInterpolator(1f)).start()
                        }
                    }.start()

                }
            } else {
                // An error or an empty result hides the loader. No message is shown and the
                // continue button stays hidden.
                binding.loadProducts.visibility = View.GONE
            }
        }

    }

    /**
     * Requires a connected, non-null billingClient and a subscription product. A null
     * subscriptionOfferDetails throws at the !! operator.
     */
    fun launchPurchaseFlow(productDetails: ProductDetails) {

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(productDetails.subscriptionOfferDetails!![0].offerToken)
                        .build()
                )
            )
            .build()

        billingClient!!.launchBillingFlow(this, billingFlowParams)
    }

    /**
     * Acknowledges the purchase by its token without checking isAcknowledged. Only an OK
     * acknowledgement sets the premium flag and opens the completion dialog, moved onto the main
     * thread through lifecycleScope.
     */
    fun verifySubPurchase(purchases: Purchase) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchases.purchaseToken)
            .build()
        billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult: BillingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                mainDic.sharedPreferenceUtils.premium = true
                lifecycleScope.launch {
                    binding.backgroundMirror.visibility = View.VISIBLE
                    purchaseDone()
                }

            }
        }
    }

    /**
     * Builds a second client whose listener ignores purchase updates. This client replaces the
     * shared field, so any later launchPurchaseFlow or acknowledgement uses it.
     */
    fun restorePurchases() {
        // Re-establish a connection to the Google Play Billing service
        val client =
            BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener { billingResult, purchases -> }
                .build()
        billingClient = client
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val query = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS).build()
                    client.queryPurchasesAsync(query) { queryBillingResult, list ->
                        if (queryBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // Any subscription in PURCHASED state counts as restored. This path
                            // does not acknowledge it.
                            if (list.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                                lifecycleScope.launch {
                                    Toast.makeText(
                                        applicationContext,
                                        "Successfully restored",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    mainDic.sharedPreferenceUtils.premium = true
                                    binding.backgroundMirror.visibility = View.VISIBLE
                                    purchaseDone()
                                }
                            } else {
                                lifecycleScope.launch {
                                    Toast.makeText(
                                        applicationContext,
                                        "No purchase found",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    // Finding no purchase clears the stored premium flag, not just
                                    // this screen's state.
                                    mainDic.sharedPreferenceUtils.premium = false

                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Replaces the continue button's listener so that it buys the product at the tapped position
     * in productDetailsList.
     */
    fun launchP(posit: Int) {
        binding.continuePurchase.setOnClickListener {

            launchPurchaseFlow(productDetailsList[posit])
        }
    }

    override fun onItemClick(pos: Int) {
        launchP(pos)
    }

    /**
     * Runs on every return to the screen, for example after the billing sheet closes. It
     * acknowledges PURCHASED subscriptions that are not yet acknowledged, which covers purchases
     * that completed while the app was away.
     */
    override fun onResume() {
        super.onResume()
        val query =
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        billingClient?.queryPurchasesAsync(query) { billingResult: BillingResult, list: MutableList<Purchase> ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (purchases in list) {
                    if (purchases.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        if (!purchases.isAcknowledged) {
                            verifySubPurchase(purchases)
                        }
                    }
                }
            }
        }
    }

    fun subscriptionInfoDialog() {
        val dialog = AlertDialog.Builder(this, R.style.AlertDialogCustom2)
            .setMessage(getString(R.string.subsInfo))
            .setTitle("Subscription Information")
            .setPositiveButton("Ok") { di, _ ->
                di.dismiss()
                // The dim overlay is cleared on OK here and on back or outside taps in the cancel
                // listener below, so it never stays behind the dismissed dialog.
                binding.backgroundMirror.visibility = View.GONE
            }
            .create().apply {
                setOnCancelListener {
                    binding.backgroundMirror.visibility = View.GONE
                }
            }

        // Shows the overlay before the dialog. If showSafeDialog skips the dialog because the
        // activity is finishing, the overlay stays visible.
        binding.backgroundMirror.visibility = View.VISIBLE
        showSafeDialog(dialog)
    }

    /**
     * Shows nothing once the activity is finishing or destroyed. Setting the dismiss listener
     * replaces any dismiss listener the dialog already had.
     */
    fun showSafeDialog(dialog: Dialog) {
        if (!isFinishing && !isDestroyed) {
            dialog.setOnDismissListener { activeDialogs.remove(dialog) }
            activeDialogs.add(dialog)
            dialog.show()
        }
    }

    fun dismissAllDialogs() {
        activeDialogs.forEach { dialog ->
            if (dialog.isShowing) {
                // An exception from dismiss is swallowed so that the rest of the list is still
                // processed and the clear below still runs.
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }
        activeDialogs.clear()
    }

    override fun onDestroy() {
        dismissAllDialogs()
        try {
            // endConnection runs only when the client reports ready. A client that is not ready
            // keeps its reference, and an IllegalArgumentException is swallowed.
            billingClient?.apply {
                if (isReady) {
                    endConnection()
                    billingClient = null
                }
            }
        } catch (e: IllegalArgumentException) {
        }
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        // When the activity is finishing, its tracked dialogs are closed already at stop rather
        // than waiting for onDestroy.
        if (isFinishing) {
            dismissAllDialogs()
        }
    }
}
