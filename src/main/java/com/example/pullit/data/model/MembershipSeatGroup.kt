/*
 * Serializable shapes for the Duo / Family seat group: the group, each seat holder and the
 * envelope that may hold no group. Snake_case keys map through @SerialName, and absent fields take
 * the defaults, such as six seats on a yearly family plan.
 */
package com.example.pullit.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Duo / Family membership seat group as `/api/membership-group` returns it. [plan] is "duo" or
 * "family", [term] "month", "year" or "lifetime"; [inviteCode] is only sent to the buyer.
 */
@Serializable
data class MembershipSeatGroup(
    val id: String,
    val plan: String = "family",
    val term: String = "year",
    val members: List<MembershipSeatMember> = emptyList(),
    @SerialName("max_members") val maxMembers: Int = 6,
    @SerialName("invite_code") val inviteCode: String? = null,
    @SerialName("is_buyer") val isBuyer: Boolean = false,
)

/** One seat holder; [role] is "buyer" or "member". */
@Serializable
data class MembershipSeatMember(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
    val role: String = "member",
)

/**
 * group is null when the body has none.
 */
@Serializable
data class MembershipSeatGroupEnvelope(val group: MembershipSeatGroup? = null)
