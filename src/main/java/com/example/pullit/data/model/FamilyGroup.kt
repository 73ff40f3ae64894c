/*
 * Serializable shapes for the family shared-space API: the group with its members, the envelope
 * around it, the join request body and the reply to a change. @SerialName maps the snake_case
 * keys, and the defaults fill in fields that a response leaves out.
 */
package com.example.pullit.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A family "shared space" as `/api/group` returns it. [inviteCode] is only sent to the owner.
 */
@Serializable
data class FamilyGroup(
    val id: String,
    val plan: String = "family",
    val members: List<GroupMember> = emptyList(),
    @SerialName("max_members") val maxMembers: Int = 6,
    @SerialName("invite_code") val inviteCode: String? = null,
    @SerialName("is_owner") val isOwner: Boolean = false,
)

/** One member of a [FamilyGroup]; [role] is "owner" or "member", [color] a hex accent or null. */
@Serializable
data class GroupMember(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
    val role: String = "member",
    val color: String? = null,
)

/** Body of `GET /api/group`: a null group means the user belongs to none. */
@Serializable
data class GroupEnvelope(val group: FamilyGroup? = null)

/**
 * Body sent to join a group; code carries the invite code.
 */
@Serializable
data class GroupJoinRequest(val code: String)

@Serializable
data class GroupMutationResponse(
    val success: Boolean = false,
    @SerialName("group_id") val groupId: String? = null,
)
