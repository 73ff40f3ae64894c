/*
 * Cook-time bands the recipe grid filters on, each with its localized label.
 */
package com.example.pullit.viewmodel

import com.example.pullit.ui.AppStrings

/**
 * Cook-time bands of the recipe filter, in display order. A band's upper bound is inclusive, so a
 * 15 minute recipe is under 15 min.
 */
enum class CookTimeFilter(private val range: IntRange?) {
    ANY(null),
    UNDER_15(0..15),
    UNDER_30(0..30),
    UNDER_1H(0..60),
    /**
     * OVER_1H starts at 61, so 60 minutes passes UNDER_1H only and 61 passes OVER_1H only.
     */
    OVER_1H(61..Int.MAX_VALUE);

    fun label(strings: AppStrings): String = when (this) {
        ANY -> strings.filters.any
        UNDER_15 -> strings.filters.under15
        UNDER_30 -> strings.filters.under30
        UNDER_1H -> strings.filters.under1h
        OVER_1H -> strings.filters.over1h
    }

    /** A recipe whose cook time is unknown (null) passes only [ANY]. */
    fun matches(minutes: Int?): Boolean = range == null || (minutes != null && minutes in range)
}
