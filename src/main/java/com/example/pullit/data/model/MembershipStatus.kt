/*
 * Decodes the membership status reply into typed fields. A body with none of the fields reads as
 * an inactive FREE tier with weeklyRemaining 5.
 */
package com.example.pullit.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Membership entitlement as `/api/membership/status` returns it. */
@Serializable
data class MembershipStatus(
    @SerialName("is_active") val isActive: Boolean = false,
    val tier: Tier = Tier.FREE,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("weekly_remaining") val weeklyRemaining: Int = 5,
    @SerialName("referral_code") val referralCode: String? = null,
) {
    /**
     * Wire values are the lower-case names, so the Kotlin names can change without changing what
     * is decoded.
     */
    @Serializable
    enum class Tier {
        @SerialName("free") FREE,
        @SerialName("monthly") MONTHLY,
        @SerialName("annual") ANNUAL,
        @SerialName("lifetime") LIFETIME,
    }
}
