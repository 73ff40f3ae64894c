package com.example.pullit.data.sync

import com.example.pullit.data.local.AppDatabase

// Excerpt: this file shows part of the SyncEngine class. It pushes each locally changed
// table (recipes, cookbooks, meal plan items, grocery items, cooking logs) to the remote store.
// Members used here but declared in other parts:
// private suspend fun pushCookbookRecipesInternal(cookbookId: String, recipeIds: List<String>, userId: String)
// private fun readRecipeIds(cookbook: Cookbook): List<String>
// fun logSync(stage: String, t: Throwable)
class SyncEngine(internal val db: AppDatabase, internal val remote: RemoteDataSource, private val imageUploader: RecipeImageUploader, private val cookingLogPhotoUploader: CookingLogPhotoUploader) {

    /**
     * Each table is pushed in its own runCatching, so a failure in one is logged and the remaining
     * tables are still pushed. Nothing is thrown to the caller.
     */
    private suspend fun pushAllInternal(userId: String) {
        runCatching {
            val dirtyRecipes = db.recipeDao().getDirty()
            if (dirtyRecipes.isNotEmpty()) {
                // Upload any un-uploaded local photos first. A recipe that comes
                // back changed is saved locally, then the whole batch is pushed
                // and marked clean.
                val withPhotos = dirtyRecipes.map { recipe ->
                    val updated = runCatching { imageUploader.uploadFor(recipe, userId) }
                        .getOrDefault(recipe)
                    // A failed upload falls back to the same instance, so the identity check
                    // catches only a real change. The changed row is stored dirty so its new photo
                    // data stays local even if the remote push below fails.
                    if (updated !== recipe) {
                        db.recipeDao().upsert(updated.copy(dirty = true))
                    }
                    updated
                }
                remote.upsertRecipes(withPhotos.map { it.toSupabase(userId) })
                // Reached only if the remote upsert did not throw. Otherwise every recipe in the
                // batch stays dirty for the next sync.
                db.recipeDao().markClean(withPhotos.map { it.id })
            }
        }.onFailure { logSync("push recipes", it) }

        runCatching {
            val dirtyCookbooks = db.cookbookDao().getDirty()
            if (dirtyCookbooks.isNotEmpty()) {
                remote.upsertCookbooks(dirtyCookbooks.map { it.toSupabase(userId) })
                // Push cookbook_recipes for every dirty cookbook before clearing
                // their dirty flag. Must not catch exceptions here: if the network
                // fails the cookbook should remain dirty so it retries next sync.
                dirtyCookbooks.forEach { cookbook ->
                    val recipeIds = readRecipeIds(cookbook)
                    // One failing cookbook leaves the whole batch dirty, including ones already
                    // pushed, so all of them are upserted again next time.
                    pushCookbookRecipesInternal(cookbook.id, recipeIds, userId)
                }
                db.cookbookDao().markClean(dirtyCookbooks.map { it.id })
            }
        }.onFailure { logSync("push cookbooks", it) }

        // Meal-plan items are pushed before cooking logs.
        runCatching {
            val dirtyItems = db.mealPlanDao().getDirty()
            if (dirtyItems.isNotEmpty()) {
                remote.upsertMealPlanItems(dirtyItems.map { it.toSupabase(userId) })
                db.mealPlanDao().markClean(dirtyItems.map { it.id })
            }
        }.onFailure { logSync("push meal_plan_items", it) }

        runCatching {
            val dirty = db.groceryDao().getDirty()
            if (dirty.isNotEmpty()) {
                remote.upsertGroceryItems(dirty.map { it.toSupabase(userId) })
                db.groceryDao().markClean(dirty.map { it.id })
            }
        }.onFailure { logSync("push grocery_items", it) }

        // cook history last: photo upload first, then the rows.
        runCatching {
            val dirtyLogs = db.cookingLogDao().getDirty()
            if (dirtyLogs.isNotEmpty()) {
                val withPhotos = dirtyLogs.map { log ->
                    val updated = runCatching { cookingLogPhotoUploader.uploadFor(log, userId) }
                        .getOrDefault(log)
                    // As with recipes, a failed photo upload still pushes the row, and the updated
                    // log stays dirty until the remote upsert succeeds.
                    if (updated !== log) {
                        db.cookingLogDao().upsert(updated.copy(dirty = true))
                    }
                    updated
                }
                remote.upsertCookingLogs(withPhotos.map { it.toSupabase(userId) })
                db.cookingLogDao().markClean(withPhotos.map { it.id })
            }
        }.onFailure { logSync("push cooking_logs", it) }
    }

}
