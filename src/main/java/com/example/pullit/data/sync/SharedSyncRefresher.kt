package com.example.pullit.data.sync

import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs [fetchGroup] and then calls [pull], whether the fetch succeeded or failed;
 * a failed fetch is only logged, and a cancelled one cancels the pull too.
 */
object SharedSyncRefresher {
    suspend fun refreshGroupThenPull(
        fetchGroup: suspend () -> Unit,
        pull: suspend () -> Unit,
    ) {
        // runCatching also catches CancellationException, so it is thrown on to the caller here.
        runCatching { fetchGroup() }.onFailure { t ->
            if (t is CancellationException) throw t
            System.err.println("[SharedSyncRefresher] fetch group failed: ${t.message}")
        }
        pull()
    }
}
