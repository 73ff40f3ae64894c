/*
 * Shows a sheet that lists the official cookbooks, lets the user tick which recipes of each one to
 * import, and imports them through PublicCookbookService. The top-level composable owns all state:
 * the loaded previews, the loading flag, one error message, the import codes now importing, and a
 * map from import code to selected recipe ids. OfficialCookbookRow keeps no state of its own. It
 * draws one preview from that state and reports taps back through callbacks, which rewrite the map
 * or start an import. A successful import hands the new cookbook id to onImported and then closes
 * the sheet.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.pullit.service.PublicCookbookPreviewDTO
import com.example.pullit.service.PublicCookbookRecipePreviewDTO
import com.example.pullit.service.PublicCookbookService
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.OfficialCookbookStrings
import com.example.pullit.ui.rememberParityFeatureStrings
import com.example.pullit.ui.theme.error as errorColor
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.surfaceLight
import com.example.pullit.ui.theme.textSecondary
import com.example.pullit.ui.theme.textTertiary
import kotlinx.coroutines.launch

/**
 * "官方食谱书" 弹窗:
 * 标题行 + "Done" + 加载态(旋菊花)+空态+官方书列表;
 * 行卡: 粗体标题 + 摘要 + 主按钮 + 配方预览列表。
 */
@Composable
fun OfficialCookbooksSheet(
    onDismiss: () -> Unit,
    onImported: (String) -> Unit,
) {
    val strings = LocalStrings.current
    val officialStrings = rememberParityFeatureStrings().officialCookbooks
    val scope = rememberCoroutineScope()
    var previews by remember { mutableStateOf<List<PublicCookbookPreviewDTO>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // 正在导入的各个 importCode。
    var importingCodes by remember { mutableStateOf(setOf<String>()) }
    // Holds the message of the last failed load or import. Each import tap clears it first, so
    // only the newest failure is shown.
    var error by remember { mutableStateOf<String?>(null) }
    // importCode → 勾选中的 recipeId。
    val selected = remember { mutableStateMapOf<String, Set<String>>() }

    // 一次性加载列表。
    LaunchedEffect(Unit) {
        loading = true
        // On failure, previews stays empty. Once loading ends, the empty state and the error text
        // both show.
        runCatching { PublicCookbookService.officialCookbooks() }
            .onSuccess { list ->
                previews = list
                // Every book starts with its own default selection. If two previews share an
                // import code, the later one overwrites the earlier one's entry.
                list.forEach { p -> selected[p.importCode] = p.defaultSelectedRecipeIdsForImport }
            }
            .onFailure { error = it.message ?: officialStrings.loadFailed }
        // Runs after both success and failure, so the spinner is always replaced by the list.
        loading = false
    }

    Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
        // 标题行: 标题 + "Done"。
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(officialStrings.hubTitle, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text(strings.done, color = primary) }
        }

        when {
            // The error item sits inside the list branch, so no error text is visible while the
            // spinner shows.
            loading -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = primary)
            }
            else -> LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 620.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // This item is added ahead of the rows, so it can appear together with the error
                // item below it.
                if (previews.isEmpty()) {
                    // 空态: 居中 MenuBook 图标 + 空列表文案。
                    item {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 44.dp),
                        ) {
                            Icon(Icons.Outlined.MenuBook, null, Modifier.size(48.dp), tint = textTertiary)
                            Text(officialStrings.emptyManifest, color = textSecondary)
                        }
                    }
                }

                // Import codes act as LazyColumn keys, so they must be unique across previews.
                // Toggle-all compares only sizes. With recipes {a,b,c} and a already imported,
                // importable is {b,c}. A selection of {b} (size 1 ≠ 2) becomes {b,c}, and pressing
                // again with sizes equal clears it to empty.
                items(previews, key = { it.importCode }) { preview ->
                    OfficialCookbookRow(
                        preview = preview,
                        selectedIds = selected[preview.importCode].orEmpty(),
                        importing = preview.importCode in importingCodes,
                        strings = officialStrings,
                        onToggleAll = {
                            val importable = (preview.recipes.map { it.id }.toSet() - preview.importedRecipeIdSet)
                            selected[preview.importCode] = if (importable.size == selected[preview.importCode].orEmpty().size)
                                emptySet() else importable
                        },
                        onToggleRecipe = { recipe ->
                            val cur = selected[preview.importCode].orEmpty()
                            selected[preview.importCode] = if (recipe.id in cur) cur - recipe.id else cur + recipe.id
                        },
                        onImport = {
                            error = null
                            scope.launch {
                                // Marks this book as importing before the network call, which
                                // disables its button and shows its spinner.
                                importingCodes = importingCodes + preview.importCode
                                // The selection is read when the coroutine runs, not when the
                                // button was drawn.
                                val ids = selected[preview.importCode].orEmpty()
                                runCatching {
                                    // The list can be empty when the book already has an imported
                                    // copy, because the button stays enabled in that case.
                                    val res = PublicCookbookService.importCookbook(preview.importCode, recipeIds = ids.toList())
                                    // Reports the cookbook id first; dismissing comes only after
                                    // the callback returns.
                                    onImported(res.cookbookId)
                                    onDismiss()
                                }.onFailure { error = it.message ?: officialStrings.importFailed }
                                // This is reached after both success and failure, so the row's
                                // spinner and disabled button always clear; other rows' imports go on.
                                importingCodes = importingCodes - preview.importCode
                            }
                        },
                    )
                }
                // The error is appended as the last list item, below every cookbook row.
                error?.let { item { Text(it, color = errorColor, fontSize = 12.sp, modifier = Modifier.padding(8.dp)) } }
            }
        }
    }
}

/** 单行卡。 */
@Composable
private fun OfficialCookbookRow(
    preview: PublicCookbookPreviewDTO,
    selectedIds: Set<String>,
    importing: Boolean,
    strings: OfficialCookbookStrings,
    onToggleAll: () -> Unit,
    onToggleRecipe: (PublicCookbookRecipePreviewDTO) -> Unit,
    onImport: () -> Unit,
) {
    val importedIds = preview.importedRecipeIdSet
    // Recipes already imported can't be selected again, so they are left out of the set that
    // toggle-all works on.
    val importable = preview.recipes.map { it.id }.toSet() - importedIds
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(preview.title, fontWeight = FontWeight.Bold)
                    // The counts are passed as selected, then imported. summary reorders them into
                    // strings.recipesCount as recipeCount, imported, selected.
                    Text(summary(preview, selectedIds.size, importedIds.size, strings), color = textSecondary, fontSize = 12.sp)
                }
                // Enabled when no import is running and either some recipe is ticked or the book
                // already has an imported copy, which the button can then open or add to.
                Button(
                    onClick = onImport,
                    enabled = !importing && (selectedIds.isNotEmpty() || preview.hasImportedCopy),
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                ) {
                    if (importing) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text(
                        when {
                            // Nothing ticked with an existing copy shows open. Ticked recipes with
                            // an existing copy show add-selected. Without a copy the label is
                            // always import-selected.
                            selectedIds.isEmpty() && preview.hasImportedCopy -> strings.open
                            preview.hasImportedCopy -> strings.addSelected
                            else -> strings.importSelected
                        },
                    )
                }
            }

            if (preview.recipes.isNotEmpty()) {
                // Disabled once every recipe is imported. The label reads deselect-all only when
                // the selection is non-empty and the same size as the importable set, matching the
                // size test in onToggleAll.
                TextButton(onClick = onToggleAll, enabled = importable.isNotEmpty()) {
                    Text(
                        if (importable.size == selectedIds.size && selectedIds.isNotEmpty()) strings.deselectAll
                        else strings.selectAll,
                        color = primary,
                    )
                }
                // One row per recipe, imported or not, each followed by its own divider.
                preview.recipes.forEach { recipe ->
                    val imported = recipe.id in importedIds
                    // Imported recipes always look ticked, whatever the selection map holds.
                    val checked = imported || recipe.id in selectedIds
                    // Clicks are turned off on imported rows, so onToggleRecipe only ever sees
                    // recipes that are not imported.
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = !imported) { onToggleRecipe(recipe) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The tint is primary only for a recipe ticked by the user. Imported ones
                        // get a filled check but the tertiary tint.
                        Icon(
                            if (!checked) Icons.Outlined.Circle else Icons.Filled.CheckCircle,
                            null,
                            modifier = Modifier.size(22.dp),
                            tint = if (imported || !checked) textTertiary else primary,
                        )
                        // Draws the cover thumbnail between the check icon and the title.
                        RecipePreviewThumb(recipe)
                        Text(
                            recipe.title,
                            modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                            color = if (imported) textSecondary else MaterialTheme.colorScheme.onSurface,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The badge sits after the title, which takes the remaining width through
                        // its weight.
                        if (imported) Text(strings.imported, color = textSecondary, fontSize = 12.sp) // "Imported" 徽标
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                }
            }
        }
    }
}

/** 40dp 封面缩略图; 无封面时显示 MenuBook 图标。 */
@Composable
private fun RecipePreviewThumb(recipe: PublicCookbookRecipePreviewDTO) {
    // The fixed 40dp rounded box keeps every row the same height, whether or not a cover loads.
    Box(
        Modifier.padding(start = 10.dp).size(40.dp).clip(RoundedCornerShape(8.dp))
            .background(surfaceLight),
        contentAlignment = Alignment.Center,
    ) {
        // A null or blank cover falls back to the icon. Any other value goes to Coil as the image
        // model, cropped to fill the box.
        if (!recipe.coverImage.isNullOrBlank()) {
            AsyncImage(model = recipe.coverImage, contentDescription = recipe.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(Icons.Outlined.MenuBook, null, Modifier.size(18.dp), tint = textTertiary)
        }
    }
}

/** 行摘要文案。 */
private fun summary(
    preview: PublicCookbookPreviewDTO,
    selectedCount: Int,
    importedCount: Int,
    strings: OfficialCookbookStrings,
): String = strings.recipesCount(preview.recipeCount, importedCount, selectedCount, preview.hasImportedCopy)
