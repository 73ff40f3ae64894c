/*
 * Holds the product id, display strings and audience for one paywall plan card.
 */
package com.example.pullit.ui.more

internal data class PaywallPlanCardInfo(
    val productId: String?,
    val title: String,
    val price: String,
    val originalPrice: String? = null,
    val isBestValue: Boolean = false,
    val audience: PaywallPlanAudience,
)
