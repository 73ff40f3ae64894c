/*
 * Calorie bands the recipe grid filters on, each with its localized label.
 */
package com.example.pullit.viewmodel

import com.example.pullit.ui.AppStrings

/**
 * Calorie bands of the recipe filter, in display order. A band's upper bound is inclusive, so a
 * 300 kcal recipe is under 300.
 */
enum class CalorieFilter(private val range: IntRange?) {
    ANY(null),
    UNDER_300(0..300),
    UNDER_500(0..500),
    UNDER_800(0..800),
    /**
     * OVER_800 starts at 801, so 800 kcal passes UNDER_800 only and 801 passes OVER_800 only.
     */
    OVER_800(801..Int.MAX_VALUE);

    fun label(strings: AppStrings): String = when (this) {
        ANY -> strings.filters.any
        UNDER_300 -> strings.filters.under300
        UNDER_500 -> strings.filters.under500
        UNDER_800 -> strings.filters.under800
        OVER_800 -> strings.filters.over800
    }

    /** A recipe whose calories are unknown (null) passes only [ANY]. */
    fun matches(kcal: Int?): Boolean = range == null || (kcal != null && kcal in range)
}
