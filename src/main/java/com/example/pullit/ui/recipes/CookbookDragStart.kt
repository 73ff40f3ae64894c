/*
 * Marks the long-pressed cookbook as the one being dragged, so the move, drop and cancel handlers
 * act on it.
 */
package com.example.pullit.ui.recipes

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.example.pullit.data.model.Cookbook

/** Starts dragging the long-pressed cookbook and resets its local drag offset. */
internal class CookbookDragStart(
    private val cookbook: Cookbook,
    private val draggingKey: MutableState<String?>,
    private val dragOffset: MutableFloatState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        draggingKey.value = cookbook.id
        // Zeroed so the offset measures movement from this press only.
        dragOffset.floatValue = 0f
    }
}
