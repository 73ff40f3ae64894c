package com.example.pullit.data.sync

import com.example.pullit.data.model.GroceryItem

import kotlinx.coroutines.sync.withLock

/**
 * Focused helper: grocery items push with local clean marking.
 */
internal suspend fun SyncEngine.pushGroceryItemsWithSync(items: List<GroceryItem>, userId: String) {
    if (items.isEmpty()) return
    syncMutex.withLock {
        remote.upsertGroceryItems(items.map { it.toSupabase(userId) })
        // Reached only if the upsert didn't throw, so failed items stay unmarked.
        db.groceryDao().markClean(items.map { it.id })
    }
}
