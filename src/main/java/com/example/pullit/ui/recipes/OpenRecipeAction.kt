/*
 * Click handler that sends the given controller to the detail route built from the recipe's id.
 */
package com.example.pullit.ui.recipes

import androidx.navigation.NavController
import com.example.pullit.data.model.Recipe
import com.example.pullit.ui.navigation.Screen

internal class OpenRecipeAction(
    private val navController: NavController,
    private val recipe: Recipe
) : () -> Unit {
    override fun invoke() = navController.navigate(Screen.RecipeDetail.createRoute(recipe.id))
}
