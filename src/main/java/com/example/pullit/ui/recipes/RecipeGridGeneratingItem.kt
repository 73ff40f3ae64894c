/*
 * Renders the card for the generation task at an index, passing its result, progress, pending
 * title and cover through unchanged and tapping back with that task.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.pullit.viewmodel.GenerationTask

// Placeholder card for a recipe that is still being generated, or just finished.
class RecipeGridGeneratingItem(
    private val items: List<GenerationTask>,
    private val onGeneratedRecipeTap: (GenerationTask) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val task = items[index]
        // isGenerating holds only while the task is neither completed nor failed, so a task with
        // isError true shows false even if not completed.
        GeneratingRecipeCard(
            isGenerating = !task.isCompleted && !task.isError,
            generatedRecipe = task.generatedRecipe,
            progress = task.progress,
            pendingTitle = task.pendingTitle,
            pendingCoverUrl = task.pendingCoverUrl,
            onTap = remember(task, onGeneratedRecipeTap) { { onGeneratedRecipeTap(task) } }
        )
    }
}
