/*
 * Shows a bottom sheet where the user edits a recipe's labels and adds the recipe to, or removes
 * it from, cookbooks. The labels are decoded from the recipe's JSON into local state.
 * RecipeLabelEditor sends every edit back through onChange, and a LaunchedEffect writes changed
 * labels through the view model. Cookbooks come from the view model's state and are ranked by how
 * many of their lowercased tags match the label values. Whether a cookbook holds the recipe comes
 * from its stored recipe id list, overridden by local added and removed id sets. A dialog creates
 * a new cookbook whose name is prefilled from the first label that is not empty.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.example.pullit.data.model.Cookbook
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.model.RecipeLabels
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.components.IOSModalBottomSheet
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.primaryDark
import com.example.pullit.ui.theme.primaryLight
import com.example.pullit.ui.theme.textSecondary
import com.example.pullit.ui.theme.textTertiary
import com.example.pullit.viewmodel.RecipeListViewModel

import kotlinx.serialization.json.Json

/**
 * Lets the user edit a recipe's labels and add the recipe to cookbooks matched by those labels.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun CookbookRecommendationSheet(
    recipe: Recipe,
    viewModel: RecipeListViewModel,
    onDismiss: () -> Unit
) {
    // Localized strings come from the LocalStrings composition local, read once per composition of
    // the sheet.
    val strings = LocalStrings.current
    // The parser is remembered, so one instance serves every recomposition. Because
    // ignoreUnknownKeys is set, extra keys in stored JSON are skipped instead of failing the
    // decode.
    val json = remember { Json { ignoreUnknownKeys = true } }

    // The decode is keyed on recipe, so it runs once per recipe. A null labelsJson and a string
    // that fails to decode (caught by runCatching) both fall back to a default RecipeLabels.
    val initialLabels = remember(recipe) {
        recipe.labelsJson?.let { json.runCatching { decodeFromString<RecipeLabels>(it) }.getOrNull() } ?: RecipeLabels()
    }
    // This is the editable copy of the labels, seeded from initialLabels only when it is first
    // remembered. Every edit replaces it with a new value from copy, so equality checks here are
    // structural.
    var labels by remember { mutableStateOf(initialLabels) }
    var newCookbookName by remember { mutableStateOf("") }
    var showCreateCookbookDialog by remember { mutableStateOf(false) }
    // These ids were added during this sheet session. They mark rows as selected without waiting
    // for cookbooks to reflect the change.
    var selectedCookbookIds by remember { mutableStateOf(setOf<String>()) }
    // These ids were removed during this sheet session. They override both selectedCookbookIds and
    // the stored membership when isSelected is computed, so a just-removed cookbook shows Add
    // again.
    var removedCookbookIds by remember { mutableStateOf(setOf<String>()) }

    // The sheet recomposes whenever the view model's cookbooks state emits a new list.
    val cookbooks by viewModel.cookbooks.collectAsState()

    // The ranking is recomputed only when cookbooks or labels change. Each cookbook's score is the
    // number of its distinct lowercased tags found among the lowercased label values. Example:
    // labels with values Italian and Dinner give the tokens italian and dinner. A cookbook tagged
    // ["dinner", "Quick"] scores 1, and one tagged ["Soup"] is dropped. sortedByDescending is
    // stable, so cookbooks with equal scores keep their order from the cookbooks list.
    val matchingCookbooks = remember(cookbooks, labels) {
        // With no label values there is nothing to match. The branch below then returns an empty
        // list and decodes no tags.
        val tokens = labels.allValues.map { it.lowercase() }.toSet()
        if (tokens.isEmpty()) emptyList() else {
            cookbooks.mapNotNull { cookbook ->
                val cookbookValues = cookbook.tagsJson?.let { json.runCatching { decodeFromString<List<String>>(it) }.getOrNull() }.orEmpty()
                    .map { it.lowercase() }.toSet()
                // The tags were turned into a set, so a duplicated tag counts once. A null or
                // malformed tagsJson gives an empty set and a score of 0, which drops the
                // cookbook.
                val score = cookbookValues.count { it in tokens }
                if (score > 0) cookbook to score else null
            }.sortedByDescending { it.second }
        }
    }

    // Persist label edits
    var persistedLabels by remember { mutableStateOf(initialLabels) }
    // The key is the labels value, so this effect restarts only when labels becomes a value that
    // is not equal to the previous one.
    LaunchedEffect(labels) {
        // Skips the write on first composition, when labels still equal the decoded values. After
        // that, every edit that differs from the last written labels is persisted, an edit back to
        // the decoded values too.
        if (labels != persistedLabels) {
            viewModel.updateRecipeLabels(recipe.id, labels)
            // Recording the written value here stops a later restart that carries equal labels
            // from writing them a second time.
            persistedLabels = labels
        }
    }

    // These are the ids of cookbooks whose recipeIdsJson decodes to a list that contains this
    // recipe's id. A null or malformed list counts as not containing the recipe.
    val containingCookbookIds = remember(cookbooks, recipe) {
        cookbooks.filter { cookbook ->
            val cookbookRecipeIds = cookbook.recipeIdsJson?.let { json.runCatching { decodeFromString<List<String>>(it) }.getOrNull() }.orEmpty()
            recipe.id in cookbookRecipeIds
        }.map { it.id }.toSet()
    }

    // With skipPartiallyExpanded set, the sheet opens straight to its full height instead of
    // stopping half way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    IOSModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.background
    ) {
        // The padding modifiers come after verticalScroll, so they apply inside the scrolling
        // content. The bottom 32 dp therefore scrolls with the last item.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = strings.cookbookRecommendTitle,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // Done only calls onDismiss. Label edits and cookbook changes have already been
                // sent to the view model as they happened.
                TextButton(onClick = onDismiss) {
                    Text(
                        text = strings.done,
                        color = primary,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Recipe summary card
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 2.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center
                    ) {
                        // A null or blank URL shows the placeholder icon instead of starting an
                        // image load.
                        if (!recipe.imageUrl.isNullOrBlank()) {
                            AsyncImage(
                                model = recipe.imageUrl,
                                contentDescription = recipe.title,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Outlined.Restaurant,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = textTertiary
                            )
                        }
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = recipe.title,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = strings.cookbookRecommendSubtitle,
                            color = textSecondary,
                            fontSize = 13.sp
                        )
                    }
                }
            }

            // Label editor
            RecipeLabelEditor(
                labels = labels,
                onChange = { labels = it }
            )

            // Smart recommendations
            if (matchingCookbooks.isNotEmpty()) {
                // This section appears only when at least one cookbook scored above zero.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = strings.matchingCookbooksTitle,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The score is ignored here, because the list is already sorted by it.
                    // isSelected counts an id as selected if it was added in this session or is
                    // stored as holding the recipe, unless it was removed in this session.
                    // Example: a cookbook that already holds the recipe is tapped once. onRemove
                    // puts its id in removedCookbookIds, so the row shows Add even while
                    // containingCookbookIds still has the id. Tapping Add takes the id out of
                    // removedCookbookIds again.
                    matchingCookbooks.forEach { (cookbook, _) ->
                        CookbookRow(
                            cookbook = cookbook,
                            isSelected = (cookbook.id in selectedCookbookIds || cookbook.id in containingCookbookIds) && cookbook.id !in removedCookbookIds,
                            onAdd = {
                                viewModel.addRecipeToCookbook(recipe.id, cookbook.id)
                                selectedCookbookIds = selectedCookbookIds + cookbook.id
                                removedCookbookIds = removedCookbookIds - cookbook.id
                            },
                            onRemove = {
                                viewModel.removeRecipeFromCookbook(recipe.id, cookbook.id)
                                selectedCookbookIds = selectedCookbookIds - cookbook.id
                                removedCookbookIds = removedCookbookIds + cookbook.id
                            }
                        )
                    }
                }
            }

            // Remaining cookbooks
            val matchingIds = matchingCookbooks.map { it.first.id }.toSet()
            // Cookbooks that are not in the ranked list keep their order from cookbooks, so
            // matching and other cookbooks never overlap.
            val otherCookbooks = cookbooks.filter { it.id !in matchingIds }
            if (otherCookbooks.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // When nothing matches, this is the only list, and it gets the plain cookbooks
                    // heading instead of the all-cookbooks one.
                    Text(
                        text = if (matchingCookbooks.isEmpty()) strings.cookbooks else strings.allCookbooksTitle,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // These rows use the same add and remove handling as the ranked rows, so both
                    // lists share the selected and removed sets.
                    otherCookbooks.forEach { cookbook ->
                        CookbookRow(
                            cookbook = cookbook,
                            isSelected = (cookbook.id in selectedCookbookIds || cookbook.id in containingCookbookIds) && cookbook.id !in removedCookbookIds,
                            onAdd = {
                                viewModel.addRecipeToCookbook(recipe.id, cookbook.id)
                                selectedCookbookIds = selectedCookbookIds + cookbook.id
                                removedCookbookIds = removedCookbookIds - cookbook.id
                            },
                            onRemove = {
                                viewModel.removeRecipeFromCookbook(recipe.id, cookbook.id)
                                selectedCookbookIds = selectedCookbookIds - cookbook.id
                                removedCookbookIds = removedCookbookIds + cookbook.id
                            }
                        )
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The dialog's name is prefilled from the first label found in this order:
                // mealType, then cuisine, then the first tag, then an empty string. The isNotEmpty
                // checks let an empty mealType or cuisine fall through. Example: mealType is
                // empty, cuisine is Thai, and tags are [spicy], so the prefill is Thai.
                Button(
                    onClick = {
                        val firstNonEmpty = labels.mealType?.takeIf { it.isNotEmpty() }
                            ?: labels.cuisine?.takeIf { it.isNotEmpty() }
                            ?: labels.tags.firstOrNull()
                            ?: ""
                        newCookbookName = firstNonEmpty
                        showCreateCookbookDialog = true
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = androidx.compose.ui.graphics.Color.White)
                ) {
                    Icon(Icons.Filled.AddCircle, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(text = strings.createNewCookbook, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // Create new cookbook dialog
    if (showCreateCookbookDialog) {
        // Closing the dialog by any route clears the name, so stale text never stays in state
        // between openings.
        AlertDialog(
            onDismissRequest = {
                showCreateCookbookDialog = false
                newCookbookName = ""
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (newCookbookName.trim().isNotEmpty()) {
                            // The trimmed name, the recipe id and the current label values are
                            // passed in one call. The dialog is closed only after this call, and
                            // only when the trimmed name is not empty.
                            viewModel.createCookbookWithTags(newCookbookName.trim(), recipe.id, labels.allValues)
                            showCreateCookbookDialog = false
                            newCookbookName = ""
                        }
                    },
                    enabled = newCookbookName.trim().isNotEmpty()
                ) {
                    // Create is also disabled while the trimmed name is empty. The check in
                    // onClick repeats that rule.
                    Text(text = strings.create, color = primary)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showCreateCookbookDialog = false
                        newCookbookName = ""
                    }
                ) {
                    Text(text = strings.cancel)
                }
            },
            title = { Text(text = strings.createNewCookbook) },
            text = {
                OutlinedTextField(
                    value = newCookbookName,
                    onValueChange = { newCookbookName = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(text = strings.cookbookName) },
                    singleLine = true
                )
            }
        )
    }
}

/**
 * Draws one cookbook as a card with its title. When isSelected is true it shows a check icon
 * button that calls onRemove; otherwise it shows an Add button that calls onAdd. The row keeps no
 * state itself, so its look depends only on the isSelected value the caller passes in.
 */
@Composable
private fun CookbookRow(
    cookbook: Cookbook,
    isSelected: Boolean,
    onAdd: () -> Unit,
    onRemove: () -> Unit
) {
    val strings = LocalStrings.current
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.MenuBook,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = primary
            )
            // The weight lets the title take the space left over, which keeps the action control
            // at the end of the row.
            Text(
                text = cookbook.title,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            if (isSelected) {
                IconButton(onClick = onRemove, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp), tint = primary)
                }
            } else {
                Button(
                    onClick = onAdd,
                    modifier = Modifier.height(30.dp),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = androidx.compose.ui.graphics.Color.White),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
                ) {
                    Text(text = strings.add, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Edits cuisine, meal type and tags without owning them. Each change builds a copy of labels and
 * passes it to onChange, so nothing changes on screen until the caller passes the new value back
 * in. Only the text of the pending new tag is kept here, in local state. Test tags mark each field
 * and button so UI tests can find them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RecipeLabelEditor(
    labels: RecipeLabels,
    onChange: (RecipeLabels) -> Unit,
    modifier: Modifier = Modifier
) {
    val strings = LocalStrings.current
    var newTagText by remember { mutableStateOf("") }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = strings.recipeLabelsTitle,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )

        OutlinedTextField(
            value = labels.cuisine.orEmpty(),
            onValueChange = { onChange(labels.copy(cuisine = it.takeIf { s -> s.isNotEmpty() })) },
            label = { Text(text = LocalStrings.current.cuisineLabel) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("recipeLabelEditor_cuisine")
        )
        OutlinedTextField(
            value = labels.mealType.orEmpty(),
            onValueChange = { onChange(labels.copy(mealType = it.takeIf { s -> s.isNotEmpty() })) },
            label = { Text(text = LocalStrings.current.mealTypeLabel) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("recipeLabelEditor_mealType")
        )

        // The chip row is left out of the layout entirely when there are no tags.
        if (labels.tags.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each chip's remove action filters out every tag exactly equal to its text,
                // matching case.
                labels.tags.forEach { tag ->
                    EditableTagChip(
                        text = tag,
                        icon = Icons.Outlined.LocalOffer,
                        onRemove = { onChange(labels.copy(tags = labels.tags.filterNot { it == tag })) }
                    )
                }
            }
        }

        // Add new tag field
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = newTagText,
                onValueChange = { newTagText = it },
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 12.dp)
                    .testTag("recipeLabelEditor_addTagField"),
                textStyle = LocalTextStyle.current.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp
                ),
                singleLine = true,
                cursorBrush = androidx.compose.ui.graphics.SolidColor(primary),
                decorationBox = { innerTextField ->
                    Box(modifier = Modifier.fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn only while the field is empty. innerTextField
                        // is drawn after it, so typed text sits on top.
                        if (newTagText.isEmpty()) {
                            Text(text = strings.addTagPlaceholder, color = textTertiary, fontSize = 13.sp)
                        }
                        innerTextField()
                    }
                }
            )
            // Adding is checked case-insensitively against all label values, not just the tags.
            // Example: with cuisine Italian, typing " italian " trims to italian. That is already
            // present, so the field is cleared and nothing is added. A new value is appended to
            // the end of tags.
            IconButton(
                onClick = {
                    val trimmed = newTagText.trim()
                    if (trimmed.isNotEmpty() && trimmed.lowercase() !in labels.allValues.map { it.lowercase() }) {
                        onChange(labels.copy(tags = labels.tags + trimmed))
                        newTagText = ""
                    } else if (trimmed.isNotEmpty()) {
                        newTagText = ""
                    }
                },
                modifier = Modifier.size(36.dp).testTag("recipeLabelEditor_addTagButton"),
                enabled = newTagText.trim().isNotEmpty()
            ) {
                // The tint follows the same trimmed-empty check as enabled, so the icon looks
                // disabled exactly when the button is.
                Icon(
                    imageVector = Icons.Filled.AddCircle,
                    contentDescription = strings.add,
                    modifier = Modifier.size(24.dp),
                    tint = if (newTagText.trim().isNotEmpty()) primary else textTertiary
                )
            }
        }
    }
}

/**
 * Draws a pill with an icon, the tag text, and a small cancel button that calls onRemove. The chip
 * holds no state, so removing a tag depends on the caller.
 */
@Composable
private fun EditableTagChip(
    text: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    onRemove: () -> Unit
) {
    Surface(
        shape = RoundedCornerShape(50),
        color = primaryLight.copy(alpha = 0.5f)
    ) {
        Row(
            modifier = Modifier.padding(start = 10.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = primaryDark
            )
            Text(text = text, color = primaryDark, fontSize = 12.sp)
            // The test tag includes the tag text, so each chip's remove button has its own tag.
            // Two chips with the same text would share it.
            IconButton(onClick = onRemove, modifier = Modifier.size(16.dp).testTag("recipeLabelEditor_removeTag_" + text)) {
                Icon(
                    imageVector = Icons.Filled.Cancel,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = primaryDark
                )
            }
        }
    }
}
