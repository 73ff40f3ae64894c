package com.example.pullit.service

import android.content.Context
import com.example.pullit.data.model.MembershipSeatGroup
import com.example.pullit.data.model.MembershipSeatGroupEnvelope
import com.example.pullit.data.model.MembershipStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in user's membership status from the server. */
suspend fun membershipStatusRequest(): MembershipStatus = ApiClient.get("/api/membership/status")

/** Client-side membership state: caches server status and the membership group. */
class MembershipManager(private val appContext: Context) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val statusCache = MembershipStatusCache(appContext.getSharedPreferences("membership-status", Context.MODE_PRIVATE))

    private val _status = MutableStateFlow<MembershipStatus?>(null)
    val status: StateFlow<MembershipStatus?> = _status.asStateFlow()

    private val _isStatusRefreshUnavailable = MutableStateFlow(false)
    val isStatusRefreshUnavailable: StateFlow<Boolean> = _isStatusRefreshUnavailable.asStateFlow()

    private val _membershipGroup = MutableStateFlow<MembershipSeatGroup?>(null)
    val membershipGroup: StateFlow<MembershipSeatGroup?> = _membershipGroup.asStateFlow()

    /** Defaults to 5 when no status has been loaded yet. */
    val weeklyRemaining: Int get() = _status.value?.weeklyRemaining ?: 5

    /** False when no status has been loaded yet. */
    val isActive: Boolean get() = _status.value?.isActive == true

    /** Empty string when no status or code yet. */
    val referralCode: String get() = _status.value?.referralCode ?: ""

    /** The user whose [status] is currently loaded or restored. */
    @Volatile
    private var statusUserId: String? = null

    /**
     * Supplies the signed-in user ID used by [fetchStatus] to query membership.
     * Defaults to returning null (logged out) until a provider is bound.
     */
    @Volatile
    private var userIdProvider: () -> String? = { null }

    fun bindUserIdProvider(provider: () -> String?) {
        // The provider is read on every refresh and current-user check, so a new binding applies
        // from the next call.
        userIdProvider = provider
    }

    /** Refresh entitlements from the server, then the membership group. */
    fun fetchStatus() {
        scope.launch {
            refreshStatus()
            // The group fetch runs even when there is no user or the status refresh failed. Its
            // errors are swallowed here, unlike in the suspending join, leave and remove calls.
            runCatching { fetchMembershipGroupSuspending() }
        }
    }

    /**
     * This refreshes status only. Network errors set the unavailable flag instead of throwing.
     */
    suspend fun fetchStatusSuspending() {
        refreshStatus()
    }

    private suspend fun refreshStatus() {
        val userId = userIdProvider()
        prepareStatusForUser(userId)

        // Nothing to fetch without a signed-in user.
        if (userId.isNullOrBlank()) return

        runCatching { ApiClient.withRetries { membershipStatusRequest() } }
            .onSuccess { response ->
                if (isCurrentUser(userId)) {
                    _status.value = response
                    _isStatusRefreshUnavailable.value = false
                    // The cache is keyed by user, so a later switch back to this user restores
                    // this response.
                    statusCache.save(userId, response)
                }
            }
            .onFailure {
                // On failure the restored or previous status stays visible. Only the unavailable
                // flag is raised.
                if (isCurrentUser(userId)) _isStatusRefreshUnavailable.value = true
            }
    }

    private fun prepareStatusForUser(userId: String?) {
        if (userId.isNullOrBlank()) {
            statusUserId = null
            _status.value = null
            _membershipGroup.value = null
            _isStatusRefreshUnavailable.value = false
            return
        }
        // For the same user, the in-memory status is kept rather than re-read from the cache, so a
        // fresher fetched value is not replaced by an older saved one.
        if (statusUserId == userId) return

        statusUserId = userId
        // Switching users shows that user's last cached status (or null) until the fetch finishes,
        // never the previous user's status or membership group.
        _status.value = statusCache.restore(userId)
        _membershipGroup.value = null
        _isStatusRefreshUnavailable.value = false
    }

    /**
     * A response is applied only if the same user is still both loaded and signed in. This stops a
     * reply that arrives after a sign-out or account switch from overwriting the new user's status
     * or cache.
     */
    private fun isCurrentUser(userId: String?): Boolean =
        statusUserId == userId && userIdProvider() == userId

    /** Re-reads the entitlement from the server, e.g. after a shared-space change. */
    suspend fun checkRemoteEntitlement() {
        refreshStatus()
    }

    suspend fun fetchMembershipGroupSuspending() {
        val response: MembershipSeatGroupEnvelope = ApiClient.get("/api/membership-group")
        _membershipGroup.value = response.group
    }

    suspend fun redeemInviteCode(code: String): String {
        val response: RedeemResponse = ApiClient.postTyped(
            "/api/membership/referral/redeem",
            RedeemBody(code.uppercase()),
        )
        fetchStatusSuspending()
        return response.referrerName
    }

    /** Join a membership group with an invite code. */
    suspend fun joinMembershipGroup(code: String) {
        ApiClient.postTyped<JoinMembershipGroupBody, JoinMembershipGroupResponse>(
            "/api/membership-group/join",
            JoinMembershipGroupBody(code.trim().uppercase()),
        )
        // Status is refreshed before the group. An error from the group fetch reaches the caller.
        fetchStatusSuspending()
        fetchMembershipGroupSuspending()
    }

    /** Leave the current membership group. */
    suspend fun leaveMembershipGroup() {
        ApiClient.post<LeaveMembershipGroupResponse>("/api/membership-group/leave")
        fetchStatusSuspending()
        fetchMembershipGroupSuspending()
    }

    /** Remove a member from the membership group. */
    suspend fun removeMembershipGroupMember(userId: String) {
        ApiClient.postTyped<RemoveMembershipGroupBody, RemoveMembershipGroupResponse>(
            "/api/membership-group/remove-member",
            RemoveMembershipGroupBody(userId.lowercase()),
        )
        fetchStatusSuspending()
        fetchMembershipGroupSuspending()
    }

    @Serializable
    private data class JoinMembershipGroupBody(val code: String)

    @Serializable
    private data class JoinMembershipGroupResponse(
        val success: Boolean = false,
        @SerialName("group_id") val groupId: String = "",
    )

    @Serializable
    private data class LeaveMembershipGroupResponse(val success: Boolean = false)

    @Serializable
    private data class RedeemBody(val code: String)

    @Serializable
    private data class RedeemResponse(
        val success: Boolean = false,
        @SerialName("referrer_name") val referrerName: String = "",
    )

    @Serializable
    private data class RemoveMembershipGroupBody(@SerialName("user_id") val userId: String)

    @Serializable
    private data class RemoveMembershipGroupResponse(val success: Boolean = false)
}
