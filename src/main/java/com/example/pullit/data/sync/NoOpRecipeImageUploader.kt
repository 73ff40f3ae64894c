package com.example.pullit.data.sync

import com.example.pullit.data.model.Recipe

/** Returns the recipe unchanged without uploading anything. */
internal object NoOpRecipeImageUploader : RecipeImageUploader {
    /**
     * Returns the same instance, so no image fields change and userId is ignored.
     */
    override suspend fun uploadFor(recipe: Recipe, userId: String): Recipe = recipe
}
