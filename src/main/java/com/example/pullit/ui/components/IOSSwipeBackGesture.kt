/*
 * Adds a modifier that pops the navigation back stack when a horizontal drag starts inside a strip
 * at the left edge and moves far enough to the right. The drag handler is remembered against the
 * trigger fraction, edge width and controller, then installed through pointerInput. Its drag state
 * is reset at every start, end and cancel.
 */
package com.example.pullit.ui.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

fun Modifier.iosSwipeBackGesture(
    navController: NavHostController,
    edgeWidthDp: Float = 18f,
    triggerFractionOfWidth: Float = 0.40f
): Modifier = composed {
    val density = LocalDensity.current
    // Converts the edge width to pixels once per composition, so the strip matches the screen
    // density.
    val edgeWidthPx = with(density) { edgeWidthDp.dp.toPx() }
    val onDetectDragGestures = remember<suspend PointerInputScope.() -> Unit>(
        triggerFractionOfWidth,
        edgeWidthPx,
        navController
    ) {
        {
            // A drag only counts when it starts inside the left edge strip
            var dragStartedAtEdge = false
            // Net horizontal travel in pixels. With a width of 1000px and a fraction of 0.40, the
            // back navigation needs more than 400px.
            var totalDrag = 0f
            detectHorizontalDragGestures(
                onDragStart = { offset ->
                    dragStartedAtEdge = offset.x <= edgeWidthPx
                    totalDrag = 0f
                },
                onDragEnd = {
                    if (dragStartedAtEdge && totalDrag > size.width * triggerFractionOfWidth) {
                        // Fires only when the drag is released. A cancelled drag never navigates.
                        navController.popBackStack()
                    }
                    dragStartedAtEdge = false
                    totalDrag = 0f
                },
                onDragCancel = {
                    dragStartedAtEdge = false
                    totalDrag = 0f
                },
                onHorizontalDrag = { change, dragAmount ->
                    if (dragStartedAtEdge) {
                        // Leftward movement subtracts, so swiping back toward the edge undoes
                        // progress.
                        totalDrag += dragAmount
                        // Consumes only edge-started drags, leaving other drags to the content
                        // underneath.
                        change.consume()
                    }
                }
            )
        }
    }

    // Keyed on the controller and handler, so a new remembered handler restarts detection.
    pointerInput(navController, onDetectDragGestures)
}
