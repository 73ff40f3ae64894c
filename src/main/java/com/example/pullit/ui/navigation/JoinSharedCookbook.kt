package com.example.pullit.ui.navigation

import com.example.pullit.service.PublicImportDispatcher
import com.example.pullit.service.SharedCookbookService
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

// A failed join is returned for the caller to report; cancellation is passed on.
suspend fun CoroutineScope.joinSharedCookbook(sharedCode: String): Result<Unit> =
    runCatching {
        // The id is emitted only if join returns without throwing.
        val response = SharedCookbookService.join(sharedCode)
        PublicImportDispatcher.emitCookbook(response.cookbookId)
    }.onFailure { if (it is CancellationException) throw it }
