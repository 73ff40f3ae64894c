/*
 * Two single-method interfaces that the sync code calls to upload local media before pushing a
 * recipe or a cooking log.
 */
package com.example.pullit.data.sync

import com.example.pullit.data.model.CookingLog
import com.example.pullit.data.model.Recipe

/**
 * Uploads a recipe's local images before it is pushed. Returns the recipe pointing at the
 * uploaded URLs, or the same instance when nothing was uploaded.
 */
fun interface RecipeImageUploader {
    /**
     * Returning the same instance lets a caller tell by identity that nothing changed.
     */
    suspend fun uploadFor(recipe: Recipe, userId: String): Recipe
}

/**
 * Uploads a cooking log's staged photos before it is pushed. Returns the updated log, or the
 * same instance when nothing was uploaded.
 */
fun interface CookingLogPhotoUploader {
    suspend fun uploadFor(log: CookingLog, userId: String): CookingLog
}
