package com.obtetec.recognizer.Class

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.ProductDetails
import com.obtetec.recognizer.Helpers.RecycleViewInterface
import com.obtetec.recognizer.R

/** The subscriptions on offer, name and price; the chosen row is marked and reported. */
class SubscriptionAdapter(
    private val context: Context,
    private val products: List<ProductDetails>,
    private val listener: RecycleViewInterface
) : RecyclerView.Adapter<SubscriptionAdapter.Holder>() {

    private var selected = 0

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.subsName)
        val price: TextView = view.findViewById(R.id.subsPrice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_subscription, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = products[position]
        holder.name.text = product.name
        holder.price.text =
            product.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
        holder.itemView.setBackgroundColor(
            if (position == selected) context.getColor(R.color.subs_selected) else Color.TRANSPARENT
        )
        holder.itemView.setOnClickListener {
            val previous = selected
            selected = holder.bindingAdapterPosition
            notifyItemChanged(previous)
            notifyItemChanged(selected)
            listener.onItemClick(selected)
        }
    }

    override fun getItemCount() = products.size
}
