package com.example.pullit.data.sync

import kotlinx.coroutines.sync.withLock

/**
 * Grocery item bulk delete: remote failures are logged, local rows are deleted regardless.
 */
internal suspend fun SyncEngine.deleteGroceryItemsWithSync(ids: List<String>, userId: String) {
    if (ids.isEmpty()) return
    syncMutex.withLock {
        // Remote errors are only logged, so local rows are deleted even if remote kept them.
        runCatching { remote.deleteGroceryItems(ids, userId) }
            .onFailure { e -> logSync("delete grocery_items", e) }
        db.groceryDao().deleteByIds(ids)
    }
}
