package com.example.pullit.service

import com.example.pullit.data.model.Ingredient
import com.example.pullit.data.model.Nutrition
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.model.RecipeLabels
import com.example.pullit.data.model.Step
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Converts a public recipe DTO into a local [Recipe] flagged as a public recipe,
 * with its ingredients, steps, nutrition, labels and gallery stored as JSON.
 */
fun PublicRecipeDTO.toRecipe(): Recipe {
    val json = ApiClient.json
    // Missing ingredient or step lists become empty, so ingredientsJson and stepsJson are always a
    // JSON array, "[]" at minimum.
    val ing = (ingredients ?: emptyList()).map {
        Ingredient(name = it.name, quantity = it.amount, section = it.section)
    }
    // Steps are stored sorted by order, whatever order the DTO lists them in.
    val stps = (steps ?: emptyList()).sortedBy { it.order }.map {
        Step(
            order = it.order,
            instruction = it.instruction,
            imageUrls = listOfNotNull(it.imageUrl)
        )
    }
    // Absent nutrient values become empty strings; nutritionJson is null only when the whole
    // nutrition block is absent.
    val nutr = nutrition?.let {
        Nutrition(
            calories = it.calories?.toString() ?: "",
            protein = it.protein?.toString() ?: "",
            fat = it.fat?.toString() ?: "",
            carbs = it.carbs?.toString() ?: ""
        )
    }
    val labelsObj = labels?.let {
        RecipeLabels(cuisine = it.cuisine, mealType = it.mealType, goals = it.tags ?: emptyList())
    }
    // One timestamp so createdAt, updatedAt and firstSeenAt are exactly equal.
    val now = System.currentTimeMillis()
    // A new random id on every call, so converting the same DTO twice yields two distinct recipes.
    return Recipe(
        id = UUID.randomUUID().toString(),
        title = title,
        imageUrl = coverImage,
        videoUrl = videoUrl,
        description = description,
        prepTime = cookTime,
        cookTime = null,
        calories = calories,
        servings = servings ?: 2,
        nutritionJson = nutr?.let { json.encodeToString(Nutrition.serializer(), nutr) },
        ingredientsJson = json.encodeToString(ListSerializer(Ingredient.serializer()), ing),
        stepsJson = json.encodeToString(ListSerializer(Step.serializer()), stps),
        sourceUrl = sourceUrl,
        servingsUnit = null,
        labelsJson = labelsObj?.let { json.encodeToString(RecipeLabels.serializer(), labelsObj) },
        createdAt = now,
        updatedAt = now,
        isDraft = false,
        coverImagePath = coverImage,
        galleryImageUrls = galleryUrls?.let { JsonArray(it.map { url -> JsonPrimitive(url) }).toString() },
        isPublicRecipe = true,
        firstSeenAt = now
    )
}
