/*
 * Turns a list of tag strings into a per-index item renderer that draws each tag as an
 * ActiveFilterTag whose clear action passes that tag back to the caller.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Label
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Renders one dismissible active filter tag for the item at the given index.
 */
internal class ActiveFilterTagsRowItem(
    private val items: List<String>,
    private val onClearTag: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val tag = items[index]
        // The clear lambda is remembered against the callback and tag, so recompositions reuse it
        // until either changes.
        ActiveFilterTag(
            icon = Icons.Outlined.Label,
            label = tag,
            onClear = remember(onClearTag, tag) { { onClearTag(tag) } },
        )
    }
}
