/*
 * Exercises RecipeListViewModel's text parsers, cookMinutes and calorieValue, and the matches
 * rules of the CookTimeFilter and CalorieFilter bands that take their results.
 */
package com.example.pullit.viewmodel

import com.example.pullit.viewmodel.RecipeListViewModel.Companion.calorieValue
import com.example.pullit.viewmodel.RecipeListViewModel.Companion.cookMinutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules by which the recipe list's cook-time and calorie filters pass a recipe. */
class RecipeFilterRulesTest {
    @Test
    fun cookTimeTextIsReadAsMinutes() {
        assertEquals(80, cookMinutes("1 hour 20 min"))
        assertEquals(80, cookMinutes("1h20m"))
        // Fractional hours are scaled to minutes: 1.5 × 60 = 90.
        assertEquals(90, cookMinutes("1.5 hours"))
        assertEquals(45, cookMinutes("45分钟"))
        assertEquals(60, cookMinutes("1小时"))
        // A bare number is read as minutes, and text with no number gives null.
        assertEquals(30, cookMinutes("30"))
        assertNull(cookMinutes("quick"))
        assertNull(cookMinutes(null))
    }

    @Test
    fun cookTimeBandsIncludeTheirUpperBoundAndSkipUnknownTimes() {
        // Band limits are inclusive: 15 passes UNDER_15 and 16 fails it, while OVER_1H starts at
        // 61.
        assertTrue(CookTimeFilter.UNDER_15.matches(15))
        assertFalse(CookTimeFilter.UNDER_15.matches(16))
        assertTrue(CookTimeFilter.UNDER_1H.matches(60))
        assertFalse(CookTimeFilter.OVER_1H.matches(60))
        assertTrue(CookTimeFilter.OVER_1H.matches(61))
        // An unknown time fails every band except ANY.
        assertFalse(CookTimeFilter.UNDER_30.matches(null))
        assertTrue(CookTimeFilter.ANY.matches(null))
    }

    @Test
    fun calorieBandsReadTheFirstNumber() {
        assertEquals(450, calorieValue("450 kcal"))
        assertNull(calorieValue("unknown"))
        // 300 kcal passes UNDER_300 and 301 fails it.
        assertTrue(CalorieFilter.UNDER_300.matches(calorieValue("300 kcal")))
        assertFalse(CalorieFilter.UNDER_300.matches(calorieValue("301")))
        assertTrue(CalorieFilter.OVER_800.matches(calorieValue("900千卡")))
        // An empty string gives no value, so it fails a calorie band.
        assertFalse(CalorieFilter.UNDER_800.matches(calorieValue("")))
        assertTrue(CalorieFilter.ANY.matches(null))
    }
}
