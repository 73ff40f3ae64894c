package com.example.pullit.ui.mealplan

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Installs tap/long-press handling for one grocery item row.
 */
suspend fun PointerInputScope.detectGroceryRowTaps(
    canMove: Boolean,
    menuOpen: MutableState<Boolean>,
    onToggleCheck: () -> Unit,
) {
    // Rows that cannot move never set menuOpen, so a long press never opens the row menu for
    // them.
    if (canMove) {
        detectTapGestures(
            onLongPress = { menuOpen.value = true },
            onTap = { onToggleCheck() },
        )
    } else {
        detectTapGestures(onTap = { onToggleCheck() })
    }
}
