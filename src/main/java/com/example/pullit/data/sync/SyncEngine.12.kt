package com.example.pullit.data.sync

import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Cookbook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class SyncEngine(
    private val db: AppDatabase,
    private val remote: RemoteDataSource,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Serializes the delete operations so that one call's remote and local steps never interleave
     * with another call's.
     */
    private val syncMutex = Mutex()

    // A failed remote delete is only logged; the local rows are removed regardless.
    suspend fun deleteAllGroceryItems(userId: String): Unit = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            runCatching { remote.deleteAllGroceryItems(userId) }
                .onFailure { logSync("delete all grocery_items", it) }

            db.groceryDao().deleteAll()
        }
    }

    suspend fun deleteCheckedGroceryItems(userId: String): Unit = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            val ids = db.groceryDao().getAllList().filter { it.checked }.map { it.id }
            // With nothing checked, neither the remote delete nor the local delete runs.
            if (ids.isEmpty()) return@withLock

            runCatching { remote.deleteGroceryItems(ids, userId) }
                .onFailure { logSync("delete checked grocery_items", it) }

            db.groceryDao().deleteChecked()
        }
    }

    suspend fun deleteCookingLog(id: String, userId: String): Unit = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            runCatching { remote.deleteCookingLog(id, userId) }
                .onFailure { logSync("delete cooking_log $id", it) }

            // The local row is removed even when the remote delete failed.
            db.cookingLogDao().deleteById(id)
        }
    }

    // Malformed JSON yields an empty list instead of an error.
    private fun Cookbook.readRecipeIds(): List<String> {
        val raw = recipeIdsJson ?: return emptyList()
        return runCatching {
            // An element that is an array or object throws, and the whole list comes back empty. A
            // JSON null becomes the string "null".
            json.parseToJsonElement(raw).jsonArray.map { it.jsonPrimitive.content }
        }.getOrDefault(emptyList())
    }

    private fun logSync(stage: String, t: Throwable) {
        System.err.println("[SyncEngine] $stage failed: ${t.message}")
    }
}
