/*
 * Two grid cards for recipes. RecipeCardView draws a stored recipe and routes taps, long presses
 * and the favourite toggle to callbacks, while the caller keeps the selection and favourite state
 * and passes it back in. GeneratingRecipeCard stands in for a recipe still being imported and
 * draws whatever the import already knows: the generated recipe first, then the pending title and
 * cover, then a generic label.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.pullit.data.model.Recipe
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.surfaceLight
import com.example.pullit.ui.theme.textSecondary
import com.example.pullit.ui.theme.textTertiary

/**
 * A recipe in a grid: cover, title and cook time / calories. A long press starts selection; in
 * selection mode a check mark shows the state and the favourite toggle is left out (null).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RecipeCardView(
    recipe: Recipe,
    onTap: () -> Unit,
    onLongPress: (() -> Unit)? = null,
    onFavoriteTap: (() -> Unit)? = null,
    isSelected: Boolean = false,
    isSelectionMode: Boolean = false,
) {
    val strings = LocalStrings.current
    // The selected border is drawn before the clip, with the same 12dp shape, so it follows the
    // rounded corners. With onLongPress null the card gets no long-click action, so a long press
    // does nothing.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier.fillMaxWidth().padding(6.dp)
            .then(if (isSelected) Modifier.border(2.dp, primary, RoundedCornerShape(12.dp)) else Modifier)
            .clip(RoundedCornerShape(12.dp))
            .combinedClickable(onClick = onTap, onLongClick = onLongPress),
    ) {
        Column {
            Box(Modifier.fillMaxWidth().aspectRatio(1f).background(surfaceLight), contentAlignment = Alignment.Center) {
                // A remote image URL wins over the stored cover path. When both are null, or the
                // chosen one is blank, the book icon stands in.
                val cover = recipe.imageUrl ?: recipe.coverImagePath
                if (!cover.isNullOrBlank()) {
                    AsyncImage(model = cover, contentDescription = recipe.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Outlined.MenuBook, null, Modifier.size(36.dp), tint = textTertiary)
                }
                // Selection mode takes precedence: the check mark replaces the favourite button
                // even when onFavoriteTap is given.
                if (isSelectionMode) {
                    Icon(
                        if (isSelected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                        contentDescription = null,
                        tint = if (isSelected) primary else textTertiary,
                        modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(24.dp),
                    )
                } else if (onFavoriteTap != null) {
                    // The heart is filled when the recipe is favourited and outlined otherwise.
                    // The tap only calls back, so the icon changes once the caller passes in an
                    // updated recipe.
                    IconButton(onClick = onFavoriteTap, modifier = Modifier.align(Alignment.TopEnd)) {
                        Icon(
                            if (recipe.favorited) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                            contentDescription = strings.favorites,
                            tint = primary,
                        )
                    }
                }
            }
            Column(Modifier.padding(10.dp)) {
                Text(recipe.title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Cook time and calories on one line, whichever the recipe has.
                val meta = listOfNotNull(recipe.cookTime, recipe.calories).filter { it.isNotBlank() }
                // Example: cookTime "25 min" with calories "" gives just "25 min"; with calories
                // "400 kcal" the line reads "25 min · 400 kcal"; with neither, no line is drawn.
                if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = textSecondary, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

/**
 * The card of an import in flight: progress while generating; once the recipe exists its title
 * and "tap to view". A failed task shows neither spinner nor recipe.
 */
@Composable
fun GeneratingRecipeCard(
    isGenerating: Boolean,
    generatedRecipe: Recipe?,
    progress: Float,
    pendingTitle: String?,
    pendingCoverUrl: String?,
    onTap: () -> Unit,
) {
    val strings = LocalStrings.current
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier.fillMaxWidth().padding(6.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onTap),
    ) {
        Column {
            Box(Modifier.fillMaxWidth().aspectRatio(1f).background(surfaceLight), contentAlignment = Alignment.Center) {
                // The generated recipe's image wins over the pending cover; with neither, the box
                // stays the plain background. The spinner is drawn after the image, so it sits on
                // top of the cover.
                val cover = generatedRecipe?.imageUrl ?: pendingCoverUrl
                if (!cover.isNullOrBlank()) {
                    AsyncImage(model = cover, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                if (isGenerating) CircularProgressIndicator(color = primary)
            }
            Column(Modifier.padding(10.dp)) {
                // The title falls back from the generated recipe to the pending title, then to the
                // generic generating label.
                Text(
                    generatedRecipe?.title ?: pendingTitle ?: strings.generatingRecipe,
                    fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // isGenerating decides first: while it is true, even a generated recipe shows the
                // progress bar instead of the tap hint. The bar reads progress lazily and expects
                // it between 0 and 1.
                if (isGenerating) {
                    Text(strings.generatingRecipe, color = textSecondary, fontSize = 12.sp)
                    LinearProgressIndicator(progress = { progress }, color = primary, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                } else if (generatedRecipe != null) {
                    // Only a finished recipe gets the hint; the card's onTap is still called in
                    // every state.
                    Text(strings.tapToViewRecipe, color = primary, fontSize = 12.sp)
                }
            }
        }
    }
}
