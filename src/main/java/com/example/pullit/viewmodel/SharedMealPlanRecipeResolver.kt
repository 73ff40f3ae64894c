package com.example.pullit.viewmodel

import com.example.pullit.data.local.MealPlanDao
import com.example.pullit.data.local.RecipeDao
import com.example.pullit.data.sync.markDirty
import java.util.UUID

internal suspend fun resolveSharedMealPlanRecipeId(
    recipeDao: RecipeDao,
    recipeId: String,
    groupId: String?,
    currentUserId: String?
): String {
    if (groupId == null || currentUserId == null) return recipeId
    val source = recipeDao.getById(recipeId) ?: return recipeId
    if (source.groupId == groupId) {
        if (!source.needsSync || source.forkedFromRecipeId != null) return source.id
        // An unsynced shared original is made private again; the meal plan then points to a
        // shared copy owned by the current user.
        val privateSource = source.copy(groupId = null, needsSync = false)
        recipeDao.upsert(privateSource)
        return existingSharedCopyId(recipeDao, privateSource, groupId, currentUserId)
            ?: createSharedMealPlanRecipeCopy(recipeDao, privateSource, groupId, currentUserId)
    }
    // A recipe owned by someone else is never moved into the group; the current user gets their
    // own copy instead.
    if (source.ownerUserId != null && source.ownerUserId != currentUserId) {
        return existingSharedCopyId(recipeDao, source, groupId, currentUserId)
            ?: createSharedMealPlanRecipeCopy(recipeDao, source, groupId, currentUserId)
    }

    // An ownerless or own recipe is moved into the group in place, so the meal plan keeps the same
    // id.
    val reusableLocalRecipe = source.copy(
        groupId = groupId,
        ownerUserId = currentUserId
    ).markDirty()
    recipeDao.upsert(reusableLocalRecipe)
    return reusableLocalRecipe.id
}

private suspend fun existingSharedCopyId(
    recipeDao: RecipeDao,
    sourceRecipe: com.example.pullit.data.model.Recipe,
    groupId: String,
    currentUserId: String
): String? {
    // Matching on the root original means a recipe that is already a copy finds sibling copies of
    // the same original, not copies of itself.
    val sourceId = sourceRecipe.forkedFromRecipeId ?: sourceRecipe.id
    return recipeDao.getAllList().firstOrNull { candidate ->
        candidate.groupId == groupId &&
            candidate.ownerUserId == currentUserId &&
            candidate.forkedFromRecipeId == sourceId
    }?.id
}

private suspend fun createSharedMealPlanRecipeCopy(
    recipeDao: RecipeDao,
    recipe: com.example.pullit.data.model.Recipe,
    groupId: String,
    currentUserId: String
): String {
    val now = System.currentTimeMillis()
    // New dirty copy in the group, owned by the current user and forked from the original recipe.
    val sharedCopy = recipe.copy(
        id = "rcp_${UUID.randomUUID()}",
        createdAt = now,
        updatedAt = now,
        groupId = groupId,
        ownerUserId = currentUserId,
        forkedFromRecipeId = recipe.forkedFromRecipeId ?: recipe.id
    ).markDirty()
    recipeDao.upsert(sharedCopy)
    return sharedCopy.id
}

/**
 * Makes a shared recipe owned by the current user (or without owner) private again once no shared
 * meal plan entry refers to it any more.
 */
internal suspend fun unshareMealPlanRecipeIfOrphaned(
    recipeDao: RecipeDao,
    mealPlanDao: MealPlanDao,
    recipeId: String,
    currentUserId: String?
) {
    val recipe = recipeDao.getById(recipeId) ?: return
    val groupId = recipe.groupId ?: return
    // && binds tighter than ||, so this returns when there is no user or the recipe belongs to
    // another user.
    if (currentUserId == null || recipe.ownerUserId != null && recipe.ownerUserId != currentUserId) return
    // Only meal plan entries with a group keep the recipe shared.
    if (mealPlanDao.getAllList().any { item -> item.recipeId == recipeId && item.groupId != null }) return

    recipeDao.upsert(recipe.copy(groupId = null).markDirty())
}
