package com.example.pullit.ui.navigation

import com.example.pullit.service.PublicImportDispatcher
import com.example.pullit.service.SharedCookbookService
import kotlinx.coroutines.CoroutineScope

// Join failures are ignored.
suspend fun CoroutineScope.joinSharedCookbook(sharedCode: String) {
    runCatching {
        // The id is emitted only if join returns without throwing.
        val response = SharedCookbookService.join(sharedCode)
        PublicImportDispatcher.emitCookbook(response.cookbookId)
    }
}
