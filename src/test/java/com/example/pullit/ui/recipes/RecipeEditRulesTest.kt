/*
 * Checks the pure helpers behind the recipe editor. RecipeNutritionCalculator shifts a recipe's
 * base nutrition by the calorie change of edited ingredients, and the step-list functions move,
 * remove, append and filter steps while keeping their numbers consecutive.
 */
package com.example.pullit.ui.recipes

import com.example.pullit.data.model.Ingredient
import com.example.pullit.data.model.Nutrition
import com.example.pullit.data.model.RecipeNutritionCalculator
import com.example.pullit.data.model.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The nutrition recalculation and the step-edit rules the recipe editor relies on. */
class RecipeEditRulesTest {
    private val base = Nutrition(calories = "500", protein = "20")

    @Test
    fun anAmountWithoutKcalShiftsTheBaseByItsEstimatedDelta() {
        // 2 chicken legs are estimated at 600 kcal; 3 add 300, spread over 2 servings.
        val original = listOf(Ingredient("鸡腿", "2个"), Ingredient("盐", "适量"))
        val edited = listOf(Ingredient("鸡腿", "3个"), Ingredient("盐", "适量"))
        val result = RecipeNutritionCalculator.nutrition(base, edited, original, servings = 2)
        // The 500 kcal base plus (900 - 600) / 2 servings gives 650, and the expected protein
        // stays 20.
        assertEquals(Nutrition(calories = "650", protein = "20"), result)
    }

    @Test
    fun aRenamedRowOrAChangedUnitKeepsTheBaseCalories() {
        val rice = listOf(Ingredient("Rice", "200 g", kcal = 232.0))
        val renamed = RecipeNutritionCalculator.ingredients(listOf(Ingredient("Oats", "400 g", kcal = 232.0)), rice)
        // The edited row keeps its own 232 kcal even though both its name and its amount differ
        // from the original row.
        assertEquals(232.0, renamed[0].kcal!!, 0.0)
        val original = listOf(Ingredient("Rice", "200 g"), Ingredient("Milk", "1 cup"))
        val otherUnit = listOf(Ingredient("Rice", "2 cups"), original[1])
        // 200 g against 2 cups gives no comparable change, so the base comes back unchanged.
        assertEquals(base, RecipeNutritionCalculator.nutrition(base, otherUnit, original, servings = 2))
        // Unedited, a measured row without kcal keeps the base: the rows with kcal alone undercount.
        val partlyKnown = listOf(Ingredient("Egg", "2", kcal = 144.0), Ingredient("Rice", "200 g"))
        assertEquals(base, RecipeNutritionCalculator.nutrition(base, partlyKnown, partlyKnown, servings = 2))
        // With no base and only an unmeasured row there is nothing to start from, so the result is
        // null.
        assertNull(RecipeNutritionCalculator.nutrition(null, listOf(Ingredient("Salt", "")), servings = 2))
    }

    @Test
    fun stepsAreRenumberedAfterMovesAndRemovalsAndBlankOnesAreNotSaved() {
        val steps = listOf(Step(1, "a"), Step(2, "b"), Step(3, "c"))
        assertEquals(listOf("b", "a", "c"), moveRecipeStep(steps, 1, 0).map { it.instruction })
        // A target index of -1 is out of range, so the list comes back equal to the input.
        assertEquals(steps, moveRecipeStep(steps, 0, -1))
        // Removing index 1 renumbers c from 3 to 2.
        assertEquals(listOf(Step(1, "a"), Step(2, "c")), removeRecipeStep(steps, 1))
        val withBlank = appendBlankRecipeStep(listOf(Step(1, "a"), Step(2, " "), Step(3, "c")))
        assertEquals(Step(4, ""), withBlank.last())
        // Both the whitespace-only step and the empty appended step are dropped, and c is
        // renumbered to 2.
        assertEquals(listOf(Step(1, "a"), Step(2, "c")), saveableRecipeSteps(withBlank))
    }
}
