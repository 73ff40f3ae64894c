/*
 * Holds the state of recipe imports in progress and one process-wide flow of them, shared by
 * importer and grid.
 */
package com.example.pullit.viewmodel

import com.example.pullit.data.model.Recipe
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One recipe import in flight, shown as a generating card at the head of the recipe grid until
 * the recipe is saved (then [generatedRecipe] is set and a tap opens it) or the import fails.
 */
data class GenerationTask(
    val id: String = UUID.randomUUID().toString(),
    val pendingTitle: String? = null,
    val pendingCoverUrl: String? = null,
    val progress: Float = 0f,
    val isCompleted: Boolean = false,
    val isError: Boolean = false,
    val generatedRecipe: Recipe? = null,
)

/**
 * The app-wide list of generation tasks: the import view model adds and updates them, the recipe
 * list reads them.
 */
object GenerationTasks {
    /**
     * Writers replace the whole list value, as the grid does when a tap drops a finished task.
     */
    val tasks: MutableStateFlow<List<GenerationTask>> = MutableStateFlow(emptyList())
}
