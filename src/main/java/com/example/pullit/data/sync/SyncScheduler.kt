/*
 * Wraps an ISyncEngine so callers can pull or push without handling sign-in state or errors.
 * Pushes from enqueuePush run in scope, and the only state shared between calls is the one pending
 * push job.
 */
package com.example.pullit.data.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs sync for the signed-in user ([uid]); while signed out (null) every call does nothing.
 * [enqueuePush] is debounced: a burst of local edits ends in one push [DEBOUNCE_MS] after the last.
 * Failures are logged, never thrown.
 */
class SyncScheduler(
    private val engine: ISyncEngine,
    private val uid: () -> String?,
    private val scope: CoroutineScope,
) {
    private var pendingPush: Job? = null

    /**
     * Under the lock, the earlier job is cancelled before the new one is stored. Edits at 0 s, 1 s
     * and 2 s therefore give a single push at 3.5 s.
     */
    fun enqueuePush() {
        synchronized(this) {
            pendingPush?.cancel()
            pendingPush = scope.launch {
                delay(DEBOUNCE_MS)
                pushNow()
            }
        }
    }

    suspend fun pullNow() {
        val userId = uid() ?: return
        runCatching { engine.pullAll(userId) }
            .onFailure { System.err.println("[SyncScheduler] pull failed: ${it.message}") }
    }

    suspend fun pushNow() {
        val userId = uid() ?: return
        runCatching { engine.pushAll(userId) }
            .onFailure { System.err.println("[SyncScheduler] push failed: ${it.message}") }
    }

    companion object {
        const val DEBOUNCE_MS = 1_500L
    }
}
