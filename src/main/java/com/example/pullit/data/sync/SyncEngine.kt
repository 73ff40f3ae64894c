package com.example.pullit.data.sync

import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.local.CookbookDao
import com.example.pullit.data.local.CookingLogDao
import com.example.pullit.data.local.GroceryDao
import com.example.pullit.data.local.MealPlanDao
import com.example.pullit.data.local.RecipeDao
import com.example.pullit.data.model.Cookbook
import com.example.pullit.data.model.CookingLog
import com.example.pullit.data.model.GroceryItem
import com.example.pullit.data.model.MealPlanItem
import com.example.pullit.data.model.Recipe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class SyncEngine(
    private val db: AppDatabase,
    private val remote: RemoteDataSource = SupabaseRemoteDataSource(),
    private val imageUploader: RecipeImageUploader = NoOpRecipeImageUploader,
    private val cookingLogPhotoUploader: CookingLogPhotoUploader = NoOpCookingLogPhotoUploader,
    private val sharedGroupIdProvider: () -> String? = { null }
) {
    // Unknown fields in decoded data are ignored rather than failing.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val syncMutex = Mutex()

    // Under the sync lock: push local changes, then pull own data and joined shared cookbooks.
    suspend fun pullAll(userId: String) {
        withContext(Dispatchers.IO) {
            // Concurrent calls wait for one another here; Mutex is not reentrant, so nothing under
            // this lock may call pullAll again.
            syncMutex.withLock {
                // Pushing first means the server already holds local changes before the pulls read
                // data back.
                pushAllInternal(userId)
                pullAllInternal(userId)
                pullJoinedSharedCookbooksInternal(userId)
            }
        }
    }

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
            val local = db.cookbookDao().getAllList()
            db.cookbookDao().upsertAll(remotes.map { it.toCookbook().keepingLocalOf(local) })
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
                            // Clearing needsSync marks the row as matching the server.
                            db.cookbookDao().upsert(cb.copy(recipeIdsJson = newJson, needsSync = false))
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
            val local = db.mealPlanDao().getAllList()
            db.mealPlanDao().upsertAll(remotes.mapNotNull { it.toMealPlanItem()?.keepingLocalOf(local) })
            if (ids.isNotEmpty()) deletePersonalNotInSafe(db.mealPlanDao(), ids)
        }.onFailure { logSync("pull meal_plan_items", it) }

        if (sharedGroupId != null) {
            runCatching {
                val remotes = remote.fetchSharedMealPlanItems(sharedGroupId)
                val groupIds = remotes.map { it.id }
                val local = db.mealPlanDao().getAllList()
                db.mealPlanDao().upsertAll(remotes.mapNotNull { it.toMealPlanItem()?.keepingLocalOf(local) })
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

    // Runs the full push for a user on the IO dispatcher while holding the sync mutex.
    suspend fun pushAll(userId: String) {
        withContext(Dispatchers.IO) {
            // Concurrent pushAll calls, even for different users, suspend here and run one at a
            // time.
            syncMutex.withLock {
                // This must not lock syncMutex again, or it would wait forever.
                pushAllInternal(userId)
            }
        }
    }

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
                        db.recipeDao().upsert(updated.copy(needsSync = true))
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
                        db.cookingLogDao().upsert(updated.copy(needsSync = true))
                    }
                    updated
                }
                remote.upsertCookingLogs(withPhotos.map { it.toSupabase(userId) })
                db.cookingLogDao().markClean(withPhotos.map { it.id })
            }
        }.onFailure { logSync("push cooking_logs", it) }
    }

    suspend fun pushRecipe(recipe: Recipe, userId: String): Unit = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            // upload the image first; a changed copy is stored locally, still dirty, before the push
            val uploaded = runCatching { imageUploader.uploadFor(recipe, userId) }.getOrDefault(recipe)
            // Compares by reference, so any new instance from the uploader is saved, even if equal
            // to the input.
            if (uploaded !== recipe) db.recipeDao().upsert(uploaded.copy(needsSync = true))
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

    // Adds a recipe to a shared cookbook owned by someone else, pushing the recipe and the link
    // to the remote and recording the recipe id in the local cookbook.
    suspend fun addRecipeToJoinedSharedCookbook(
        recipeId: String,
        cookbookId: String,
        userId: String,
    ) = withContext(Dispatchers.IO) {
        // Holding the lock keeps concurrent adds from overwriting each other's recipeIds list.
        syncMutex.withLock {
            val cookbook = db.cookbookDao().getById(cookbookId) ?: return@withContext
            val owner = cookbook.ownerUserId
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
                db.recipeDao().upsert(uploaded.copy(needsSync = true))
            }
            remote.upsertRecipes(listOf(uploaded.toSupabase(userId)))
            db.recipeDao().markClean(listOf(uploaded.id))
            remote.upsertCookbookRecipes(listOf(SupabaseCookbookRecipe(cookbookId, recipeId)))
            val ids = readRecipeIds(cookbook).toMutableList()
            if (recipeId !in ids) {
                ids.add(recipeId)
                // Stored clean because the link was already pushed above.
                db.cookbookDao().upsert(
                    cookbook.copy(
                        recipeIdsJson = JsonArray(ids.map { JsonPrimitive(it) }).toString(),
                        needsSync = false,
                    )
                )
            }
        }
    }

    // -------------------------------------------------------------------------
    // Joined shared cookbooks
    // -------------------------------------------------------------------------

    /**
     * Pulls the shared cookbooks the user has joined, holding the sync mutex.
     */
    suspend fun pullJoinedSharedCookbooks(
        userId: String,
    ) = withContext(Dispatchers.IO) {
        // Mutex is not reentrant, so the internal call must not lock it again.
        syncMutex.withLock { pullJoinedSharedCookbooksInternal(userId) }
    }

    /**
     * For a cookbook owned by another user: deletes the recipe remotely, then
     * removes its id from the local row.
     */
    suspend fun removeRecipeFromJoinedSharedCookbook(
        recipeId: String,
        cookbookId: String,
        userId: String,
    ) = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            val cookbook = db.cookbookDao().getById(cookbookId) ?: return@withLock
            // Only cookbooks owned by another user; a null owner or the user's own cookbook is
            // left unchanged.
            if (cookbook.ownerUserId == null || cookbook.ownerUserId == userId) return@withLock

            // The remote delete runs first, so if it throws, the lock is released and the local
            // row keeps the id.
            remote.deleteCookbookRecipe(cookbookId, recipeId)

            // Drops every copy of the id, e.g. ["r1","r2","r1"] minus "r1" gives ["r2"].
            val updatedIds = readRecipeIds(cookbook).filter { it != recipeId }
            val updatedJson = JsonArray(updatedIds.map { JsonPrimitive(it) }).toString()
            db.cookbookDao().upsert(cookbook.copy(recipeIdsJson = updatedJson, needsSync = false))
        }
    }

    /**
     * Pull cookbooks that other users have shared with this user and create full local relationship sets.
     * Local cookbooks owned by other users that are no longer shared are removed.
     */
    private suspend fun pullJoinedSharedCookbooksInternal(userId: String) {
        val shares = remote.fetchActiveSharedCookbookShares()
        val sharedCookbookIds = shares.map { it.cookbookId }.toSet()
        val sharedCookbooks = if (sharedCookbookIds.isEmpty()) emptyList() else
            remote.fetchCookbooksByIds(sharedCookbookIds.toList())
            .filter { it.id in sharedCookbookIds && it.userId != userId }

        val sharedCookbookIdSet = sharedCookbooks.map { it.id }.toSet()

        val relations = remote.fetchCookbookRecipesForCookbooks(sharedCookbookIdSet.toList())
        val recipeIds = relations.map { it.recipeId }.toSet()
        if (recipeIds.isNotEmpty()) {
            db.recipeDao().upsertAll(
                remote.fetchRecipesByIds(recipeIds.toList()).map { it.toRecipe() }
            )
        }

        val relsMap = relations.toJoinMap()

        val localCookbooks = db.cookbookDao().getAllList()
        val staleSharedCookbooks = localCookbooks.filter { local ->
            val owner = local.ownerUserId
            // A null owner counts as this user's own cookbook, so it is never deleted here. Only
            // cookbooks owned by someone else and no longer shared are removed.
            owner != null && owner != userId && local.id !in sharedCookbookIdSet
        }
        staleSharedCookbooks.forEach { stale ->
            db.cookbookDao().deleteById(stale.id)
        }

        sharedCookbooks.forEach { sharedCb ->
            val ids = relsMap[sharedCb.id] ?: emptyList()
            // Membership is stored as a JSON array string, e.g. ["r1","r2"]. A cookbook with no
            // relations gets "[]".
            val idsJson = JsonArray(ids.map { JsonPrimitive(it) }).toString()
            db.cookbookDao().upsert(
                sharedCb.toCookbook().keepingLocalOf(localCookbooks).copy(
                    recipeIdsJson = idsJson,
                    ownerUserId = sharedCb.userId,
                    needsSync = false,
                )
            )
        }
    }

    /** Upload a cookbook's recipe membership under the sync lock. */
    suspend fun pushCookbookRecipes(cookbookId: String, recipeIds: List<String>, userId: String) = withContext(Dispatchers.IO) {
        // Kotlin's Mutex is not reentrant, so the internal push must not take this lock again.
        syncMutex.withLock { pushCookbookRecipesInternal(cookbookId, recipeIds, userId) }
    }

    /**
     * Replaces a cookbook's recipe links: deletes all of the cookbook's remote links,
     * then upserts one link per id in [recipeIds]. Does not take [syncMutex].
     */
    private suspend fun pushCookbookRecipesInternal(cookbookId: String, recipeIds: List<String>, userId: String) {
        // Deleting first means recipes dropped from recipeIds disappear remotely. An empty list
        // leaves the cookbook with no links.
        remote.deleteCookbookRecipesFor(cookbookId, userId)
        // The upsert is skipped for an empty list, so only the delete runs.
        if (recipeIds.isNotEmpty()) {
            remote.upsertCookbookRecipes(recipeIds.map { SupabaseCookbookRecipe(cookbookId, it) })
        }
    }

    // ── Meal plan ─────────────────────────────────────────────────────────────

    /**
     * Pushes one meal-plan item under [syncMutex] and clears its dirty
     * flag once the upsert succeeds.
     */
    suspend fun pushMealPlanItem(item: MealPlanItem, userId: String) {
        withContext(Dispatchers.IO) {
            syncMutex.withLock {
                remote.upsertMealPlanItems(listOf(item.toSupabase(userId)))
                // This is reached only if the upsert did not throw, so a failed push leaves the
                // row dirty.
                db.mealPlanDao().markClean(listOf(item.id))
            }
        }
    }

    // ── Grocery ───────────────────────────────────────────────────────────────

    /** Upserts grocery items to Supabase. */
    suspend fun pushGroceryItems(items: List<GroceryItem>, userId: String) {
        withContext(Dispatchers.IO) {
            syncMutex.withLock {
                remote.upsertGroceryItems(items.map { it.toSupabase(userId) })
            }
        }
    }

    // ── Cooking logs ──────────────────────────────────────────────────────────

    /**
     * Upserts one cooking log, first letting [CookingLogPhotoUploader] upload its
     * photo. An upload failure is swallowed and the log is pushed unchanged.
     * Marks the row clean on success.
     */
    suspend fun pushCookingLog(log: CookingLog, userId: String) {
        withContext(Dispatchers.IO) {
            syncMutex.withLock {
                val withPhoto = runCatching { cookingLogPhotoUploader.uploadFor(log, userId) }
                    .getOrDefault(log)
                // This is an identity check. If the uploader returned the same instance, or the
                // upload failed, the local write is skipped.
                if (withPhoto !== log) {
                    // Store the uploader's updated log locally, still marked dirty.
                    db.cookingLogDao().upsert(withPhoto.copy(needsSync = true))
                }
                // If this throws, the local copy written above keeps any upload result and stays
                // dirty for a later retry.
                remote.upsertCookingLogs(listOf(withPhoto.toSupabase(userId)))
                db.cookingLogDao().markClean(listOf(withPhoto.id))
            }
        }
    }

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

    private suspend fun deleteMealPlanItemBlock(id: String, userId: String): Unit {
        // A remote failure is only logged; the local row is removed either way.
        runCatching { remote.deleteMealPlanItem(id, userId) }
            .onFailure { logSync("delete meal_plan_item $id", it) }
        db.mealPlanDao().deleteByIds(listOf(id))
    }

    private suspend fun deleteAllMealPlanItemsBlock(userId: String): Unit {
        val ids = db.mealPlanDao().getAllList().map { it.id }
        // A failed remote delete is logged and the loop continues; the local table is cleared
        // regardless.
        for (id in ids) runCatching { remote.deleteMealPlanItem(id, userId) }
            .onFailure { logSync("delete meal_plan_item $id", it) }
        db.mealPlanDao().deleteAll()
    }

    suspend fun deleteMealPlanItem(id: String, userId: String) {
        // syncMutex keeps this from interleaving with other work holding the same lock.
        withContext(Dispatchers.IO) { syncMutex.withLock { deleteMealPlanItemBlock(id, userId) } }
    }

    suspend fun deleteAllMealPlanItems(userId: String) {
        withContext(Dispatchers.IO) { syncMutex.withLock { deleteAllMealPlanItemsBlock(userId) } }
    }

    private suspend fun deleteGroceryItemsBlock(ids: List<String>, userId: String): Unit {
        // A remote failure is not caught here, so it propagates before any local row changes.
        remote.deleteGroceryItems(ids, userId)
        db.groceryDao().deleteByIds(ids)
    }

    suspend fun deleteGroceryItems(ids: List<String>, userId: String) {
        withContext(Dispatchers.IO) { deleteGroceryItemsBlock(ids, userId) }
    }

    /**
     * Grocery item bulk delete: remote failures are logged, local rows are deleted regardless.
     */
    internal suspend fun deleteGroceryItemsWithSync(ids: List<String>, userId: String) {
        if (ids.isEmpty()) return
        syncMutex.withLock {
            // Remote errors are only logged, so local rows are deleted even if remote kept them.
            runCatching { remote.deleteGroceryItems(ids, userId) }
                .onFailure { e -> logSync("delete grocery_items", e) }
            db.groceryDao().deleteByIds(ids)
        }
    }

    /**
     * Focused helper: grocery items push with local clean marking.
     */
    internal suspend fun pushGroceryItemsWithSync(items: List<GroceryItem>, userId: String) {
        if (items.isEmpty()) return
        syncMutex.withLock {
            remote.upsertGroceryItems(items.map { it.toSupabase(userId) })
            // Reached only if the upsert didn't throw, so failed items stay unmarked.
            db.groceryDao().markClean(items.map { it.id })
        }
    }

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
    private fun readRecipeIds(cookbook: Cookbook): List<String> {
        val raw = cookbook.recipeIdsJson ?: return emptyList()
        return runCatching {
            // An element that is an array or object throws, and the whole list comes back empty. A
            // JSON null becomes the string "null".
            json.parseToJsonElement(raw).jsonArray.map { it.jsonPrimitive.content }
        }.getOrDefault(emptyList())
    }

    // ---- prune helpers ------------------------------------------------------
    // Each removes the local rows of one scope whose ids the server no longer returned. "Safe":
    // rows still waiting to be pushed (needsSync) are kept, so an unpushed change is never lost.

    /** Personal recipes: no group, owned by [userId] or not yet owned by anyone. */
    private suspend fun deletePersonalNotInSafe(dao: RecipeDao, ids: List<String>, userId: String) {
        val keep = ids.toSet()
        val stale = dao.getAllList().filter {
            it.id !in keep && !it.needsSync && it.groupId == null &&
                (it.ownerUserId == null || it.ownerUserId == userId)
        }
        if (stale.isNotEmpty()) dao.deleteByIds(stale.map { it.id })
    }

    private suspend fun deletePersonalNotInSafe(dao: MealPlanDao, ids: List<String>) {
        val keep = ids.toSet()
        val stale = dao.getAllList().filter { it.id !in keep && !it.needsSync && it.groupId == null }
        if (stale.isNotEmpty()) dao.deleteByIds(stale.map { it.id })
    }

    private suspend fun deletePersonalNotInSafe(dao: GroceryDao, ids: List<String>) {
        val keep = ids.toSet()
        val stale = dao.getAllList().filter { it.id !in keep && !it.needsSync && it.groupId == null }
        if (stale.isNotEmpty()) dao.deleteByIds(stale.map { it.id })
    }

    /** Rows of the shared group [groupId] only. */
    private suspend fun deleteGroupNotInSafe(dao: RecipeDao, groupId: String, ids: List<String>) {
        val keep = ids.toSet()
        val stale = dao.getAllList().filter { it.id !in keep && !it.needsSync && it.groupId == groupId }
        if (stale.isNotEmpty()) dao.deleteByIds(stale.map { it.id })
    }

    private suspend fun deleteGroupNotInSafe(dao: MealPlanDao, groupId: String, ids: List<String>) {
        val keep = ids.toSet()
        val stale = dao.getAllList().filter { it.id !in keep && !it.needsSync && it.groupId == groupId }
        if (stale.isNotEmpty()) dao.deleteByIds(stale.map { it.id })
    }

    private suspend fun deleteGroupNotInSafe(dao: GroceryDao, groupId: String, ids: List<String>) {
        val keep = ids.toSet()
        val stale = dao.getAllList().filter { it.id !in keep && !it.needsSync && it.groupId == groupId }
        if (stale.isNotEmpty()) dao.deleteByIds(stale.map { it.id })
    }

    /** The user's own cookbooks; joined shared cookbooks (owned by others) are left alone. */
    private suspend fun deleteNotInSafe(dao: CookbookDao, ids: List<String>, userId: String) {
        val keep = ids.toSet()
        val stale = dao.getAllList().filter {
            it.id !in keep && !it.needsSync && (it.ownerUserId == null || it.ownerUserId == userId)
        }
        if (stale.isNotEmpty()) dao.deleteByIds(stale.map { it.id })
    }

    private suspend fun deleteNotInSafe(dao: CookingLogDao, ids: List<String>) {
        val keep = ids.toSet()
        val stale = dao.getAllList().filter { it.id !in keep && !it.needsSync }
        if (stale.isNotEmpty()) dao.deleteByIds(stale.map { it.id })
    }

    // sortOrder and calendarEventId are held only on this device: a pulled row that exists
    // locally keeps them.
    private fun Cookbook.keepingLocalOf(local: List<Cookbook>): Cookbook =
        local.find { it.id == id }?.let { copy(sortOrder = it.sortOrder) } ?: this

    private fun MealPlanItem.keepingLocalOf(local: List<MealPlanItem>): MealPlanItem =
        local.find { it.id == id }?.let { copy(calendarEventId = it.calendarEventId) } ?: this

    private fun logSync(stage: String, t: Throwable) {
        System.err.println("[SyncEngine] $stage failed: ${t.message}")
    }
}
