package com.example.pullit.ui.navigation

import com.example.pullit.service.ImportDispatcher
import com.example.pullit.viewmodel.ImportViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Routes queued imports from ImportDispatcher into the ImportViewModel.
 */
suspend fun CoroutineScope.collectPendingImports(importViewModel: ImportViewModel) {
    // This scope is passed on for collection; the call suspends until the flow completes or is
    // cancelled.
    ImportDispatcher.pending.collect(PendingImportCollector(importViewModel, this))
}
