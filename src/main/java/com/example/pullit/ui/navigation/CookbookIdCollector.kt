/*
 * Turns each emitted cookbook id into navigation to its detail screen, clearing the dispatcher's
 * cookbook replay first.
 */
package com.example.pullit.ui.navigation

import androidx.navigation.NavHostController
import com.example.pullit.service.PublicImportDispatcher
import kotlinx.coroutines.flow.FlowCollector

class CookbookIdCollector(
    private val navController: NavHostController
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Cleared before navigating, so a navigate call that throws still leaves the replay
        // cleared.
        PublicImportDispatcher.clearCookbookReplay()
        navController.navigate(Screen.CookbookDetail.createRoute(value))
    }
}
