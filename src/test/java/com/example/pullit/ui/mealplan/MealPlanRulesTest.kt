/*
 * Unit-checks the pure rules behind the meal plan: GroceryListBuilder's ingredient merge with
 * scaling by servings, and WeeklyGridViewModel's Monday-based week arithmetic. Helpers build
 * recipes with JSON-encoded ingredients, turn (recipeId, servings) pairs into plan items, and
 * flatten the merged rows into a name-to-amount map.
 */
package com.example.pullit.ui.mealplan

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.pullit.data.model.Ingredient
import com.example.pullit.data.model.MealPlanItem
import com.example.pullit.data.model.Recipe
import com.example.pullit.viewmodel.GroceryListBuilder
import com.example.pullit.viewmodel.WeeklyGridViewModel
import java.util.Calendar
import java.util.TimeZone
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The grocery merge and the week arithmetic behind the meal plan. */
@RunWith(AndroidJUnit4::class)
class MealPlanRulesTest {
    /**
     * The title is the id, so the test data needs no second name.
     */
    private fun recipe(id: String, servings: Int, vararg ingredients: Pair<String, String>) = Recipe(
        id = id, title = id, servings = servings,
        ingredientsJson = Json.encodeToString(ingredients.map { Ingredient(it.first, it.second) })
    )

    /**
     * Plan items get ids m0, m1 and so on. associate keeps the last row for a repeated name, so
     * the map alone cannot reveal a duplicate row.
     */
    private fun build(plan: List<Pair<String, Int>>, vararg recipes: Recipe) = GroceryListBuilder.buildMergedIngredients(
        plan.mapIndexed { i, (id, servings) -> MealPlanItem("m$i", recipeId = id, servings = servings) },
        recipes.toList(), Json
    ).associate { it.name to it.amount }

    @Test
    fun mergeSumsMatchingUnitsAndListsOthersSideBySide() {
        val rows = build(
            listOf("a" to 1, "b" to 1, "c" to 1),
            recipe("a", 1, "Flour" to "200 g", "Milk" to "1 cup", "Salt" to "a pinch", "Sugar" to "20 g"),
            recipe("b", 1, " flour" to "100 G", "MILK" to "2 tbsp", "salt" to "a pinch"),
            // A measured amount that reads as part of the listed ones is still added.
            recipe("c", 1, "sugar" to "2", "milk" to "2 tbsp"),
        )
        // Names match regardless of case and surrounding space, and the first spelling is kept.
        // Flour: 200 g plus 100 G gives 300 g. Milk's cup and tbsp amounts are listed side by
        // side, each tbsp entry kept separately. Salt's repeated a pinch shows once. Sugar is 20
        // g, 2.
        assertEquals(
            mapOf("Flour" to "300 g", "Milk" to "1 cup, 2 tbsp, 2 tbsp", "Salt" to "a pinch", "Sugar" to "20 g, 2"),
            rows,
        )
    }

    @Test
    fun plannedServingsScaleTheLeadingNumberOnly() {
        val r = recipe("a", 2, "Rice" to "1.5 cups", "Pepper" to "to taste", "Eggs" to "1")
        // The factor is planned servings over recipe servings. With 4 over 2 the factor is 2: 1.5
        // cups becomes 3 cups and 1 egg becomes 2, while to taste has no number and is left
        // unchanged.
        assertEquals(mapOf("Rice" to "3 cups", "Pepper" to "to taste", "Eggs" to "2"), build(listOf("a" to 4), r))
        assertEquals("0.5", build(listOf("a" to 1), r)["Eggs"])
        // 1 over 3 gives 0.333…, which is shown with two decimals as 0.33.
        assertEquals("0.33", build(listOf("c" to 1), recipe("c", 3, "Eggs" to "1"))["Eggs"])
    }

    @Test
    fun weeksStartOnMondayMidnightAndStepByCalendarWeeksAcrossDaylightSaving() {
        val zone = TimeZone.getDefault()
        // Calendar.getInstance uses the default zone, so the zone is set here for the whole test
        // and restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            // clear() zeroes every field, so seconds and milliseconds are always 0 and exact
            // equality holds.
            fun at(y: Int, m: Int, d: Int, h: Int = 0) = Calendar.getInstance().apply { clear(); set(y, m, d, h, 0) }.timeInMillis
            // Sunday 29 March 2026 is the day clocks go forward; its week starts Monday 23 March.
            assertEquals(at(2026, Calendar.MARCH, 23), WeeklyGridViewModel.mondayOfWeek(at(2026, Calendar.MARCH, 29, 18)))
            val vm = WeeklyGridViewModel(ApplicationProvider.getApplicationContext())
            vm.setWeekStart(at(2026, Calendar.MARCH, 25, 9))
            // The seven days are successive local midnights, even though the clock-change Sunday
            // is only 23 hours long, so days step by calendar date and not by a fixed 24 hours.
            assertEquals((23..29).map { at(2026, Calendar.MARCH, it) }, vm.weekDays)
            vm.nextWeek()
            // The next Monday lands on local midnight, one hour short of seven times 24 hours
            // after the previous one.
            assertEquals(at(2026, Calendar.MARCH, 30), vm.weekStart.value)
            vm.previousWeek(); vm.previousWeek()
            assertEquals(at(2026, Calendar.MARCH, 16), vm.weekStart.value)
            // A day's items run from its midnight up to, not including, the next midnight.
            val items = listOf(
                MealPlanItem("in", date = at(2026, Calendar.MARCH, 29, 23), mealType = "dinner"),
                MealPlanItem("next", date = at(2026, Calendar.MARCH, 30), mealType = "dinner"),
            )
            // The 23:00 item falls on the Sunday, and the item at the following midnight belongs
            // to Monday and is left out.
            assertEquals(listOf("in"), vm.itemsFor(at(2026, Calendar.MARCH, 29), "dinner", items).map { it.id })
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
