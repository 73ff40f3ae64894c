/*
 * Renders the recipe card at an index, binding tap and long-press to that recipe and switching the
 * card into selection mode whenever isMultiSelectMode is set.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.pullit.data.model.Recipe

// Recipe card in the grid; the favorite action is hidden while multi-select is active.
class RecipeGridRecipeItem(
    private val items: List<Recipe>,
    private val onRecipeTap: (Recipe) -> Unit,
    private val onRecipeLongPress: (Recipe) -> Unit,
    private val isMultiSelectMode: Boolean,
    private val onFavoriteTap: (Recipe) -> Unit,
    private val selectedRecipeIds: Set<String>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val recipe = items[index]
        // isSelected needs multi-select mode as well as membership, so a recipe id left in
        // selectedRecipeIds shows unselected once the mode is off.
        RecipeCardView(
            recipe = recipe,
            onTap = remember(onRecipeTap, recipe) { { onRecipeTap(recipe) } },
            onLongPress = remember(onRecipeLongPress, recipe) { { onRecipeLongPress(recipe) } },
            onFavoriteTap = when {
                // In multi-select mode no favorite callback is passed, so the card receives null
                // instead.
                !isMultiSelectMode -> remember(onFavoriteTap, recipe) { { onFavoriteTap(recipe) } }
                else -> null
            },
            isSelected = isMultiSelectMode && recipe.id in selectedRecipeIds,
            isSelectionMode = isMultiSelectMode
        )
    }
}
