package com.example.pullit.ui.recipes

import com.example.pullit.data.model.Cookbook
import com.example.pullit.viewmodel.RecipeListViewModel

/**
 * Calls [RecipeListViewModel.addSelectedToCookbook] to add the selected recipes to [cookbook],
 * passing its [Cookbook.id].
 *
 * @param model [RecipeListViewModel] whose function we call
 * @param cookbook [Cookbook] we are to add to
 */
internal suspend fun addSelectedToCookbook(model: RecipeListViewModel, cookbook: Cookbook) {
    // Suspends until the model call returns; only cookbook.id is passed, other fields unused.
    model.addSelectedToCookbook(cookbook.id)
}
