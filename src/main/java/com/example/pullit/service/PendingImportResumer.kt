/*
 * Resumes imports that survived a process death. start launches a coroutine in appScope that waits
 * for the first signed-in user id, then claims each stored entry and hands it on.
 */
package com.example.pullit.service

import com.example.pullit.auth.AuthManager
import com.example.pullit.data.share.PendingImport
import com.example.pullit.data.share.PendingImportStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * On app start, hands imports that a killed process left in [store] to [emit] once a user is signed
 * in (imports run against that user's account). Each entry stays stored until its import ends.
 */
class PendingImportResumer(
    private val store: PendingImportStore,
    private val authManager: AuthManager,
    private val emit: suspend (PendingImport) -> Unit,
    private val appScope: CoroutineScope,
) {
    fun start() {
        appScope.launch {
            // Suspends until userId emits a non-null value; if a user is already signed in, it
            // goes on at once. start itself returns without waiting.
            authManager.userId.filterNotNull().first()
            // Oldest first, so imports resume in the order they were shared.
            // An entry the share path took meanwhile is skipped, so it is handed on once.
            store.all().sortedBy { it.receivedAt }.forEach { pending ->
                if (store.take(pending.id)) emit(pending)
            }
        }
    }
}
