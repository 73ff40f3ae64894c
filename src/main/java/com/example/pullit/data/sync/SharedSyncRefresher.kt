package com.example.pullit.data.sync

/**
 * Runs [fetchGroup] and then always calls [pull], whether the fetch succeeded or failed;
 * a failed fetch is only logged.
 */
object SharedSyncRefresher {
    suspend fun refreshGroupThenPull(
        fetchGroup: suspend () -> Unit,
        pull: suspend () -> Unit,
    ) {
        // runCatching also catches CancellationException, so a cancelled fetch still goes on to
        // pull.
        runCatching { fetchGroup() }.onFailure { t ->
            System.err.println("[SharedSyncRefresher] fetch group failed: ${t.message}")
        }
        pull()
    }
}
