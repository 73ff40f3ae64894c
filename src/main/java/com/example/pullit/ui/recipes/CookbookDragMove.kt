/*
 * Handles each drag step of a cookbook reorder: it adds vertical movement to the shared offset,
 * finds the visible row under the dragged row's center, and moves the dragged cookbook to that
 * index in the local order. It acts only once CookbookDragStart has set draggingKey.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.example.pullit.data.model.Cookbook

/** Updates the local order while the active drag crosses another visible cookbook. */
internal class CookbookDragMove(
    private val localOrder: SnapshotStateList<Cookbook>,
    private val listState: LazyListState,
    private val dragOffset: MutableFloatState,
    private val draggingKey: MutableState<String?>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Consuming the change keeps other handlers from also reacting to this movement.
        change.consume()
        dragOffset.floatValue += dragAmount.y
        // Returns when no cookbook id matches the dragged key.
        val fromIndex = localOrder.indexOfFirst { it.id == draggingKey.value }.takeIf { it >= 0 }
            ?: return
        val visibleItems = listState.layoutInfo.visibleItemsInfo
        // List keys are compared with cookbook ids, so the dragged row must be visible.
        val draggedItem = visibleItems.firstOrNull { it.key == draggingKey.value } ?: return
        // Example: a row at offset 100 with size 80, dragged down 50, has its center at 190.
        val draggedCenter = draggedItem.offset + dragOffset.floatValue + draggedItem.size / 2f
        val target = visibleItems.firstOrNull { item ->
            item.key != draggingKey.value &&
                item.index < localOrder.size &&
                draggedCenter >= item.offset &&
                draggedCenter <= item.offset + item.size
        } ?: return
        val toIndex = target.index
        if (toIndex != fromIndex) {
            localOrder.add(toIndex, localOrder.removeAt(fromIndex))
            // The offset is corrected by the target's size so the row stays under the finger:
            // moving down past an 80px row turns an offset of 90 into 10.
            dragOffset.floatValue += if (toIndex > fromIndex) -target.size.toFloat() else target.size.toFloat()
        }
    }
}
