/*
 * Turns meal plan items into one grocery list: each item's recipe ingredients are decoded from
 * JSON, scaled by the item's servings over the recipe's, and merged under their trimmed lowercase
 * name. Amounts of a repeated ingredient are combined through GroceryIngredientAmount.merge, the
 * first spelling of a name is kept for display, and each recipe title is recorded once per
 * ingredient.
 */
package com.example.pullit.viewmodel

import com.example.pullit.data.model.Ingredient
import com.example.pullit.data.model.MealPlanItem
import com.example.pullit.data.model.Recipe
import kotlinx.serialization.json.Json

object GroceryListBuilder {
    fun buildMergedIngredients(
        mealPlanItems: List<MealPlanItem>,
        recipes: List<Recipe>,
        json: Json
    ): List<BuiltGroceryIngredient> {
        val recipeMap = recipes.associateBy { it.id }
        val merged = mutableMapOf<String, MutableGroceryIngredient>()

        mealPlanItems.forEach { item ->
            val recipe = item.recipeId?.let(recipeMap::get) ?: return@forEach
            val ingredients = recipe.ingredientsJson?.let {
                // Malformed JSON gives the recipe no ingredients instead of failing the whole
                // list.
                runCatching { json.decodeFromString<List<Ingredient>>(it) }.getOrDefault(emptyList())
            }.orEmpty()

            // Serving 4 from a recipe for 2 gives a ratio of 2.0; a recipe with no positive
            // servings count is left unscaled.
            val ratio = if (recipe.servings > 0) item.servings.toDouble() / recipe.servings.toDouble() else 1.0

            ingredients.forEach { ingredient ->
                val key = ingredient.name.trim().lowercase()
                if (key.isBlank()) return@forEach

                val scaledAmount = scaleAmount(ingredient.amount, ratio)
                val existing = merged[key]
                if (existing == null) {
                    merged[key] = MutableGroceryIngredient(
                        displayName = ingredient.name.trim(),
                        amount = scaledAmount,
                        fromRecipes = mutableListOf(recipe.title)
                    )
                } else {
                    existing.amount = GroceryIngredientAmount.merge(existing.amount, scaledAmount)
                    if (!existing.fromRecipes.contains(recipe.title)) {
                        existing.fromRecipes += recipe.title
                    }
                }
            }
        }

        // A mutableMapOf map keeps insertion order, so lines follow the order in which each name
        // first appears.
        return merged.values.map { BuiltGroceryIngredient(it.displayName, it.amount, it.fromRecipes.toList()) }
    }

    private fun scaleAmount(amount: String, ratio: Double): String {
        if (ratio == 1.0 || amount.isBlank()) return amount
        // For example "1.5 cups" at ratio 2.0 becomes "3 cups"; an amount that does not start with
        // a digit stays as written.
        val match = Regex("^(\\d+\\.?\\d*)(.*)").find(amount.trim())
        if (match != null) {
            val num = match.groupValues[1].toDoubleOrNull()
            val rest = match.groupValues[2]
            if (num != null) {
                return "${formatGroceryNumber(num * ratio)}$rest"
            }
        }
        return amount
    }

    private data class MutableGroceryIngredient(
        val displayName: String,
        var amount: String,
        val fromRecipes: MutableList<String>
    )
}
