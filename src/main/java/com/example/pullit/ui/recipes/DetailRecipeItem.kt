/*
 * Draws the recipe card for one lazy grid index and wires its tap to open that recipe's detail
 * screen.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.example.pullit.data.model.Recipe

internal class DetailRecipeItem(
    private val items: List<Recipe>,
    private val navController: NavController
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val recipe = items[index]
        // Keying remember on navController and recipe keeps the same click object across
        // recompositions and rebuilds it only when either changes.
        val onClick = remember(navController, recipe) { OpenRecipeAction(navController, recipe) }
        RecipeCardView(recipe, onClick)
    }
}
