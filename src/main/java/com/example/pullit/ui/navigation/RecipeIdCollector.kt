/*
 * Turns each emitted recipe id into navigation to its detail screen, clearing the dispatcher's
 * replay first.
 */
package com.example.pullit.ui.navigation

import androidx.navigation.NavHostController
import com.example.pullit.service.PublicImportDispatcher
import kotlinx.coroutines.flow.FlowCollector

class RecipeIdCollector(
    private val navController: NavHostController
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Cleared before navigating, so a navigate call that throws still leaves the replay
        // cleared.
        PublicImportDispatcher.clearReplay()
        navController.navigate(Screen.RecipeDetail.createRoute(value))
    }
}
