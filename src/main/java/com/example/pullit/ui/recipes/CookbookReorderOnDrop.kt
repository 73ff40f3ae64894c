/*
 * Ends a cookbook drag by clearing the shared drag key and offset, then gives the view model the
 * cookbook ids in their current local order.
 */
package com.example.pullit.ui.recipes

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.pullit.data.model.Cookbook
import com.example.pullit.viewmodel.RecipeListViewModel

/** Clears drag state and persists the local order after the gesture ends. */
internal class CookbookReorderOnDrop(
    private val viewModel: RecipeListViewModel,
    private val localOrder: SnapshotStateList<Cookbook>,
    private val draggingKey: MutableState<String?>,
    private val dragOffset: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        draggingKey.value = null
        dragOffset.floatValue = 0f
        // This runs even when no row moved, so the view model can receive an unchanged order.
        viewModel.reorderCookbooks(localOrder.map { it.id })
    }
}
