/*
 * Forwards each pending recipe id from PublicImportDispatcher to RecipeIdCollector, which
 * navigates to its detail screen.
 */
package com.example.pullit.ui.navigation

import androidx.navigation.NavHostController
import com.example.pullit.service.PublicImportDispatcher

suspend fun collectPendingRecipe(navController: NavHostController) {
    PublicImportDispatcher.pendingRecipeId.collect(RecipeIdCollector(navController))
}
