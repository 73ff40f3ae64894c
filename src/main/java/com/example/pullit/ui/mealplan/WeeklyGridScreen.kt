/*
 * Lays out one week of the meal plan and forwards every edit to WeeklyGridViewModel. The screen
 * collects the view model's items, recipes and weekStart flows, plus the family group and the
 * calendar setting. It then draws a header, a weekday strip and a scrolling column of day sections
 * with one cell per meal type. Adding goes through two pieces of local state, pickerTarget and
 * noteTarget, which open RecipePickerSheet or NoteSheet and are cleared once the view model has
 * the new item. MealPlanEntry draws each item the view model returns for a cell and receives the
 * scope chosen here, so contributor stripes and badges follow the personal or shared view.
 */
package com.example.pullit.ui.mealplan

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NoteAdd
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.pullit.PullitApp
import com.example.pullit.data.AppSettings
import com.example.pullit.data.model.MealPlanItem
import com.example.pullit.data.model.MealPlanNoteContent
import com.example.pullit.service.CalendarSyncService
import com.example.pullit.ui.AppStrings
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.components.IOSModalBottomSheet
import com.example.pullit.ui.navigation.Screen
import com.example.pullit.ui.recipes.RecipePickerSheet
import com.example.pullit.ui.rememberParityFeatureStrings
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.textSecondary
import com.example.pullit.viewmodel.WeeklyGridViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The meal plan tab: one week, Monday to Sunday, each day split into the four meal types. Cells
 * take recipes (through the recipe picker) and notes; the header switches week, scope and the
 * calendar mirror, and opens the grocery list.
 */
@Composable
fun WeeklyGridScreen(navController: NavHostController) {
    // The view model outlives recomposition and holds the week being shown, its items and the
    // recipes used for titles.
    val vm: WeeklyGridViewModel = viewModel()
    val strings = LocalStrings.current
    val scopeStrings = rememberParityFeatureStrings().scope
    val context = LocalContext.current
    val items by vm.items.collectAsState()
    val recipes by vm.recipes.collectAsState()
    val weekStart by vm.weekStart.collectAsState()
    // Remembered so the same group Flow is collected across recompositions. A null group means the
    // user is in no family group, and then the scope chips are not shown.
    val group by remember { PullitApp.get().groupManager.group }.collectAsState()
    // The switch below shows this stored setting, so it moves only when the setting changes, not
    // on the tap itself.
    val calendarOn by remember { AppSettings.getInstance(context).calendarSyncEnabled }.collectAsState()
    // Saveable so the chosen scope survives configuration changes, with null meaning the personal
    // plan. Every write here is paired with vm.setScopeGroupId so the view model loads the same
    // scope.
    var scopeGroupId by rememberSaveable { mutableStateOf<String?>(null) }
    // A group that was left or dissolved (or replaced) takes the grid back to the personal week.
    LaunchedEffect(group?.id) {
        // The effect also runs on first composition, so a restored shared scope is dropped at once
        // if it no longer matches the current group.
        if (scopeGroupId != null && scopeGroupId != group?.id) { scopeGroupId = null; vm.setScopeGroupId(null) }
    }
    // The day and meal type the picker or the note dialog adds to.
    var pickerTarget by remember { mutableStateOf<Pair<Long, String>?>(null) }
    // A pair of the day's millisecond timestamp and the meal type. While it is non-null, the note
    // sheet is open.
    var noteTarget by remember { mutableStateOf<Pair<Long, String>?>(null) }
    // Re-read from the view model only when weekStart emits a new value, so the range label, the
    // weekday strip and the day sections follow week navigation.
    val weekDays = remember(weekStart) { vm.weekDays }

    // Sync is switched on only once both calendar permissions are granted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) vm.syncAllToCalendar()
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(strings.weeklyPlan, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = { navController.navigate(Screen.GroceryList.route) }) {
                Icon(Icons.Filled.ShoppingCart, strings.groceryList, tint = primary)
            }
        }
        // The scope switch appears only for members of a family group.
        group?.let { g ->
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both chips write the local scope and the view model together, which keeps the
                // selected chip and the loaded items in step.
                FilterChip(selected = scopeGroupId == null, onClick = { scopeGroupId = null; vm.setScopeGroupId(null) },
                    label = { Text(scopeStrings.personal) })
                FilterChip(selected = scopeGroupId == g.id, onClick = { scopeGroupId = g.id; vm.setScopeGroupId(g.id) },
                    label = { Text(scopeStrings.shared) })
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(strings.syncToCalendar, modifier = Modifier.weight(1f))
            Switch(
                checked = calendarOn,
                onCheckedChange = { on ->
                    when {
                        // Turning the switch off disconnects. Turning it on syncs at once when
                        // access is already granted; otherwise it requests
                        // CalendarSyncService.PERMISSIONS and leaves the sync to the launcher
                        // callback.
                        !on -> vm.disconnectCalendar()
                        CalendarSyncService(context).isAuthorized() -> vm.syncAllToCalendar()
                        else -> permissionLauncher.launch(CalendarSyncService.PERMISSIONS)
                    }
                },
                modifier = Modifier.testTag("calendar_switch")
            )
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Previous and next only step the view model. weekStart then emits, and the days are
            // re-read through the remember above.
            IconButton(onClick = { vm.previousWeek() }, modifier = Modifier.testTag("previous_week"),
                content = WeeklyGridScreenLambdas.chevronLeftLambda)
            // With this pattern the label shows the short month and day of the first and last
            // entries of weekDays, joined by a dash, in the device locale. Tapping the label
            // returns to the current week.
            val format = SimpleDateFormat("MMM d", Locale.getDefault())
            Text(
                "${format.format(weekDays.first())} – ${format.format(weekDays.last())}",
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).clickable { vm.currentWeek() },
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )
            IconButton(onClick = { vm.nextWeek() }, modifier = Modifier.testTag("next_week"),
                content = WeeklyGridScreenLambdas.chevronRightLambda)
        }
        // The header label takes Calendar.DAY_OF_WEEK - 1 (Sunday = 0), so each label matches the
        // weekday of the Monday-first weekDays entry below it.
        LazyVerticalGrid(GridCells.Fixed(7), Modifier.fillMaxWidth().height(22.dp).padding(horizontal = 8.dp), userScrollEnabled = false) {
            // One label per entry of weekDays. A Monday timestamp has a DAY_OF_WEEK of 2, so
            // weekdayIndex is 1, and Sunday gives 1 - 1 = 0.
            items(weekDays.size) { index ->
                val weekdayIndex = Calendar.getInstance().apply { timeInMillis = weekDays[index] }.get(Calendar.DAY_OF_WEEK) - 1
                WeeklyGridScreenLambdas.weekdayLabelLambda(this, weekdayIndex)
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // Each day heading shows the short weekday, the day of the month and the short month
            // in the device locale.
            val dayFormat = SimpleDateFormat("EEE d MMM", Locale.getDefault())
            weekDays.forEachIndexed { dayIndex, day ->
                Text(dayFormat.format(day), fontWeight = FontWeight.Bold, color = primary, modifier = Modifier.padding(top = 12.dp))
                // Each pair in mealTypes holds the stored meal type and the key that mealLabel
                // turns into a visible label.
                WeeklyGridViewModel.mealTypes.forEach { (mealType, labelKey) ->
                    Column(Modifier.fillMaxWidth().testTag("cell_${dayIndex}_$mealType")) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(mealLabel(strings, labelKey), color = textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            // The add and note buttons store the same day and meal type. Which of
                            // the two targets is set decides whether the recipe picker or the note
                            // sheet opens.
                            IconButton(onClick = { pickerTarget = day to mealType }, modifier = Modifier.testTag("add_recipe_${dayIndex}_$mealType")) {
                                Icon(Icons.Filled.Add, strings.addRecipes, tint = primary)
                            }
                            IconButton(onClick = { noteTarget = day to mealType }, modifier = Modifier.testTag("add_note_${dayIndex}_$mealType")) {
                                Icon(Icons.AutoMirrored.Filled.NoteAdd, strings.addNote, tint = primary)
                            }
                        }
                        // The view model picks this cell's items out of the full collected lists,
                        // so no filtering by day or meal type happens in this composable.
                        vm.displayItemsFor(day, mealType, items, recipes).forEach { item ->
                            MealPlanEntry(vm, item, recipes, scopeGroupId, group, strings, navController)
                        }
                    }
                }
            }
            // The grocery list is requested from the view model before the screen navigates to it.
            TextButton(
                onClick = { vm.generateGroceryList(); navController.navigate(Screen.GroceryList.route) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp)
            ) { Text(strings.generateGroceryList, color = primary, fontWeight = FontWeight.SemiBold) }
        }
    }

    // The sheet stays open while pickerTarget is set. A recipe with 4 servings is planned at 4,
    // and one with 0 or a negative count is planned at 1 because of coerceAtLeast.
    pickerTarget?.let { (day, mealType) ->
        RecipePickerSheet(
            onDismiss = { pickerTarget = null },
            onPick = { recipe ->
                // The plan starts at the recipe's own serving count, so its amounts are used as written.
                vm.addItem(recipe.id, day, mealType, recipe.servings.coerceAtLeast(1))
                pickerTarget = null
            }
        )
    }
    // The note sheet passes back the chosen emoji and text, and clearing noteTarget afterwards
    // closes it.
    noteTarget?.let { (day, mealType) ->
        NoteSheet(strings, onDismiss = { noteTarget = null }) { emoji, text ->
            vm.addNote(text, day, mealType, emoji)
            noteTarget = null
        }
    }
}

/** The meal-type column label for a key of WeeklyGridViewModel.mealTypes. */
private fun mealLabel(strings: AppStrings, key: String): String = when (key) {
    "mealBreakfast" -> strings.mealBreakfast
    "mealLunch" -> strings.mealLunch
    "mealSnack" -> strings.mealSnack
    else -> strings.mealDinner
}

/** One planned recipe or note: contributor stripe and badge, title, servings controls, remove. */
@Composable
private fun MealPlanEntry(
    vm: WeeklyGridViewModel,
    item: MealPlanItem,
    recipes: List<com.example.pullit.data.model.Recipe>,
    scopeGroupId: String?,
    group: com.example.pullit.data.model.FamilyGroup?,
    strings: AppStrings,
    navController: NavHostController
) {
    // Both helpers receive the current scope and group, so the stripe and badge can differ between
    // the personal and shared views. Either may be null.
    val stripe = vm.contributorColorHexFor(item, scopeGroupId, group)
    val badge = vm.contributorBadgeFor(item, scopeGroupId, group)
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // A missing or unreadable colour gives a transparent stripe, which still takes its 4dp
        // slot so titles stay aligned.
        Box(Modifier.width(4.dp).height(28.dp).background(stripe?.let(::parseHexColor) ?: Color.Transparent))
        Spacer(Modifier.width(6.dp))
        Column(Modifier.weight(1f)) {
            // A null title shows as empty text.
            Text(
                vm.displayTitleFor(item, recipes).orEmpty(),
                fontSize = 15.sp,
                modifier = Modifier.clickable(enabled = !item.isNote) {
                    // Notes are not clickable, and a recipe entry with a null recipeId does
                    // nothing when tapped.
                    item.recipeId?.let { navController.navigate(Screen.RecipeDetail.createRoute(it)) }
                }
            )
            // The badge row appears only when the view model returns a badge for this scope.
            badge?.let {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("contributor_badge")) {
                    // The dot falls back to the primary colour when the badge colour is missing or
                    // cannot be parsed.
                    Box(Modifier.size(8.dp).background(it.colorHex?.let(::parseHexColor) ?: primary, CircleShape))
                    Spacer(Modifier.width(4.dp))
                    Text(it.displayName, fontSize = 11.sp, color = textSecondary)
                }
            }
        }
        // The minus and plus controls appear only for recipes, since notes show no servings.
        if (!item.isNote) {
            // Sends the current count minus one, so 2 becomes 1 and 1 becomes 0. updateServings
            // receives the value exactly as computed here.
            IconButton(onClick = { vm.updateServings(item, item.servings - 1) },
                content = WeeklyGridScreenLambdas.decreaseServingsLambda)
            Text("${item.servings} ${strings.servingsUnit}", fontSize = 13.sp)
            IconButton(onClick = { vm.updateServings(item, item.servings + 1) },
                content = WeeklyGridScreenLambdas.increaseServingsLambda)
        }
        // Remove is shown for notes and recipes alike.
        IconButton(onClick = { vm.removeItem(item) }) { Icon(Icons.Filled.Close, strings.remove, tint = textSecondary) }
    }
}

/** "#RRGGBB" to a colour; anything unreadable gives null. */
private fun parseHexColor(hex: String): Color? =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()

/** Picks one of the note emoji and takes up to MAX_TEXT_LENGTH characters of text. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NoteSheet(strings: AppStrings, onDismiss: () -> Unit, onAdd: (String, String) -> Unit) {
    // The sheet starts on the default emoji. Both states live only while the sheet is composed,
    // and it leaves composition when noteTarget is cleared, so each opening starts fresh.
    var emoji by remember { mutableStateOf(MealPlanNoteContent.DEFAULT_EMOJI) }
    var text by remember { mutableStateOf("") }
    // skipPartiallyExpanded makes the sheet open fully instead of stopping halfway.
    IOSModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.background
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(strings.addNote, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Add stays disabled for empty or whitespace-only text. The text is passed on as
                // typed, without trimming.
                TextButton(onClick = { onAdd(emoji, text) }, enabled = text.isNotBlank()) { Text(strings.add) }
            }
            // chunked(6) lays the emoji out six per row, with the last row holding the remainder,
            // so 14 options give rows of 6, 6 and 2. The selected emoji gets a translucent primary
            // circle.
            MealPlanNoteContent.EMOJI_OPTIONS.chunked(6).forEach { row ->
                Row { row.forEach { option ->
                    Text(
                        option,
                        fontSize = 20.sp,
                        modifier = Modifier
                            .background(if (option == emoji) primary.copy(alpha = 0.2f) else Color.Transparent, CircleShape)
                            .clickable { emoji = option }
                            .padding(4.dp)
                    )
                } }
            }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(MealPlanNoteContent.MAX_TEXT_LENGTH) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("note_text")
            )
        }
    }
}
