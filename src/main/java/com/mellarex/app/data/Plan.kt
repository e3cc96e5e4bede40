/*
 * Bundles a billing product's display fields with its ProductDetails and optional offer.
 */
package com.mellarex.app.data

import com.android.billingclient.api.ProductDetails

data class Plan(
    val sku: String,
    val title: String,
    val price: String,
    val period: String,
    val details: ProductDetails,
    val offer: String?
)
