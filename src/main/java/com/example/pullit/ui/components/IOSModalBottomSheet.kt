/*
 * Fixes the shape and elevation of Material 3's ModalBottomSheet so sheets built on it share one
 * look. Callers still supply dismissal, state, color and content.
 */
package com.example.pullit.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A modal bottom sheet in the iOS card style: larger top corners and the default drag handle,
 * with no tonal tint so [containerColor] shows as given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IOSModalBottomSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState,
    containerColor: Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    // onDismissRequest and sheetState pass through untouched, so the caller decides when the sheet
    // hides. content is laid out in the sheet's column.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = containerColor,
        tonalElevation = 0.dp,
        content = content,
    )
}
