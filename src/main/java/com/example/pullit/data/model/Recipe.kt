package com.example.pullit.data.model

/**
 * A stored recipe, one row of the recipes table. The fields follow the table's column order, so a
 * positional constructor call lines up with the schema. Ingredients, steps, nutrition, labels,
 * cookbook ids and gallery URLs are kept as JSON text in their *Json columns.
 */
data class Recipe(
    val id: String,
    val title: String,
    val imageUrl: String? = null,
    val videoUrl: String? = null,
    val desc: String? = null,
    val cookTime: String? = null,
    val calories: String? = null,
    val servings: Int = 2,
    val nutritionJson: String? = null,
    val ingredientsJson: String? = null,
    val stepsJson: String? = null,
    val sourceUrl: String? = null,
    val transcription: String? = null,
    val labelsJson: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val addedAt: Long = System.currentTimeMillis(),
    val favorited: Boolean = false,
    val cookbookIdsJson: String? = null,
    val coverImagePath: String? = null,
    val galleryUrlsJson: String? = null,
    val originalText: String? = null,
    val originalImagePath: String? = null,
    val originalImagePathsJson: String? = null,
    val groupId: String? = null,
    val ownerUserId: String? = null,
    val forkedFromRecipeId: String? = null,
    val needsSync: Boolean = false,
    val updatedAt: Long = 0
)
