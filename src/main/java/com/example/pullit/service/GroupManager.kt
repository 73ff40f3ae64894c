package com.example.pullit.service

import com.example.pullit.data.model.FamilyGroup
import com.example.pullit.data.model.GroupEnvelope
import com.example.pullit.data.model.GroupJoinRequest
import com.example.pullit.data.model.GroupMutationResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * HTTP client for `/api/group`.
 *
 * Provides:
 * - Reactive [group] StateFlow.
 * - Fire-and-forget `fetchGroup()` for callers that don't need the result.
 * - Suspending mutation helpers that throw on non-2xx responses.
 */
class GroupManager {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later fetchGroup calls
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _group = MutableStateFlow<FamilyGroup?>(null)
    /** Current group snapshot. `null` means "no group" or "not yet loaded". */
    val group: StateFlow<FamilyGroup?> = _group.asStateFlow()

    // --- Group endpoints ----------------------------------------------------

    /** Fire-and-forget version that swallows errors. */
    fun fetchGroup() {
        scope.launch {
            // Without runCatching, a failure here would still reach the uncaught-exception
            // handler. The SupervisorJob only stops it from cancelling the scope.
            runCatching { fetchGroupSuspending() }
        }
    }

    /**
     * Fetches the current group state. Updates [_group] on success.
     * Throws [ApiError] on network / decode failure.
     */
    suspend fun fetchGroupSuspending() {
        val envelope: GroupEnvelope = ApiClient.get("/api/group")
        // A null group replaces any earlier snapshot. If the request throws, the previous value is
        // kept.
        _group.value = envelope.group
    }

    /**
     * Creates a new group and refreshes state. Throws [ApiError] on failure.
     */
    suspend fun createGroup() {
        // If this throws, the refresh below is skipped and [group] keeps its old value.
        ApiClient.post<GroupMutationResponse>("/api/group/create")
        fetchGroupSuspending()
    }

    /**
     * Joins an existing group with [code]. Trims and uppercases locally.
     */
    suspend fun joinGroup(code: String) {
        // For example, " ab12 " is sent as "AB12".
        val normalized = code.trim().uppercase()
        val response: GroupMutationResponse =
            ApiClient.postTyped("/api/group/join", GroupJoinRequest(code = normalized))
        if (!response.success) {
            // A failed mutation is not raised here; the refreshed group
            // state below reflects the outcome.
        }
        fetchGroupSuspending()
    }

    /** Leaves the current group and refreshes state. */
    suspend fun leaveGroup() {
        ApiClient.post<GroupMutationResponse>("/api/group/leave")
        fetchGroupSuspending()
    }

    /** Dissolves the current group and refreshes state. */
    suspend fun dissolveGroup() {
        ApiClient.post<GroupMutationResponse>("/api/group/dissolve")
        fetchGroupSuspending()
    }
}
