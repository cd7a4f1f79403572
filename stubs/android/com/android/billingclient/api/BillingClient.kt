// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// only the members the app calls. The store offers three subscriptions and keeps what the account
// owns in the app's preferences. It answers unpaid: launchBillingFlow completes nothing; only a
// test's own call, completePendingPurchase or setOwnedSubscription, buys or owns a subscription.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

class BillingResult(val responseCode: Int)

class Purchase(val purchaseToken: String, val purchaseState: Int, val isAcknowledged: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ProductDetails(
    val productId: String,
    val name: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?
) {
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val formattedPrice: String)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var products = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { products = productList }
        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var type = ""
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String) {
        class Builder {
            private var details: ProductDetails? = null
            private var token = ""
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun setOfferToken(offerToken: String) = apply { token = offerToken }
            fun build() = ProductDetailsParams(details!!, token)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var params = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { params = list }
        fun build() = BillingFlowParams(params)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val DEVELOPER_ERROR = 5
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val SUBS = "subs"
    }

    // Owned subscriptions: product id -> "purchase token;acknowledged".
    private val owned = context.applicationContext.getSharedPreferences("play_billing", Context.MODE_PRIVATE)

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        // Setup finishes at once on the caller's thread here, whereas Play Billing binds to the
        // Play Store service and reports setup later, asynchronously.
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!isReady) return listener.onProductDetailsResponse(disconnected(), emptyList())
        val wanted = params.productList.filter { it.productType == ProductType.SUBS }.map { it.productId }
        // Answers synchronously, inside the call, whereas Play Billing delivers product details on
        // a later callback.
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), CATALOGUE.filter { it.productId in wanted })
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val product = params.productDetailsParamsList.firstOrNull()?.productDetails
            ?: return BillingResult(BillingResponseCode.DEVELOPER_ERROR)
        pendingFlow = this to product.productId
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        if (!isReady) return listener.onQueryPurchasesResponse(disconnected(), mutableListOf())
        // The requested product type is ignored and every owned entry comes back, whereas Play
        // Billing returns only purchases of the type asked for.
        val purchases = owned.all.map { (productId, value) ->
            val (token, acknowledged) = (value as String).split(";")
            Purchase(token, Purchase.PurchaseState.PURCHASED, acknowledged.toBoolean())
        }
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases.toMutableList())
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        // There is no isReady check here, so this still answers after endConnection, whereas Play
        // Billing reports SERVICE_DISCONNECTED when not connected.
        val productId = owned.all.entries.firstOrNull { (it.value as String).startsWith(params.purchaseToken + ";") }?.key
            ?: return listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED))
        owned.edit().putString(productId, params.purchaseToken + ";true").apply()
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    private fun disconnected() = BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        // Builds without a listener or enablePendingPurchases, whereas Play Billing's build()
        // throws if either is missing.
        fun build() = BillingClient(context, listener)
    }

    companion object {
        private fun offer(productId: String, price: String) =
            listOf(ProductDetails.SubscriptionOfferDetails("$productId-offer", ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(price)))))

        private val CATALOGUE = listOf(
            ProductDetails("1_year_subscription", "1 Year", offer("1_year_subscription", "$29.99")),
            ProductDetails("1_month_subs", "1 Month", offer("1_month_subs", "$4.99")),
            ProductDetails("1_week_subs", "1 Week", offer("1_week_subs", "$1.99"))
        )

        private var pendingFlow: Pair<BillingClient, String>? = null

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /** For tests only: the user pays for the last launched flow, and its listener hears of it. */
        fun completePendingPurchase() {
            val (client, productId) = pendingFlow ?: error("No purchase flow was launched")
            pendingFlow = null
            val token = UUID.randomUUID().toString()
            client.owned.edit().putString(productId, "$token;false").commit()
            client.listener?.onPurchasesUpdated(
                BillingResult(BillingResponseCode.OK),
                mutableListOf(Purchase(token, Purchase.PurchaseState.PURCHASED, false))
            )
        }

        /** For tests only: the account already owns this subscription, acknowledged. */
        fun setOwnedSubscription(context: Context, productId: String) {
            context.getSharedPreferences("play_billing", Context.MODE_PRIVATE).edit()
                .putString(productId, UUID.randomUUID().toString() + ";true").commit()
        }
    }
}
