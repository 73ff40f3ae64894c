/*
 * Wires the app's screens into one Compose NavHost inside a Scaffold whose bottom bar shows only
 * while the current route is one of the three tab routes. Tab routes are plain composable
 * destinations. Every other screen goes through pushed, which wraps it in the swipe-back box, and
 * screens that take an id read it from the back stack entry through arg. Effects keyed on the nav
 * controller and the import view model start the collectors for link and share dispatches once per
 * composition of this function. The import error and update dialogs sit outside the Scaffold.
 */
package com.example.pullit.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.pullit.auth.AuthManager
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.components.iosSwipeBackGesture
import com.example.pullit.ui.cooking.CookingModeScreen
import com.example.pullit.ui.mealplan.GroceryListScreen
import com.example.pullit.ui.mealplan.WeeklyGridScreen
import com.example.pullit.ui.more.MoreScreen
import com.example.pullit.ui.more.PaywallScreen
import com.example.pullit.ui.more.SeatGroupScreen
import com.example.pullit.ui.more.SharedSpaceScreen
import com.example.pullit.ui.recipes.CookbookDetailScreen
import com.example.pullit.ui.recipes.RecipeDetailScreen
import com.example.pullit.ui.recipes.RecipeEditScreen
import com.example.pullit.ui.recipes.RecipesHomeScreen
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.primaryLight
import com.example.pullit.ui.theme.surfaceLight
import com.example.pullit.ui.theme.textSecondary
import com.example.pullit.viewmodel.ImportViewModel
import com.example.pullit.ui.import_recipe.ImportErrorDialog

/** A bottom tab: its route, its label and its icon. */
private class Tab(val screen: Screen, val label: String, val icon: ImageVector)

/**
 * The app's navigation: a NavHost that starts at the recipes home, with bottom tabs for recipes,
 * meal plan and more shown on the tab screens only; every other screen is pushed on top and can be
 * closed by swiping from the left edge. Recipe and cookbook ids dispatched from links, and imports
 * shared into the app, are collected here for the life of the activity, and the update dialog is
 * shown above everything.
 */
@Composable
fun AppNavigation(authManager: AuthManager) {
    /**
     * Remembered, so the same controller and back stack survive recomposition; every effect and
     * tab click below goes through it.
     */
    val navController = rememberNavController()
    val strings = LocalStrings.current
    // Scoped to the activity, so shared-in imports keep running whichever screen shows.
    val importViewModel: ImportViewModel = viewModel()

    /**
     * Keyed on navController, so each collector starts once and is cancelled only when its key
     * changes or this composable leaves composition.
     */
    LaunchedEffect(navController) { collectPendingRecipe(navController) }
    LaunchedEffect(navController) { collectPendingCookbook(navController) }
    LaunchedEffect(importViewModel) { collectPendingImports(importViewModel) }
    /**
     * Composed outside the Scaffold, so the dialog does not depend on which screen or tab is
     * showing.
     */
    ImportErrorDialog(importViewModel)

    /**
     * Rebuilt on every recomposition so the labels follow the current strings.
     */
    val tabs = listOf(
        Tab(Screen.Recipes, strings.allRecipes, Icons.Outlined.MenuBook),
        Tab(Screen.MealPlan, strings.mealPlan, Icons.Outlined.CalendarMonth),
        Tab(Screen.More, strings.more, Icons.Outlined.MoreHoriz),
    )
    val backStackEntry by navController.currentBackStackEntryAsState()
    /**
     * For a screen with a path argument this is the route pattern, not the filled-in path; it is
     * null while there is no back stack entry.
     */
    val currentRoute = backStackEntry?.destination?.route

    Scaffold(
        // Each screen handles the status bar itself; the tab bar handles the navigation bar.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            if (tabs.any { it.screen.route == currentRoute }) {
                // The bar appears only on the three tab routes; a pushed screen hides it because
                // its route matches none of them.
                NavigationBar(containerColor = surfaceLight) {
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = currentRoute == tab.screen.route,
                            onClick = {
                                navController.navigate(tab.screen.route) {
                                    // One copy of each tab, its state kept while another shows.
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    // For example, from More, tapping Meal plan pops back to
                                    // Recipes and saves More's state, so tapping More later
                                    // restores that state instead of building a fresh screen.
                                    // Tapping the tab that is already shown reuses its entry.
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = primary,
                                selectedTextColor = primary,
                                indicatorColor = primaryLight,
                                unselectedIconColor = textSecondary,
                                unselectedTextColor = textSecondary,
                            ),
                        )
                    }
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Recipes.route,
            modifier = Modifier.padding(padding),
        ) {
            // Tab destinations are registered without the swipe-back wrapper, so the edge gesture
            // can't close them.
            composable(Screen.Recipes.route) { RecipesHomeScreen(navController) }
            composable(Screen.MealPlan.route) { WeeklyGridScreen(navController) }
            composable(Screen.More.route) { MoreScreen(authManager, navController) }

            pushed(Screen.GroceryList, navController) { GroceryListScreen(navController) }
            // Sheet-style screens receive only a dismiss callback, which pops the back stack.
            pushed(Screen.SharedSpace, navController) { SharedSpaceScreen(onDismiss = { navController.popBackStack() }) }
            pushed(Screen.Paywall, navController) { PaywallScreen(onDismiss = { navController.popBackStack() }) }
            pushed(Screen.SeatGroup, navController) { SeatGroupScreen(onDismiss = { navController.popBackStack() }) }
            // A missing id argument reaches the screen as an empty string, never null, through
            // arg.
            pushed(Screen.RecipeDetail, navController) { RecipeDetailScreen(it.arg("recipeId"), navController) }
            pushed(Screen.RecipeEdit, navController) { RecipeEditScreen(it.arg("recipeId"), navController) }
            pushed(Screen.CookingMode, navController) { CookingModeScreen(it.arg("recipeId"), navController) }
            pushed(Screen.CookbookDetail, navController) { CookbookDetailScreen(it.arg("cookbookId"), navController) }
        }
    }

    UpdateDialog()
}

/** A screen pushed over the tabs, closed by the iOS-style swipe from the left edge. */
private fun NavGraphBuilder.pushed(
    screen: Screen,
    navController: NavHostController,
    content: @Composable (NavBackStackEntry) -> Unit,
) {
    // The route comes from the Screen, so arguments declared in its route pattern reach content
    // through the entry.
    composable(screen.route) { entry ->
        Box(Modifier.fillMaxSize().iosSwipeBackGesture(navController)) { content(entry) }
    }
}

/** A path argument of the route; string arguments are the default type. */
private fun NavBackStackEntry.arg(name: String): String = arguments?.getString(name).orEmpty()
