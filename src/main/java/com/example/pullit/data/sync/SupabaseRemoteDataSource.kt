/*
 * Turns each RemoteDataSource call into Postgrest requests on the table names kept in the
 * companion object and decodes the returned rows into the @Serializable row classes. Reads filter
 * by user_id, by group_id for the shared space, or by a list of ids, and writes are batch upserts.
 * No state is kept here. Only fetchCookbookRecipes chains requests, reading a user's cookbooks
 * before their recipe links.
 */
package com.example.pullit.data.sync

import com.example.pullit.auth.SupabaseManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from

/**
 * [RemoteDataSource] on supabase-kt's Postgrest, through the one client of [SupabaseManager].
 * Rows are upserted on their primary key; deletes of a user's own rows also match user_id.
 */
class SupabaseRemoteDataSource : RemoteDataSource {
    /**
     * A getter rather than a stored value, so each request uses whatever client SupabaseManager
     * holds at the time of the call.
     */
    private val client get() = SupabaseManager.client

    override suspend fun fetchRecipes(userId: String): List<SupabaseRecipe> =
        client.from(RECIPES).select { filter { eq("user_id", userId) } }.decodeList()

    override suspend fun fetchSharedRecipes(groupId: String): List<SupabaseRecipe> =
        client.from(RECIPES).select { filter { eq("group_id", groupId) } }.decodeList()

    /**
     * An empty id list returns at once and sends no request. Otherwise one request matches every
     * id in the list, so ids [a, b] give at most two rows.
     */
    override suspend fun fetchRecipesByIds(ids: List<String>): List<SupabaseRecipe> =
        if (ids.isEmpty()) emptyList()
        else client.from(RECIPES).select { filter { isIn("id", ids) } }.decodeList()

    override suspend fun fetchCookbooks(userId: String): List<SupabaseCookbook> =
        client.from(COOKBOOKS).select { filter { eq("user_id", userId) } }.decodeList()

    override suspend fun fetchCookbooksByIds(ids: List<String>): List<SupabaseCookbook> =
        if (ids.isEmpty()) emptyList()
        else client.from(COOKBOOKS).select { filter { isIn("id", ids) } }.decodeList()

    /**
     * This takes two round trips: the user's cookbooks are fetched first and their ids feed the
     * link query. A user with no cookbooks gets an empty list after that first request alone.
     */
    override suspend fun fetchCookbookRecipes(userId: String): List<SupabaseCookbookRecipe> =
        fetchCookbookRecipesForCookbooks(fetchCookbooks(userId).map { it.id })

    override suspend fun fetchCookbookRecipesForCookbooks(cookbookIds: List<String>): List<SupabaseCookbookRecipe> =
        if (cookbookIds.isEmpty()) emptyList()
        else client.from(COOKBOOK_RECIPES).select { filter { isIn("cookbook_id", cookbookIds) } }.decodeList()

    override suspend fun fetchMealPlanItems(userId: String): List<SupabaseMealPlanItem> =
        client.from(MEAL_PLAN_ITEMS).select { filter { eq("user_id", userId) } }.decodeList()

    override suspend fun fetchSharedMealPlanItems(groupId: String): List<SupabaseMealPlanItem> =
        client.from(MEAL_PLAN_ITEMS).select { filter { eq("group_id", groupId) } }.decodeList()

    override suspend fun fetchGroceryItems(userId: String): List<SupabaseGroceryItem> =
        client.from(GROCERY_ITEMS).select { filter { eq("user_id", userId) } }.decodeList()

    override suspend fun fetchSharedGroceryItems(groupId: String): List<SupabaseGroceryItem> =
        client.from(GROCERY_ITEMS).select { filter { eq("group_id", groupId) } }.decodeList()

    override suspend fun fetchCookingLogs(userId: String): List<SupabaseCookingLog> =
        client.from(COOKING_LOGS).select { filter { eq("user_id", userId) } }.decodeList()

    /**
     * The user comes from the current auth session rather than from a parameter, and when signed
     * out the call returns an empty list without querying. Both filters must hold, so the user's
     * inactive shares are left out.
     */
    override suspend fun fetchActiveSharedCookbookShares(): List<SupabaseSharedCookbookShare> {
        val userId = client.auth.currentUserOrNull()?.id ?: return emptyList()
        return client.from(SHARED_COOKBOOK_SHARES).select {
            filter {
                eq("user_id", userId)
                eq("is_active", true)
            }
        }.decodeList()
    }

    /**
     * Empty batches are skipped. onConflict on id turns a row whose id already exists into an
     * update, so pushing the same rows twice leaves one copy of each.
     */
    override suspend fun upsertRecipes(rows: List<SupabaseRecipe>) {
        if (rows.isNotEmpty()) client.from(RECIPES).upsert(rows) { onConflict = "id" }
    }

    override suspend fun upsertCookbooks(rows: List<SupabaseCookbook>) {
        if (rows.isNotEmpty()) client.from(COOKBOOKS).upsert(rows) { onConflict = "id" }
    }

    override suspend fun upsertCookbookRecipes(rows: List<SupabaseCookbookRecipe>) {
        // Link rows have no id of their own, so the conflict target is the cookbook_id,recipe_id
        // pair. Adding a recipe that is already in the cookbook updates that row instead of adding
        // a second one.
        if (rows.isNotEmpty()) client.from(COOKBOOK_RECIPES).upsert(rows) { onConflict = "cookbook_id,recipe_id" }
    }

    override suspend fun upsertMealPlanItems(rows: List<SupabaseMealPlanItem>) {
        if (rows.isNotEmpty()) client.from(MEAL_PLAN_ITEMS).upsert(rows) { onConflict = "id" }
    }

    override suspend fun upsertGroceryItems(rows: List<SupabaseGroceryItem>) {
        if (rows.isNotEmpty()) client.from(GROCERY_ITEMS).upsert(rows) { onConflict = "id" }
    }

    override suspend fun upsertCookingLogs(rows: List<SupabaseCookingLog>) {
        if (rows.isNotEmpty()) client.from(COOKING_LOGS).upsert(rows) { onConflict = "id" }
    }

    override suspend fun deleteRecipe(id: String, userId: String) {
        // Both id and user_id must match, so an id owned by another user removes nothing.
        client.from(RECIPES).delete { filter { eq("id", id); eq("user_id", userId) } }
    }

    override suspend fun deleteCookbook(id: String, userId: String) {
        client.from(COOKBOOKS).delete { filter { eq("id", id); eq("user_id", userId) } }
    }

    override suspend fun deleteCookbookRecipe(cookbookId: String, recipeId: String) {
        client.from(COOKBOOK_RECIPES).delete { filter { eq("cookbook_id", cookbookId); eq("recipe_id", recipeId) } }
    }

    override suspend fun deleteCookbookRecipesFor(cookbookId: String, userId: String) {
        // Removes every link row of the cookbook, whatever recipe it points to, matching on
        // cookbook_id alone.
        client.from(COOKBOOK_RECIPES).delete { filter { eq("cookbook_id", cookbookId) } }
    }

    // Meal-plan and grocery rows may belong to the shared space, so they are matched by id alone.
    override suspend fun deleteMealPlanItem(id: String, userId: String) {
        client.from(MEAL_PLAN_ITEMS).delete { filter { eq("id", id) } }
    }

    override suspend fun deleteGroceryItems(ids: List<String>, userId: String) {
        if (ids.isNotEmpty()) client.from(GROCERY_ITEMS).delete { filter { isIn("id", ids) } }
    }

    override suspend fun deleteAllGroceryItems(userId: String) {
        // Clears only rows whose user_id is userId; rows stored under another user_id stay.
        client.from(GROCERY_ITEMS).delete { filter { eq("user_id", userId) } }
    }

    override suspend fun deleteCookingLog(id: String, userId: String) {
        client.from(COOKING_LOGS).delete { filter { eq("id", id); eq("user_id", userId) } }
    }

    private companion object {
        const val RECIPES = "recipes"
        const val COOKBOOKS = "cookbooks"
        const val COOKBOOK_RECIPES = "cookbook_recipes"
        const val MEAL_PLAN_ITEMS = "meal_plan_items"
        const val GROCERY_ITEMS = "grocery_items"
        const val COOKING_LOGS = "cooking_logs"
        const val SHARED_COOKBOOK_SHARES = "shared_cookbook_shares"
    }
}
