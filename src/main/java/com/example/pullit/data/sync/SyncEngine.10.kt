package com.example.pullit.data.sync

import android.content.Context
import com.example.pullit.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SyncEngine(context: Context) {

    private val db: AppDatabase
    private val remote: RemoteDataSource
    private val syncMutex = Mutex()

    // ---- deletes ----------------------------------------------------------
    // Each delete runs the remote call under the sync mutex; a remote failure
    // is only logged, and the local rows are removed either way.

    suspend fun deleteRecipe(recipeId: String, userId: String): Unit = withContext(Dispatchers.IO) {
        // Kotlin's Mutex isn't reentrant, so code inside this lock must not call another method
        // that takes syncMutex.
        syncMutex.withLock {
            runCatching { remote.deleteRecipe(recipeId, userId) }
                .onFailure { logSync("delete recipe $recipeId", it) }
            db.recipeDao().deleteByIds(listOf(recipeId))
        }
    }

    suspend fun deleteCookbook(cookbookId: String, userId: String): Unit = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            runCatching { remote.deleteCookbook(cookbookId, userId) }
                .onFailure { logSync("delete cookbook $cookbookId", it) }
            db.cookbookDao().deleteByIds(listOf(cookbookId))
        }
    }

    /** Batch delete multiple recipes. */
    suspend fun deleteRecipes(recipeIds: List<String>, userId: String): Unit = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            // Remote deletes run one by one under the lock, and one failure doesn't stop the rest.
            recipeIds.forEach { id ->
                runCatching { remote.deleteRecipe(id, userId) }
                    .onFailure { logSync("delete recipe $id", it) }
            }
            // An empty list skips the local call; the loop above already did nothing.
            if (recipeIds.isNotEmpty()) db.recipeDao().deleteByIds(recipeIds)
        }
    }

}
