package com.example.pullit.ui.recipes

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Moves the dragged cookbook by the drag offset and lifts it with a shadow. */
internal class CookbookDragGraphicsLayer(
    private val isDragging: Boolean,
    private val dragOffset: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        // Only the dragged item follows the shared offset. Other items stay put even when the
        // offset is stale.
        scope.translationY = if (isDragging) dragOffset.floatValue else 0f
        scope.shadowElevation = if (isDragging) 20f else 0f
    }
}
