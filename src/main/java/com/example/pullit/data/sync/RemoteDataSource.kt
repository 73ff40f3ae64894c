/*
 * Lists the network calls that sync needs, with fetch, upsert and delete calls for each table.
 * Fetches by userId return personal rows and fetches by groupId return shared-space rows. The
 * ByIds and ForCookbooks variants fetch given rows directly.
 */
package com.example.pullit.data.sync

/**
 * The server side of sync: reads, upserts and deletes on the Supabase tables. Personal rows are
 * found by user_id, shared-space rows by group_id.
 */
interface RemoteDataSource {
    suspend fun fetchRecipes(userId: String): List<SupabaseRecipe>
    suspend fun fetchSharedRecipes(groupId: String): List<SupabaseRecipe>
    suspend fun fetchRecipesByIds(ids: List<String>): List<SupabaseRecipe>
    suspend fun fetchCookbooks(userId: String): List<SupabaseCookbook>
    suspend fun fetchCookbooksByIds(ids: List<String>): List<SupabaseCookbook>
    /** The join rows of the user's own cookbooks. */
    suspend fun fetchCookbookRecipes(userId: String): List<SupabaseCookbookRecipe>
    /**
     * Fetches join rows by cookbook id rather than by owner.
     */
    suspend fun fetchCookbookRecipesForCookbooks(cookbookIds: List<String>): List<SupabaseCookbookRecipe>
    suspend fun fetchMealPlanItems(userId: String): List<SupabaseMealPlanItem>
    suspend fun fetchSharedMealPlanItems(groupId: String): List<SupabaseMealPlanItem>
    suspend fun fetchGroceryItems(userId: String): List<SupabaseGroceryItem>
    suspend fun fetchSharedGroceryItems(groupId: String): List<SupabaseGroceryItem>
    suspend fun fetchCookingLogs(userId: String): List<SupabaseCookingLog>
    /** Active shares of cookbooks that the signed-in user has joined. */
    suspend fun fetchActiveSharedCookbookShares(): List<SupabaseSharedCookbookShare>

    /**
     * Each upsert sends a whole batch of rows in one call.
     */
    suspend fun upsertRecipes(rows: List<SupabaseRecipe>)
    suspend fun upsertCookbooks(rows: List<SupabaseCookbook>)
    suspend fun upsertCookbookRecipes(rows: List<SupabaseCookbookRecipe>)
    suspend fun upsertMealPlanItems(rows: List<SupabaseMealPlanItem>)
    suspend fun upsertGroceryItems(rows: List<SupabaseGroceryItem>)
    suspend fun upsertCookingLogs(rows: List<SupabaseCookingLog>)

    /**
     * Deletes pair the row's id with userId, except deleteCookbookRecipe, which names the join row
     * by its two ids.
     */
    suspend fun deleteRecipe(id: String, userId: String)
    suspend fun deleteCookbook(id: String, userId: String)
    suspend fun deleteCookbookRecipe(cookbookId: String, recipeId: String)
    suspend fun deleteCookbookRecipesFor(cookbookId: String, userId: String)
    suspend fun deleteMealPlanItem(id: String, userId: String)
    /**
     * Grocery deletes take a batch of ids, or clear every grocery row of the user.
     */
    suspend fun deleteGroceryItems(ids: List<String>, userId: String)
    suspend fun deleteAllGroceryItems(userId: String)
    suspend fun deleteCookingLog(id: String, userId: String)
}
