/*
 * Draws the recipes home: a header with filter and add buttons, two tabs, and under them either
 * the recipe grid or the cookbook list. Both tabs read one RecipeListViewModel, collecting its
 * state flows and calling its setters. Filters and selection therefore live in the view model,
 * while dialog flags and drag state live in composition. The grid puts in-flight generation tasks
 * ahead of the filtered recipes. The cookbook list keeps a local copy of the order, so a
 * long-press drag can move rows before the new order is stored.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.pullit.data.model.Cookbook
import com.example.pullit.data.model.Recipe
import com.example.pullit.ui.AppStrings
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.components.IOSModalBottomSheet
import com.example.pullit.ui.import_recipe.ImportSheet
import com.example.pullit.ui.navigation.Screen
import com.example.pullit.ui.rememberParityFeatureStrings
import com.example.pullit.ui.theme.error
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.textSecondary
import com.example.pullit.ui.theme.textTertiary
import com.example.pullit.viewmodel.CalorieFilter
import com.example.pullit.viewmodel.CookTimeFilter
import com.example.pullit.viewmodel.GenerationTask
import com.example.pullit.viewmodel.GenerationTasks
import com.example.pullit.viewmodel.RecipeListViewModel
import kotlinx.coroutines.launch

/**
 * The recipes home: the all-recipes grid and the cookbooks list as two tabs, with the import
 * sheet behind the add button.
 */
@Composable
fun RecipesHomeScreen(navController: NavHostController) {
    val strings = LocalStrings.current
    // viewModel() returns the instance held by the current ViewModelStoreOwner, so both tabs share
    // it and filters and selection survive a tab switch.
    val viewModel: RecipeListViewModel = viewModel()
    var tab by remember { mutableStateOf(RecipeTab.ALL_RECIPES) }
    // Held here rather than in AllRecipesTab, so the panel's open state survives a visit to the
    // cookbooks tab even though the button is hidden there.
    var showFilters by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(strings.pullitRecipes, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (tab == RecipeTab.ALL_RECIPES) {
                IconButton(onClick = { showFilters = !showFilters }) { Icon(Icons.Outlined.FilterList, strings.filters.title) }
            }
            IconButton(onClick = { showImport = true }) { Icon(Icons.Outlined.Add, strings.importRecipe) }
        }
        // selectedTabIndex comes from the enum ordinal, so the Tab calls below must stay in the
        // same order as the RecipeTab entries.
        TabRow(selectedTabIndex = tab.ordinal) {
            Tab(selected = tab == RecipeTab.ALL_RECIPES, onClick = { tab = RecipeTab.ALL_RECIPES }, text = { Text(strings.allRecipes) })
            Tab(selected = tab == RecipeTab.COOKBOOKS, onClick = { tab = RecipeTab.COOKBOOKS }, text = { Text(strings.cookbooks) })
        }
        when (tab) {
            RecipeTab.ALL_RECIPES -> AllRecipesTab(viewModel, navController, showFilters, strings)
            RecipeTab.COOKBOOKS -> CookbooksTab(viewModel, navController, strings)
        }
    }

    // Composed after the Column, so the sheet draws over the screen; its dismiss callback is the
    // only thing that clears the flag.
    if (showImport) ImportSheet(onDismiss = { showImport = false })
}

@Composable
private fun AllRecipesTab(
    viewModel: RecipeListViewModel,
    navController: NavHostController,
    showFilters: Boolean,
    strings: AppStrings,
) {
    val scope = rememberCoroutineScope()
    // The unfiltered list is used only to tell an empty library from filters that hide every
    // recipe.
    val allRecipes by viewModel.recipes.collectAsState()
    val recipes by viewModel.filteredRecipes.collectAsState()
    val tasks by viewModel.generationTasks.collectAsState()
    val cookTimeFilter by viewModel.cookTimeFilter.collectAsState()
    val calorieFilter by viewModel.calorieFilter.collectAsState()
    val selectedTags by viewModel.selectedTags.collectAsState()
    val availableTags by viewModel.availableTags.collectAsState()
    val isSelectionMode by viewModel.isSelectionMode.collectAsState()
    val selectedIds by viewModel.selectedRecipeIds.collectAsState()
    val cookbooks by viewModel.cookbooks.collectAsState()
    // These dialog flags are local to this tab and reset when the user switches to cookbooks and
    // back.
    var showCookbookPicker by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        // toggleSelection can leave selection mode on with nothing selected, so the action buttons
        // check the count rather than the mode.
        if (isSelectionMode) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = viewModel::exitSelection) { Icon(Icons.Outlined.Close, strings.selection.exitSelection) }
                Text(strings.selection.selectedCount(selectedIds.size), modifier = Modifier.weight(1f))
                TextButton(onClick = { showCookbookPicker = true }, enabled = selectedIds.isNotEmpty()) {
                    Text(strings.addToCookbook, color = primary)
                }
                TextButton(onClick = { confirmDelete = true }, enabled = selectedIds.isNotEmpty()) {
                    Text(strings.selection.deleteSelected, color = error)
                }
            }
        }
        if (showFilters) {
            FilterPanel(
                strings = strings,
                cookTimeFilter = cookTimeFilter,
                onCookTimeFilterChange = viewModel::setCookTimeFilter,
                calorieFilter = calorieFilter,
                onCalorieFilterChange = viewModel::setCalorieFilter,
                tags = availableTags,
                selectedTags = selectedTags,
                onTagToggle = viewModel::toggleTag,
            )
        }
        ActiveFilterTagsRow(
            strings = strings,
            cookTimeFilter = cookTimeFilter,
            calorieFilter = calorieFilter,
            selectedTags = selectedTags.toList(),
            onClearCookTime = { viewModel.setCookTimeFilter(CookTimeFilter.ANY) },
            onClearCalories = { viewModel.setCalorieFilter(CalorieFilter.ANY) },
            onClearTag = viewModel::toggleTag,
            onClearAll = viewModel::clearFilters,
        )

        // A running task keeps the grid visible even with zero recipes. With no tasks and an empty
        // library the screen shows the no-saved text. With recipes present but all filtered out it
        // shows the no-results text instead.
        if (recipes.isEmpty() && tasks.isEmpty()) {
            EmptyState(
                if (allRecipes.isEmpty()) strings.noSavedRecipes else strings.noRecipesFound,
                if (allRecipes.isEmpty()) strings.noSavedRecipesHint else strings.noRecipesFoundHint,
            )
        } else {
            // Remembered with navController as its only key; it reads no other composition state,
            // so the same lambda serves every recomposition.
            val onGeneratedRecipeTap: (GenerationTask) -> Unit = remember(navController) {
                { task ->
                    // A finished or failed card goes away on tap; a finished one opens its recipe.
                    if (task.isCompleted || task.isError) {
                        // The whole list value is replaced with a copy lacking this id, which
                        // emits a new list to every collector.
                        GenerationTasks.tasks.value = GenerationTasks.tasks.value.filter { it.id != task.id }
                    }
                    // A task still pending has no recipe, so the tap does nothing; a failed one is
                    // only removed.
                    task.generatedRecipe?.let { navController.navigate(Screen.RecipeDetail.createRoute(it.id)) }
                }
            }
            // Not remembered, so each recomposition captures the current isSelectionMode and the
            // tap follows the mode in force.
            val onRecipeTap: (Recipe) -> Unit = { recipe ->
                if (isSelectionMode) viewModel.toggleSelection(recipe.id)
                else navController.navigate(Screen.RecipeDetail.createRoute(recipe.id))
            }
            // Two fixed columns; every item spans one, so tasks and recipes fill the same cells in
            // one flow.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(10.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Generation tasks first, then the recipes.
                val generating = RecipeGridGeneratingItem(tasks, onGeneratedRecipeTap)
                // Tasks and recipes share one lazy grid, so a task id must never equal a recipe
                // id; the grid rejects duplicate keys.
                items(
                    count = tasks.size,
                    key = RecipeGridKeyLookup({ it.id }, tasks),
                    span = RecipeGridSpanLookup({ _, _ -> GridItemSpan(1) }, tasks),
                    contentType = RecipeGridContentTypeLookup(RecipeGridNoContentType, tasks),
                ) { index -> generating(this, index) }
                // A long press goes through toggleSelection, which also switches selection mode
                // on.
                val recipeItem = RecipeGridRecipeItem(
                    items = recipes,
                    onRecipeTap = onRecipeTap,
                    onRecipeLongPress = { viewModel.toggleSelection(it.id) },
                    isMultiSelectMode = isSelectionMode,
                    onFavoriteTap = { viewModel.toggleFavorite(it) },
                    selectedRecipeIds = selectedIds,
                )
                items(
                    count = recipes.size,
                    key = RecipeGridItemKey({ (it as Recipe).id }, recipes),
                    span = RecipeGridItemSpan({ _, _ -> GridItemSpan(1) }, recipes),
                    contentType = RecipeGridItemContentType(RecipeGridItemNoContentType, recipes),
                ) { index -> recipeItem(this, index) }
            }
        }
    }

    if (showCookbookPicker) {
        AlertDialog(
            onDismissRequest = { showCookbookPicker = false },
            title = { Text(strings.addToCookbook) },
            text = {
                if (cookbooks.isEmpty()) Text(strings.noCookbooksHint, color = textSecondary)
                LazyColumn {
                    // Rows are keyed by cookbook id, so an emission that reorders cookbooks keeps
                    // each row's identity.
                    items(cookbooks.size, key = CookbookListItemKey({ it.id }, cookbooks)) { index ->
                        val cookbook = cookbooks[index]
                        Text(
                            cookbook.title,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The dialog closes first; the add runs in the tab's coroutine
                                // scope, so leaving the dialog does not cancel it.
                                showCookbookPicker = false
                                scope.launch { addSelectedToCookbook(viewModel, cookbook) }
                            }.padding(vertical = 12.dp),
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showCookbookPicker = false }) { Text(strings.cancel) } },
        )
    }
    if (confirmDelete) {
        // ConfirmDeleteDialog calls the dismiss callback before this block, and deleteSelected
        // leaves selection mode only once both deletes are done.
        ConfirmDeleteDialog(null, strings.selection.deleteConfirmBody(selectedIds.size), { confirmDelete = false }) {
            scope.launch { viewModel.deleteSelected() }
        }
    }
}

/** Cook-time, calorie and tag choices, each a row of chips. */
@Composable
private fun FilterPanel(
    strings: AppStrings,
    cookTimeFilter: CookTimeFilter,
    onCookTimeFilterChange: (CookTimeFilter) -> Unit,
    calorieFilter: CalorieFilter,
    onCalorieFilterChange: (CalorieFilter) -> Unit,
    tags: List<String>,
    selectedTags: Set<String>,
    onTagToggle: (String) -> Unit,
) {
    // Both entry lists are built once per composition of the panel, in enum declaration order.
    val cookTimes = remember { CookTimeFilter.entries.toList() }
    val calories = remember { CalorieFilter.entries.toList() }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(strings.filters.cookTime, fontSize = 13.sp, color = textSecondary)
        val cookTimeItem = CookTimeFilterItem(cookTimes, strings, cookTimeFilter, onCookTimeFilterChange)
        LazyRow {
            // Enum names are unique and stable, so they serve as keys directly.
            items(cookTimes.size, key = { cookTimes[it].name }) { index -> cookTimeItem(this, index) }
        }
        Text(strings.filters.calories, fontSize = 13.sp, color = textSecondary)
        val calorieItem = CalorieFilterItem(calories, strings, calorieFilter, onCalorieFilterChange)
        LazyRow {
            items(
                count = calories.size,
                key = CalorieFilterKeyLookup({ it.name }, calories),
                contentType = CalorieFilterContentTypeLookup(CalorieFilterNoContentType, calories),
            ) { index -> calorieItem(this, index) }
        }
        // The tag section appears only when at least one recipe carries a label.
        if (tags.isNotEmpty()) {
            Text(strings.filters.tags, fontSize = 13.sp, color = textSecondary)
            LazyRow {
                items(
                    count = tags.size,
                    key = FilterPanelKey({ it }, tags),
                    contentType = FilterPanelContentType(FilterPanelNull, tags),
                ) { index ->
                    val tag = tags[index]
                    FilterChipView(label = tag, selected = tag in selectedTags, onClick = { onTagToggle(tag) })
                }
            }
        }
    }
}

/** The filters in force as removable tags; hidden when none is set. */
@Composable
private fun ActiveFilterTagsRow(
    strings: AppStrings,
    cookTimeFilter: CookTimeFilter,
    calorieFilter: CalorieFilter,
    selectedTags: List<String>,
    onClearCookTime: () -> Unit,
    onClearCalories: () -> Unit,
    onClearTag: (String) -> Unit,
    onClearAll: () -> Unit,
) {
    // Nothing is composed when no filter is set, so the Clear all button is hidden too.
    if (cookTimeFilter == CookTimeFilter.ANY && calorieFilter == CalorieFilter.ANY && selectedTags.isEmpty()) return
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        LazyRow(Modifier.weight(1f)) {
            if (cookTimeFilter != CookTimeFilter.ANY) {
                // The cook-time chip comes first, then calories, then tags; its close action
                // resets the band to ANY.
                item { ActiveFilterTag(Icons.Outlined.Timer, cookTimeFilter.label(strings), onClearCookTime) }
            }
            if (calorieFilter != CalorieFilter.ANY) {
                item { ActiveFilterTag(Icons.Outlined.LocalFireDepartment, calorieFilter.label(strings), onClearCalories) }
            }
            val tagItem = ActiveFilterTagsRowItem(selectedTags, onClearTag)
            items(
                count = selectedTags.size,
                key = ActiveFilterTagsRowKey({ "tag:$it" }, selectedTags),
                contentType = ActiveFilterTagsRowContentType(ActiveFilterTagsRowNull, selectedTags),
            ) { index -> tagItem(this, index) }
        }
        // Resets all three filters in a single call to clearFilters.
        TextButton(onClick = onClearAll) { Text(strings.filters.clearAll, color = primary, fontSize = 13.sp) }
    }
}

/**
 * The cookbooks in their order. A long press picks a cookbook up; dragging it over another swaps
 * them in the local order, and the drop stores the order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CookbooksTab(viewModel: RecipeListViewModel, navController: NavHostController, strings: AppStrings) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cookbooks by viewModel.cookbooks.collectAsState()
    val listState = rememberLazyListState()
    // A mutable copy of the stored order that the drag handlers rearrange; the rows render from
    // it, not from the flow.
    val localOrder = remember { mutableStateListOf<Cookbook>() }
    // Id of the cookbook being dragged, or null when no drag is running; the sync effect below
    // reads it.
    val draggingKey = remember { mutableStateOf<String?>(null) }
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Set while a share is running; a share tap is ignored until it clears.
    val isSharingCookbook = remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    var showOfficial by remember { mutableStateOf(false) }

    // The stored order replaces the local one except in the middle of a drag.
    LaunchedEffect(cookbooks) {
        // Re-runs on every cookbooks emission but skips the copy during a drag, so a database
        // update cannot move the rows under the finger.
        if (draggingKey.value == null) {
            localOrder.clear()
            localOrder.addAll(cookbooks)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = { showCreate = true }) {
                Icon(Icons.Outlined.Add, null, tint = primary)
                Text(strings.createCookbook, color = primary)
            }
            TextButton(onClick = { showOfficial = true }) {
                Text(rememberParityFeatureStrings().officialCookbooks.hubTitle, color = primary)
            }
        }
        // Shown above the list, which then has no items.
        if (localOrder.isEmpty()) {
            EmptyState(strings.noCookbooks, strings.noCookbooksHint)
        }
        // Only cookbooks are items here: CookbookDragMove takes an item's index as its position.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(
                count = localOrder.size,
                key = CookbookListItemKey({ it.id }, localOrder),
                contentType = CookbookListItemContentType(CookbookListItemNull, localOrder),
            ) { index ->
                val cookbook = localOrder[index]
                // Compared by id, so the lifted look follows the cookbook wherever its row moves.
                val isDragging = draggingKey.value == cookbook.id
                CookbookRow(
                    cookbook = cookbook,
                    recipeCount = viewModel.recipeIdsOf(cookbook).size,
                    strings = strings,
                    modifier = Modifier
                        .graphicsLayer(CookbookDragGraphicsLayer(isDragging, dragOffset))
                        .pointerInput(cookbook.id) {
                            // A drag starts only after a long press, so a plain tap still reaches
                            // the row's clickable and opens the cookbook; all four handlers share
                            // draggingKey, dragOffset and localOrder.
                            detectDragGesturesAfterLongPress(
                                onDragStart = CookbookDragStart(cookbook, draggingKey, dragOffset),
                                onDragEnd = CookbookReorderOnDrop(viewModel, localOrder, draggingKey, dragOffset),
                                onDragCancel = CookbookDragCancel(draggingKey, dragOffset),
                                onDrag = CookbookDragMove(localOrder, listState, dragOffset, draggingKey),
                            )
                        },
                    onOpen = { navController.navigate(Screen.CookbookDetail.createRoute(cookbook.id)) },
                    onShare = {
                        if (!isSharingCookbook.value) scope.launch { shareCookbook(cookbook, isSharingCookbook, context, strings) }
                    },
                )
            }
        }
    }

    if (showCreate) {
        // Remembered inside the if, so the name starts empty each time the dialog opens.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCreate = false },
            title = { Text(strings.newCookbook) },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(strings.cookbookName) }, singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.createCookbookWithTags(name.trim(), null, emptyList())
                        showCreate = false
                    },
                    enabled = name.isNotBlank(),
                ) { Text(strings.create, color = primary) }
            },
            dismissButton = { TextButton(onClick = { showCreate = false }) { Text(strings.cancel) } },
        )
    }

    if (showOfficial) {
        IOSModalBottomSheet(
            onDismissRequest = { showOfficial = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = MaterialTheme.colorScheme.background,
        ) {
            OfficialCookbooksSheet(
                onDismiss = { showOfficial = false },
                onImported = { cookbookId -> navController.navigate(Screen.CookbookDetail.createRoute(cookbookId)) },
            )
        }
    }
}

@Composable
private fun CookbookRow(
    cookbook: Cookbook,
    recipeCount: Int,
    strings: AppStrings,
    modifier: Modifier,
    onOpen: () -> Unit,
    onShare: () -> Unit,
) {
    // The caller's modifier goes on the Surface, so the drag layer and gesture cover the whole
    // card while the click sits on the inner Row.
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface, modifier = modifier.fillMaxWidth()) {
        Row(Modifier.clickable(onClick = onOpen).padding(start = 14.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.MenuBook, null, tint = primary)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(cookbook.title, fontWeight = FontWeight.SemiBold)
                // Shows the count followed by the localized label, for example 3 and the label
                // text.
                Text("$recipeCount ${strings.recipeCount}", color = textSecondary, fontSize = 12.sp)
            }
            IconButton(onClick = onShare) { Icon(Icons.Outlined.Share, strings.shareRecipe, tint = textSecondary) }
        }
    }
}

@Composable
internal fun EmptyState(title: String, hint: String) {
    // Fills width only, so the message sits near the top of its column rather than centred on
    // screen.
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Outlined.MenuBook, null, tint = textTertiary)
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(hint, color = textSecondary, fontSize = 13.sp)
        }
    }
}

/** Asks before a delete that cannot be undone; Delete closes it and runs [onConfirm], Cancel only closes it. */
@Composable
internal fun ConfirmDeleteDialog(title: String?, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val strings = LocalStrings.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title?.let { { Text(it) } },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text(strings.delete, color = error) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings.cancel) } },
    )
}
