package com.example.pullit.data.sync

import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Cookbook
import com.example.pullit.data.model.Recipe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SyncEngine(
    private val db: AppDatabase,
    private val remote: RemoteDataSource,
    private val imageUploader: RecipeImageUploader,
) {
    // Lets only one sync operation run at a time.
    private val syncMutex = Mutex()

    suspend fun pushRecipe(recipe: Recipe, userId: String): Unit = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            // upload the image first; a changed copy is stored locally, still dirty, before the push
            val uploaded = runCatching { imageUploader.uploadFor(recipe, userId) }.getOrDefault(recipe)
            // Compares by reference, so any new instance from the uploader is saved, even if equal
            // to the input.
            if (uploaded !== recipe) db.recipeDao().upsert(uploaded.copy(isDirty = true))
            remote.upsertRecipes(listOf(uploaded.toSupabase(userId)))
            // Reached only if the remote upsert returned; a thrown push leaves the row dirty.
            db.recipeDao().markClean(listOf(uploaded.id))
        }
    }

    suspend fun pushCookbook(cookbook: Cookbook, userId: String): Unit = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            remote.upsertCookbooks(listOf(cookbook.toSupabase(userId)))
            db.cookbookDao().markClean(listOf(cookbook.id))
        }
    }

}
