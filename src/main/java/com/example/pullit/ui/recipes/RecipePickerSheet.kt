/*
 * Shows the saved recipes in a bottom sheet and lets the user narrow them with a search field. The
 * recipe list comes from the database as a collected stream, and the typed query lives in local
 * state. Both feed one remembered filter, which the lazy list and the empty-state text read. A tap
 * only calls onPick with that recipe; dismissing goes through onDismiss.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Recipe
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.components.IOSModalBottomSheet
import com.example.pullit.ui.theme.textSecondary

/**
 * Bottom sheet listing the saved recipes, filtered by a search field; tapping one hands it to
 * onPick. The caller closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecipePickerSheet(onDismiss: () -> Unit, onPick: (Recipe) -> Unit) {
    val strings = LocalStrings.current
    // The context is only used to reach the database singleton.
    val context = LocalContext.current
    // Without remember, each recomposition would call getAll() again and collectAsState would
    // restart on a new stream. Until the first emission the list is empty, so the empty-state text
    // shows briefly even when recipes exist.
    val allRecipes by remember { AppDatabase.getInstance(context).recipeDao().getAll() }
        .collectAsState(initial = emptyList())
    // The query survives recomposition but starts empty again each time the sheet enters
    // composition.
    var query by remember { mutableStateOf("") }
    // Matches the title ignoring case; a blank query keeps every recipe.
    val recipes = remember(allRecipes, query) {
        // Only the query is trimmed; the titles are not. For example, "  soup " becomes "soup" and
        // matches "Tomato Soup", while "   " counts as blank and keeps the whole list.
        allRecipes.filter { query.isBlank() || it.title.contains(query.trim(), ignoreCase = true) }
    }

    IOSModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.background
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(strings.searchRecipes) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The text sits above the list, and the list is still composed with zero items.
            if (recipes.isEmpty()) {
                Text(strings.noRecipesFound, color = textSecondary, modifier = Modifier.padding(vertical = 24.dp))
            }
            // The height cap keeps a long list scrolling inside the sheet instead of growing it
            // past 480 dp.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                // Rows are addressed by position in the filtered list, so recipes[index] reads the
                // same list that count came from.
                items(
                    count = recipes.size,
                    key = PickerItemKey({ it.id }, recipes),
                    contentType = PickerItemContentType(PickerItemNoContentType, recipes)
                ) { index ->
                    val recipe = recipes[index]
                    // The clickable modifier comes before the padding, so the whole padded row is
                    // the tap target, not just the text.
                    Text(
                        text = recipe.title,
                        fontSize = 16.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(recipe) }
                            .padding(vertical = 14.dp)
                    )
                }
            }
        }
    }
}
