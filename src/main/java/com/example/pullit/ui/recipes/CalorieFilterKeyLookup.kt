/*
 * Adapts a per-filter key function into an index-based one by looking up items[index] first.
 */
package com.example.pullit.ui.recipes

import com.example.pullit.viewmodel.CalorieFilter

class CalorieFilterKeyLookup(
    private val key: (CalorieFilter) -> Any,
    private val items: List<CalorieFilter>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
