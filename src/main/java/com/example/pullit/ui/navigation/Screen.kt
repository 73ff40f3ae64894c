/*
 * Each object ties one screen to its route string for the navigation graph. Routes with a brace
 * placeholder take an id, and their createRoute builds the concrete path to navigate to.
 */
package com.example.pullit.ui.navigation

/**
 * Navigation routes of the app. The three tabs (recipes, meal plan, more) are the top-level
 * routes; the others are pushed on top of them.
 */
sealed class Screen(val route: String) {
    object Recipes : Screen("recipes")
    object MealPlan : Screen("meal_plan")
    object More : Screen("more")
    object GroceryList : Screen("grocery_list")
    object SharedSpace : Screen("shared_space")
    object Paywall : Screen("paywall")
    object SeatGroup : Screen("seat_group")

    object RecipeDetail : Screen("recipe/{recipeId}") {
        /**
         * Fills the placeholder of the route above, e.g. createRoute("42") gives "recipe/42".
         */
        fun createRoute(recipeId: String) = "recipe/$recipeId"
    }

    object RecipeEdit : Screen("recipe/{recipeId}/edit") {
        fun createRoute(recipeId: String) = "recipe/$recipeId/edit"
    }

    object CookingMode : Screen("recipe/{recipeId}/cook") {
        fun createRoute(recipeId: String) = "recipe/$recipeId/cook"
    }

    object CookbookDetail : Screen("cookbook/{cookbookId}") {
        fun createRoute(cookbookId: String) = "cookbook/$cookbookId"
    }
}
