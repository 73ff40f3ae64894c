package com.example.pullit.data.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

private suspend fun SyncEngine.deleteMealPlanItemBlock(id: String, userId: String): Unit {
        // A remote failure is only logged; the local row is removed either way.
        runCatching { remote.deleteMealPlanItem(id, userId) }
            .onFailure { logSync("delete meal_plan_item $id", it) }
        db.mealPlanDao().deleteByIds(listOf(id))
    }

    private suspend fun SyncEngine.deleteAllMealPlanItemsBlock(userId: String): Unit {
        val ids = db.mealPlanDao().getAllList().map { it.id }
        // A failed remote delete is logged and the loop continues; the local table is cleared
        // regardless.
        for (id in ids) runCatching { remote.deleteMealPlanItem(id, userId) }
            .onFailure { logSync("delete meal_plan_item $id", it) }
        db.mealPlanDao().deleteAll()
    }

suspend fun SyncEngine.deleteMealPlanItem(id: String, userId: String) {
        // syncMutex keeps this from interleaving with other work holding the same lock.
        withContext(Dispatchers.IO) { syncMutex.withLock { deleteMealPlanItemBlock(id, userId) } }
    }

    suspend fun SyncEngine.deleteAllMealPlanItems(userId: String) {
        withContext(Dispatchers.IO) { syncMutex.withLock { deleteAllMealPlanItemsBlock(userId) } }
    }

private suspend fun SyncEngine.deleteGroceryItemsBlock(ids: List<String>, userId: String): Unit {
        // A remote failure is not caught here, so it propagates before any local row changes.
        remote.deleteGroceryItems(ids, userId)
        db.groceryItemDao().getAll().forEach { item ->
            val updated = (item.sourcePlanItemIds ?: emptyList()).filter { it !in ids }
            // An emptied list is stored as null.
            db.groceryItemDao().update(item.copy(sourcePlanItemIds = updated.ifEmpty { null }))
        }
        db.groceryItemDao().deleteManualWithNoSources()
    }

suspend fun SyncEngine.deleteGroceryItems(ids: List<String>, userId: String) {
        withContext(Dispatchers.IO) { deleteGroceryItemsBlock(ids, userId) }
    }
