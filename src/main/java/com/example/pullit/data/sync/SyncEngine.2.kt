package com.example.pullit.data.sync

import com.example.pullit.data.local.AppDatabase

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

class SyncEngine(
    internal val db: AppDatabase,
    internal val remote: RemoteDataSource,
    private val sharedGroupIdProvider: () -> String?,
) {

    /**
     * Stages run in a fixed order: recipes come before cookbooks because the cookbook join step
     * needs the recipe ids. Each stage has its own runCatching, so one failing stage is logged and
     * the later stages still run.
     */
    private suspend fun pullAllInternal(userId: String) {
        // `null` means no shared group is configured, so the shared stages are skipped.
        val sharedGroupId: String? = sharedGroupIdProvider()

        // Pull Recipes. The ids returned by the server are kept for the cookbook join below;
        // a failed fetch yields an empty set.
        val recipeIds = runCatching {
            val remotes = remote.fetchRecipes(userId)
            val personalIds = remotes.map { it.id }
            db.recipeDao().upsertAll(remotes.map { it.toRecipe() })
            // Pruning happens only when the server returned at least one id, so an empty fetch
            // never deletes local rows.
            if (personalIds.isNotEmpty()) deletePersonalNotInSafe(db.recipeDao(), personalIds, userId)
            personalIds.toSet()
        }.onFailure { logSync("pull recipes", it) }.getOrDefault(emptySet())

        val sharedRecipeIds: Set<String> = if (sharedGroupId == null) {
            emptySet()
        } else {
            runCatching {
                val remotes = remote.fetchSharedRecipes(sharedGroupId)
                val groupIds = remotes.map { it.id }
                db.recipeDao().upsertAll(remotes.map { it.toRecipe() })
                if (groupIds.isNotEmpty()) deleteGroupNotInSafe(db.recipeDao(), sharedGroupId, groupIds)
                groupIds.toSet()
            }.onFailure { logSync("pull shared recipes", it) }.getOrDefault(emptySet())
        }

        // Pull Cookbooks
        val cookbookIds = runCatching {
            val remotes = remote.fetchCookbooks(userId)
            val personalIds = remotes.map { it.id }
            db.cookbookDao().upsertAll(remotes.map { it.toCookbook() })
            if (personalIds.isNotEmpty()) deleteNotInSafe(db.cookbookDao(), personalIds, userId)
            personalIds.toSet()
        }.onFailure { logSync("pull cookbooks", it) }.getOrDefault(emptySet())

        // Pull Cookbook Recipes and flatten them into each local cookbook's recipe_ids_json.
        // Only processed when at least one cookbook was pulled.
        runCatching {
            // If the cookbook pull failed or returned nothing, this stage is skipped and every
            // stored recipe_ids_json stays as it is.
            if (cookbookIds.isNotEmpty()) {
                val joinRecipes =
                        remote.fetchCookbookRecipes(userId)
                                .filter { it.cookbookId in cookbookIds }
                // Nothing to reconcile when there are neither recipes nor join rows.
                if (recipeIds.isNotEmpty() || joinRecipes.isNotEmpty()) {
                    // Recipes referenced by join rows that were not part of the recipe pull.
                    val gapRecipeIds = joinRecipes.filter { it.recipeId !in recipeIds }.map { it.recipeId }.toSet()
                    // If the recipe pull failed, recipeIds is empty and every recipe named by a
                    // join row is fetched here by id.
                    val absentRecipeIds = if (gapRecipeIds.isEmpty()) {
                        emptySet()
                    } else {
                        val absent = remote.fetchRecipesByIds(gapRecipeIds.toList())
                        // Store the fetched recipes locally before they are referenced.
                        db.recipeDao().upsertAll(absent.map { it.toRecipe() })
                        absent.map { it.id }.toSet()
                    }
                    // Only ids the server actually returned count as available. For example, with
                    // recipeIds {a, b}, join rows for a, c and d, and only c returned by
                    // fetchRecipesByIds, the cookbook's list becomes [a, c].
                    val availableRecipeIds = recipeIds + absentRecipeIds
                    // Join rows whose recipe is available locally, grouped by cookbook.
                    val joinRowsByCookbook = joinRecipes
                            .filter { it.recipeId in availableRecipeIds }
                            .toJoinMap()
                    // This loops over every local cookbook, not only the pulled ones, so a
                    // cookbook with no join rows is written as "[]".
                    for (cb in db.cookbookDao().getAllList()) {
                        val ids = joinRowsByCookbook[cb.id] ?: emptyList()
                        val newJson = JsonArray(ids.map { JsonPrimitive(it) }).toString()
                        // Compare the stored JSON string — no parse/re-encode.
                        if (cb.recipeIdsJson != newJson) {
                            // Clearing isDirty marks the row as matching the server.
                            db.cookbookDao().upsert(cb.copy(recipeIdsJson = newJson, isDirty = false))
                        }
                    }
                }
            }
        }.onFailure { logSync("pull cookbook_recipes", it) }

        // Pull Meal Plan Items; items that cannot be converted are skipped.
        runCatching {
            val remotes = remote.fetchMealPlanItems(userId)
            val ids = remotes.map { it.id }
            // Rows that fail conversion are not stored. Their ids are still in ids, so any local
            // row with one of those ids is kept by the prune.
            db.mealPlanDao().upsertAll(remotes.mapNotNull { it.toMealPlanItem() })
            if (ids.isNotEmpty()) deletePersonalNotInSafe(db.mealPlanDao(), ids)
        }.onFailure { logSync("pull meal_plan_items", it) }

        if (sharedGroupId != null) {
            runCatching {
                val remotes = remote.fetchSharedMealPlanItems(sharedGroupId)
                val groupIds = remotes.map { it.id }
                db.mealPlanDao().upsertAll(remotes.mapNotNull { it.toMealPlanItem() })
                if (groupIds.isNotEmpty()) deleteGroupNotInSafe(db.mealPlanDao(), sharedGroupId, groupIds)
            }.onFailure { logSync("pull shared meal_plan_items", it) }
        }

        // Pull Grocery Items
        runCatching {
            val remotes = remote.fetchGroceryItems(userId)
            val ids = remotes.map { it.id }
            db.groceryDao().upsertAll(remotes.map { it.toGroceryItem() })
            if (ids.isNotEmpty()) deletePersonalNotInSafe(db.groceryDao(), ids)
        }.onFailure { logSync("pull grocery_items", it) }

        if (sharedGroupId != null) {
            runCatching {
                val remotes = remote.fetchSharedGroceryItems(sharedGroupId)
                val groupIds = remotes.map { it.id }
                db.groceryDao().upsertAll(remotes.map { it.toGroceryItem() })
                if (groupIds.isNotEmpty()) deleteGroupNotInSafe(db.groceryDao(), sharedGroupId, groupIds)
            }.onFailure { logSync("pull shared grocery_items", it) }
        }

        // Pull Cooking Logs
        runCatching {
            val remotes = remote.fetchCookingLogs(userId)
            val ids = remotes.map { it.id }
            db.cookingLogDao().upsertAll(remotes.map { it.toCookingLog() })
            if (ids.isNotEmpty()) deleteNotInSafe(db.cookingLogDao(), ids)
        }.onFailure { logSync("pull cooking_logs", it) }
    }
}
