/*
 * Recomputes ingredient calories and recipe nutrition after ingredient amounts are edited, by
 * pairing each edited row with the row at the same index in a reference list. A pair counts only
 * when the names agree after trimming and lowercasing and both amounts parse to the same
 * comparable unit; the ratio of the two amounts then scales the known kcal. The nutrition function
 * either divides the summed ingredient kcal by servings or adds per-serving deltas to the base
 * calories, estimating kcal from the name when a row lacks it. ParsedAmount supplies the value and
 * unit that every comparison rests on.
 */
package com.example.pullit.data.model

import java.util.Locale

object RecipeNutritionCalculator {
    /**
     * Rows are paired by position, not by name, and edited rows past the end of adjustedFrom come
     * back unchanged. Example: an original of "200 g" at 300 kcal edited to "300 g" gives a ratio
     * of 1.5 and 450 kcal.
     */
    fun ingredients(edited: List<Ingredient>, adjustedFrom: List<Ingredient>): List<Ingredient> {
        return edited.mapIndexed { index, ingredient ->
            adjustedFrom.getOrNull(index)?.let { original ->
                adjustedIngredient(ingredient, original)
            } ?: ingredient
        }
    }

    fun nutrition(
        base: Nutrition?,
        adjustedFor: List<Ingredient>,
        servings: Int,
    ): Nutrition? {
        // perServing is null when servings is zero or less, or when the rows' kcal sum to nothing
        // positive; the four branches below cover each combination with base.
        val perServing = perServingCalories(adjustedFor, servings)
        if (base == null && perServing == null) return null
        if (base == null) return Nutrition(calories = perServing.toCalorieString())
        if (perServing == null) return base
        // Only calories is replaced and the other fields of base are kept. Example: 1001 kcal over
        // 4 servings is 250.25, which rounds to 250 and prints as "250".
        return base.copy(calories = perServing.toCalorieString())
    }

    fun nutrition(
        base: Nutrition?,
        adjustedFor: List<Ingredient>,
        adjustedFrom: List<Ingredient>,
        servings: Int,
    ): Nutrition? {
        val fullyProvided = nutrition(
            base = base,
            adjustedFor = adjustedFor,
            servings = servings,
        )
        // The summed row kcal is used only when every named row either has kcal or has an amount
        // that does not parse, so no measurable row silently counts as zero.
        if (fullyProvided != null && canUseExactIngredientCalories(adjustedFor)) return fullyProvided
        // With no base there is nothing to apply deltas to, so the ingredient-sum result is
        // returned, even if it is null.
        if (base == null) return fullyProvided

        val adjustedCalories = caloriesByApplyingIngredientDeltas(
            base = base,
            edited = adjustedFor,
            original = adjustedFrom,
            servings = servings,
        )
        return if (adjustedCalories != null) {
            base.copy(calories = adjustedCalories.toCalorieString())
        } else {
            // No row could be compared, so this returns base. Its calories stand when it has some,
            // since rows without kcal would count as zero; otherwise the rows with kcal give them.
            base.takeIf { Nutrition.parseNumericValue(it.calories) > 0.0 } ?: nutrition(base, adjustedFor, servings)
        }
    }

    private fun adjustedIngredient(edited: Ingredient, original: Ingredient): Ingredient {
        val originalKcal = original.kcal ?: return edited
        val ratio = amountRatio(
            originalAmount = original.amount,
            editedAmount = edited.amount,
            ingredientName = edited.name,
        ) ?: return edited
        // The name check comes after the ratio, and a renamed row keeps its own kcal instead of a
        // scaled copy of the old value.
        if (normalizedName(edited.name) != normalizedName(original.name)) return edited
        return edited.copy(kcal = originalKcal * ratio)
    }

    private fun canUseExactIngredientCalories(ingredients: List<Ingredient>): Boolean {
        // Rows with blank names are ignored; if every row is blank this returns false, which sends
        // the caller to the delta path.
        val known = ingredients.filter { it.name.trim().isNotEmpty() }
        if (known.isEmpty()) return false
        return known.all { ingredient ->
            ingredient.kcal != null || ParsedAmount.parse(ingredient.amount) == null
        }
    }

    private fun caloriesByApplyingIngredientDeltas(
        base: Nutrition,
        edited: List<Ingredient>,
        original: List<Ingredient>,
        servings: Int,
    ): Double? {
        val baseCalories = Nutrition.parseNumericValue(base.calories)
        // Deltas are added per serving to positive base calories, so zero or unparsable base
        // calories turn this path off.
        if (servings <= 0 || baseCalories <= 0.0) return null

        var totalDelta = 0.0
        var comparedAny = false
        edited.forEachIndexed { index, editedIngredient ->
            val originalIngredient = original.getOrNull(index) ?: return@forEachIndexed
            val ratio = amountRatio(
                originalAmount = originalIngredient.amount,
                editedAmount = editedIngredient.amount,
                ingredientName = editedIngredient.name,
            ) ?: return@forEachIndexed
            if (normalizedName(editedIngredient.name) != normalizedName(originalIngredient.name)) return@forEachIndexed
            // An unchanged amount adds nothing and leaves comparedAny unset, so a list with no
            // real change returns null.
            if (ratio == 1.0) return@forEachIndexed

            // With no stored kcal, the name-based estimate is applied inside the also block, which
            // then skips to the next row; if no estimate exists, the row is skipped.
            val originalKcal = originalIngredient.kcal ?: estimatedKcal(originalIngredient)?.also {
                totalDelta += it * (ratio - 1.0)
                comparedAny = true
                return@forEachIndexed
            } ?: return@forEachIndexed

            totalDelta += originalKcal * (ratio - 1.0)
            comparedAny = true
        }

        if (!comparedAny) return null
        // Example: base 400 and one 200 kcal row doubled gives a delta of 200; over 2 servings
        // that is 400 + 100 = 500. The result is rounded and floored at zero, so large cuts cannot
        // go negative.
        return maxOf(0.0, Math.round(baseCalories + (totalDelta / servings)).toDouble())
    }

    private fun estimatedKcal(ingredient: Ingredient): Double? {
        val parsed = ParsedAmount.parse(ingredient.amount) ?: return null
        val unit = comparableUnit(parsed.normalizedUnit, ingredient.name)
        // Count amounts multiply a per-piece figure, mass amounts are converted to grams and
        // multiplied by a per-gram figure, and any other unit yields null.
        if (isCountUnit(unit)) {
            val perUnit = estimatedKcalPerCount(ingredient.name) ?: return null
            return parsed.value * perUnit
        }

        val grams = gramsForMassAmount(parsed.value, unit) ?: return null
        val perGram = estimatedKcalPerGram(ingredient.name) ?: return null
        return grams * perGram
    }

    private fun estimatedKcalPerCount(ingredientName: String): Double? {
        val normalized = normalizedName(ingredientName)
        return when {
            // Matching is by substring of the normalized name, so longer names that contain these
            // words match too; the first branch that matches wins.
            normalized.contains("鸡大腿") || normalized.contains("雞大腿") ||
                normalized.contains("鸡腿") || normalized.contains("雞腿") -> 300.0
            normalized.contains("鸡蛋") || normalized.contains("雞蛋") || normalized == "蛋" -> 72.0
            else -> null
        }
    }

    private fun estimatedKcalPerGram(ingredientName: String): Double? {
        val normalized = normalizedName(ingredientName)
        return when {
            normalized.contains("豆皮") || normalized.contains("豆腐皮") ||
                normalized.contains("千张") || normalized.contains("千張") ||
                normalized.contains("腐竹") -> 2.0
            normalized.contains("鸡肉") || normalized.contains("雞肉") ||
                normalized.contains("鸡胸") || normalized.contains("雞胸") -> 1.65
            else -> null
        }
    }

    /**
     * The unit must already be in the stripped lowercase form from comparableUnit, and unknown
     * units return null, so no estimate is made for them.
     */
    private fun gramsForMassAmount(value: Double, unit: String): Double? =
        when (unit) {
            "公斤", "千克", "kg", "kilogram", "kilograms" -> value * 1000.0
            "斤" -> value * 500.0
            "两", "兩" -> value * 50.0
            "克", "公克", "g", "gram", "grams" -> value
            else -> null
        }

    private fun perServingCalories(ingredients: List<Ingredient>, servings: Int): Double? {
        if (servings <= 0) return null
        val total = ingredients.mapNotNull { it.kcal }.sum()
        // A total of zero is treated as no data, so the caller keeps base calories instead of
        // writing zero.
        if (total <= 0) return null
        return Math.round(total / servings).toDouble()
    }

    private fun amountRatio(originalAmount: String, editedAmount: String, ingredientName: String): Double? {
        val original = ParsedAmount.parse(originalAmount) ?: return null
        val edited = ParsedAmount.parse(editedAmount) ?: return null
        // A zero original value would divide by zero, so there is no ratio. Units are compared
        // after comparableUnit, so "2 个" against "4 颗" gives 2.0, because both become "#count".
        if (original.value <= 0.0) return null
        val originalUnit = comparableUnit(original.normalizedUnit, ingredientName)
        val editedUnit = comparableUnit(edited.normalizedUnit, ingredientName)
        if (originalUnit != editedUnit) return null
        return edited.value / original.value
    }

    private fun normalizedName(value: String): String =
        value.trim().lowercase(Locale.ROOT)

    // Removes the ingredient name and spaces from the unit; count units collapse to "#count".
    private fun comparableUnit(unit: String, ingredientName: String): String {
        val ingredient = normalizedName(ingredientName)
        // Removing the name turns a unit like "cups rice" for the ingredient "rice" into "cups",
        // so it compares equal to a plain "cups".
        val stripped = unit
            .trim()
            .lowercase(Locale.ROOT)
            .let { raw -> if (ingredient.isEmpty()) raw else raw.replace(ingredient, "") }
            .replace(" ", "")
            .trim()
        return if (isCountUnit(stripped)) "#count" else stripped
    }

    private fun isCountUnit(unit: String): Boolean =
        unit == "#count" || unit in chineseCountUnits

    private fun Double?.toCalorieString(): String {
        if (this == null) return ""
        // Whole numbers print with no decimal point; other values get one decimal under Locale.US,
        // so the separator is always a dot.
        if (this == toLong().toDouble()) return toLong().toString()
        return String.format(Locale.US, "%.1f", this)
    }

    private data class ParsedAmount(val value: Double, val normalizedUnit: String) {
        companion object {
            /**
             * Captures a leading integer, decimal or simple fraction, then takes the rest of the
             * string as the unit; amounts that do not start with a digit do not match.
             */
            private val amountRegex = Regex("""^(\d+(?:\.\d+)?(?:/\d+)?)\s*(.*)$""")

            fun parse(amount: String): ParsedAmount? {
                val value = parseValue(amount) ?: return null
                val unit = parseUnit(amount) ?: return null
                // Example: "1/2 KG" gives a value of 0.5 and the unit "kg".
                return ParsedAmount(value, unit.trim().lowercase(Locale.ROOT))
            }

            private fun match(amount: String) = amountRegex.find(amount.trim())

            private fun parseValue(amount: String): Double? {
                val value = match(amount)?.groupValues?.getOrNull(1) ?: return null
                if ("/" in value) {
                    val parts = value.split("/")
                    val numerator = parts.getOrNull(0)?.toDoubleOrNull() ?: return null
                    val denominator = parts.getOrNull(1)?.toDoubleOrNull() ?: return null
                    // A zero denominator makes the whole amount unparsable instead of producing
                    // infinity.
                    if (denominator == 0.0) return null
                    return numerator / denominator
                }
                return value.toDoubleOrNull()
            }

            private fun parseUnit(amount: String) =
                match(amount)?.groupValues?.getOrNull(2)
        }
    }

    /**
     * After spaces and the ingredient name are removed, any of these words becomes "#count", so
     * different count words can be compared with each other in ratios.
     */
    private val chineseCountUnits = setOf(
        "个", "個", "只", "隻", "颗", "顆", "枚", "块", "塊", "条",
        "條", "根", "片", "粒", "瓣", "朵", "份", "段", "头", "頭",
    )
}
