package com.example.pullit.ui.recipes

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Clears drag state without persisting when a gesture is cancelled. */
internal class CookbookDragCancel(
    private val draggingKey: MutableState<String?>,
    private val dragOffset: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // localOrder stays as the drag left it; nothing reaches the view model.
        draggingKey.value = null
        dragOffset.floatValue = 0f
    }
}
