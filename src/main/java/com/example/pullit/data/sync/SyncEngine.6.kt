package com.example.pullit.data.sync

import com.example.pullit.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

class SyncEngine(
    private val db: AppDatabase,
    private val remote: RemoteDataSource,
    private val imageUploader: RecipeImageUploader,
) {

    private val syncMutex = Mutex()

    // Adds a recipe to a shared cookbook owned by someone else, pushing the recipe and the link
    // to the remote and recording the recipe id in the local cookbook.
    suspend fun addRecipeToJoinedSharedCookbook(
        recipeId: String,
        cookbookId: String,
        userId: String,
    ) = withContext(Dispatchers.IO) {
        // Holding the lock keeps concurrent adds from overwriting each other's recipeIds list.
        syncMutex.withLock {
            val c = db.cookbookDao().getById(cookbookId) ?: return@withContext
            val owner = c.ownerUserId
            // Only cookbooks owned by another user qualify. Unowned or own cookbooks are left
            // untouched.
            if (owner == null || owner == userId) return@withContext
            val recipe = db.recipeDao().getById(recipeId) ?: return@withContext
            // A failed image upload does not block sharing. The recipe is pushed with its current
            // data.
            val uploaded = runCatching { imageUploader.uploadFor(recipe, userId) }.getOrDefault(recipe)
            // Identity check: the upload returns the same instance on failure or when nothing
            // changed. A new instance is saved dirty first, so if the remote push below throws,
            // the row stays dirty.
            if (uploaded !== recipe) {
                db.recipeDao().upsert(uploaded.copy(isDirty = true))
            }
            remote.upsertRecipes(listOf(uploaded.toSupabase(userId)))
            db.recipeDao().markClean(listOf(uploaded.id))
            remote.upsertCookbookRecipes(listOf(SupabaseCookbookRecipe(cookbookId, recipeId)))
            val ids = readRecipeIds(c).toMutableList()
            if (recipeId !in ids) {
                ids.add(recipeId)
                // Stored clean because the link was already pushed above.
                db.cookbookDao().upsert(
                    c.copy(
                        recipeIds = JsonArray(ids.map { JsonPrimitive(it) }).toString(),
                        isDirty = false,
                    )
                )
            }
        }
    }
}
