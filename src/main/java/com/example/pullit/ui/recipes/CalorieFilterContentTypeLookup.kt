/*
 * Adapts a per-filter content-type function into an index-based one by looking up items[index]
 * first.
 */
package com.example.pullit.ui.recipes

import com.example.pullit.viewmodel.CalorieFilter

class CalorieFilterContentTypeLookup(
    private val contentType: (CalorieFilter) -> Any?,
    private val items: List<CalorieFilter>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
