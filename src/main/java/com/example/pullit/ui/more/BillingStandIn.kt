package com.example.pullit.ui.more

/**
 * Stands in for the store's billing client, which this build does not have. It always answers
 * unpaid: no purchase made through it completes, so it can never make a user paid.
 */
class BillingStandIn {
    /** Tries to buy [productId]; always returns false (not purchased). */
    @Suppress("UNUSED_PARAMETER")
    suspend fun purchase(productId: String?): Boolean = false
}
