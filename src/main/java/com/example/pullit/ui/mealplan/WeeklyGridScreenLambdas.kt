/*
 * Holds the fixed composable pieces of the weekly meal-plan grid: the two chevron icons, the
 * weekday header cell and the servings minus and plus icons. Each one is built once as a private
 * lambda in the object and handed out through a read-only internal getter, so callers get the same
 * instance on every read instead of a new lambda at each recomposition. The weekday cell is an
 * extension on LazyGridItemScope, so it can only be called from inside a lazy grid item, and it
 * takes the weekday index as its one argument.
 */
package com.example.pullit.ui.mealplan

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.textSecondary

import java.util.Calendar


/**
 * A singleton object, so its lambdas are built the first time the object is touched and then live
 * for the whole process.
 */
object WeeklyGridScreenLambdas {
    /**
     * The content description is null, so accessibility services treat the chevron as decorative.
     */
    private var chevronLeftContent: @Composable () -> Unit = {
        Icon(Icons.Filled.ChevronLeft, null, tint = primary)
    }
    /**
     * The same decorative, primary-tinted icon as the left chevron, pointing the other way.
     */
    private var chevronRightContent: @Composable () -> Unit = {
        Icon(Icons.Filled.ChevronRight, null, tint = primary)
    }
    /**
     * The weekday index runs 0 to 6 and maps to Calendar.DAY_OF_WEEK as weekdayIndex + 1, so 0 is
     * SUNDAY (1) and 6 is SATURDAY (7). An index outside 0..6 does not fit this mapping. A null
     * display name becomes an empty label rather than failing.
     */
    private var weekdayLabelContent: @Composable LazyGridItemScope.(Int) -> Unit = { weekdayIndex: Int ->
                val cal = Calendar.getInstance().apply { set(java.util.Calendar.DAY_OF_WEEK, weekdayIndex + 1) }
                val dayLabel = cal.getDisplayName(
                    java.util.Calendar.DAY_OF_WEEK,
                    java.util.Calendar.SHORT,
                    java.util.Locale.getDefault(),
                ).orEmpty()
                Text(
                    text = dayLabel,
                    modifier = Modifier.fillMaxWidth().height(22.dp),
                    // Sunday and Saturday labels use the primary color
                    color = if (weekdayIndex == 0 || weekdayIndex == 6) primary else textSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
    /**
     * Unlike the chevrons, the servings buttons carry content descriptions so screen readers can
     * announce them.
     */
    private var decreaseServingsContent: @Composable () -> Unit = {
        Icon(Icons.Filled.Remove, "Decrease servings")
    }
    /**
     * These icons are untinted, unlike the chevrons, so they take Icon's default tint, the local
     * content color.
     */
    private var increaseServingsContent: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, "Increase servings")
    }
    /**
     * These read-only getters keep the private lambdas from being reassigned from outside, and
     * every read returns the same lambda instance.
     */
    internal val chevronLeftLambda: @Composable () -> Unit
        get() = chevronLeftContent
    internal val chevronRightLambda: @Composable () -> Unit
        get() = chevronRightContent
    /**
     * Callers supply a LazyGridItemScope receiver and the index. For example,
     * weekdayLabelLambda(3) inside a grid item draws the short name of WEDNESDAY (Calendar value
     * 4) in textSecondary.
     */
    internal val weekdayLabelLambda:  @Composable LazyGridItemScope.(Int) -> Unit
        get() = weekdayLabelContent
    internal val decreaseServingsLambda: @Composable () -> Unit
        get() = decreaseServingsContent
    internal val increaseServingsLambda:  @Composable () -> Unit
        get() = increaseServingsContent
}
