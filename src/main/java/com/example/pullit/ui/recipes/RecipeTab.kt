/*
 * Two recipe screen tabs: all recipes and cookbooks.
 */
package com.example.pullit.ui.recipes

internal enum class RecipeTab {
    ALL_RECIPES,
    COOKBOOKS
}
