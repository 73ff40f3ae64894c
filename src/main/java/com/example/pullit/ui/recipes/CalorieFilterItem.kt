/*
 * Renders the chip at one index of the filter list, labelling it from strings and marking it
 * selected by comparing it with the filter captured at construction.
 */
package com.example.pullit.ui.recipes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.pullit.ui.AppStrings
import com.example.pullit.viewmodel.CalorieFilter

// One chip of the calorie filter row; selected when it matches the current filter.
class CalorieFilterItem(
    private val items: List<CalorieFilter>,
    private val strings: AppStrings,
    private val calorieFilter: CalorieFilter,
    private val onCalorieFilterChange: (CalorieFilter) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val filter = items[index]
        val label = filter.label(strings)
        // Equality check, so only a chip equal to the captured filter shows as selected.
        val selected = calorieFilter == filter
        // The click lambda is remembered per callback and filter, so it is rebuilt only when
        // either changes.
        FilterChipView(
            label = label,
            selected = selected,
            onClick = remember(onCalorieFilterChange, filter) { { onCalorieFilterChange(filter) } }
        )
    }
}
