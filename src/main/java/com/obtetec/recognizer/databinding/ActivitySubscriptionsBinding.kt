package com.obtetec.recognizer.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtetec.recognizer.R

/** The views of activity_subscriptions. */
class ActivitySubscriptionsBinding private constructor(val root: FrameLayout) {
    val scrollCordinator: View = root.findViewById(R.id.scroll_cordinator)
    val termsPrivacy: TextView = root.findViewById(R.id.terms_privacy)
    val subscriptionsTerms: View = root.findViewById(R.id.subscriptions_terms)
    val restore: View = root.findViewById(R.id.restore)
    val continuePurchase: View = root.findViewById(R.id.continue_purchase)
    val skipAndContinue: View = root.findViewById(R.id.skip_and_continue)
    val optClose: View = root.findViewById(R.id.opt_close)
    val loadProducts: View = root.findViewById(R.id.load_products)
    val noInternetmessage: View = root.findViewById(R.id.no_internetmessage)
    val recyclerview: RecyclerView = root.findViewById(R.id.recyclerview)
    val backgroundMirror: View = root.findViewById(R.id.background_mirror)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySubscriptionsBinding(inflater.inflate(R.layout.activity_subscriptions, null, false) as FrameLayout)
    }
}
