/*
 * Shows one cookbook from the shared recipe list view model. The cookbook is looked up by id in
 * the collected cookbooks, and its recipe ids are resolved against the collected recipes, so the
 * grid updates whenever either flow emits. The header offers back and delete; delete asks first
 * through a confirmation dialog and leaves the screen only after the view model has removed the
 * cookbook.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.pullit.ui.LocalStrings
import com.example.pullit.viewmodel.RecipeListViewModel
import kotlinx.coroutines.launch

/** One cookbook's recipes as a grid, in the cookbook's order; a tap opens the recipe. */
@Composable
fun CookbookDetailScreen(cookbookId: String, navController: NavHostController) {
    val strings = LocalStrings.current
    val viewModel: RecipeListViewModel = viewModel()
    val cookbooks by viewModel.cookbooks.collectAsState()
    val allRecipes by viewModel.recipes.collectAsState()
    // Null while the cookbook is not in the list, for instance once it is deleted; the title then
    // shows empty and the grid falls back to the empty state.
    val cookbook = cookbooks.firstOrNull { it.id == cookbookId }
    // Ids whose recipe is not (yet) stored locally are left out.
    val recipes = remember(cookbook, allRecipes) {
        val byId = allRecipes.associateBy { it.id }
        // Example: ids [a, b, c] with only a and c stored give [a, c].
        cookbook?.let { viewModel.recipeIdsOf(it) }.orEmpty().mapNotNull { byId[it] }
    }
    val scope = rememberCoroutineScope()
    var confirmDelete by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, strings.back) }
            Text(cookbook?.title.orEmpty(), fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Delete only raises the confirmation flag; nothing is removed until the dialog's
            // action runs.
            IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Outlined.Delete, strings.delete) }
        }
        if (recipes.isEmpty()) {
            EmptyState(strings.emptyCookbook, strings.addRecipesFromCollection)
        } else {
            val recipeItem = DetailRecipeItem(recipes, navController)
            // Two fixed columns, and every item spans one of them; count, key, span and content
            // type are all built from the same recipes list, so their indices line up.
            LazyVerticalGrid(columns = GridCells.Fixed(2), contentPadding = PaddingValues(10.dp), modifier = Modifier.fillMaxSize()) {
                items(
                    count = recipes.size,
                    key = DetailItemKey({ it.id }, recipes),
                    span = DetailItemSpan({ GridItemSpan(1) }, recipes),
                    contentType = DetailItemContentType(DetailItemNoContentType, recipes),
                ) { index -> with(recipeItem) { Content(index) } }
            }
        }
    }

    // The first lambda clears this flag to close the dialog; the trailing one starts the delete.
    if (confirmDelete) {
        // The back step waits for the delete: the view model goes with this screen.
        ConfirmDeleteDialog(cookbook?.title, strings.cannotUndo, { confirmDelete = false }) {
            // The coroutine belongs to this composition's scope, so leaving the screen before the
            // delete returns cancels it.
            scope.launch {
                viewModel.deleteCookbook(cookbookId)
                navController.popBackStack()
            }
        }
    }
}
