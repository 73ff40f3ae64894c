/*
 * On MainActivity start, reads the id of a shared import from the launch intent, waits for the
 * saved sign-in to come back, and then hands that stored import to ImportDispatcher. The store's
 * take call decides which caller hands an import on, so this path and PendingImportResumer never
 * both emit the same one.
 */
package com.example.pullit

import com.example.pullit.service.ImportDispatcher
import com.example.pullit.ui.share.ShareReceiverActivity

/**
 * Runs once when MainActivity's content starts: hands on the import that ShareReceiverActivity
 * stored and named in the launch intent.
 */
suspend fun startupEffect(activity: MainActivity) {
    handOnPendingImport(activity)
}

/**
 * Queues the pending import whose id the activity's intent carries in
 * [ShareReceiverActivity.EXTRA_PENDING_IMPORT_ID] on ImportDispatcher, where the navigation's
 * collector starts it, once the saved sign-in is restored (so it runs as that user). The entry
 * stays in the store until its import ends. The extra is removed first, so a re-created activity
 * does not hand it on twice; an id that matches no stored import does nothing.
 */
suspend fun handOnPendingImport(activity: MainActivity) {
    val intent = activity.intent ?: return
    val id = intent.getStringExtra(ShareReceiverActivity.EXTRA_PENDING_IMPORT_ID) ?: return
    // The extra is removed before the first suspension, so a second call made during the wait
    // already finds no extra.
    intent.removeExtra(ShareReceiverActivity.EXTRA_PENDING_IMPORT_ID)
    val app = activity.application as PullitApp
    // This suspends until AuthManager's start-up restore completes, and it also returns if that
    // restore failed.
    app.authManager.awaitSessionRestore()
    val store = app.pendingImportStore
    val pending = store.all().firstOrNull { it.id == id } ?: return
    // PendingImportResumer may have handed it on meanwhile; only the first to take it hands it on.
    if (store.take(id)) ImportDispatcher.emit(pending)
}
