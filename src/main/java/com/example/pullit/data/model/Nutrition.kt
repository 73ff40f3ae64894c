/*
 * Turns free-text nutrition strings into display labels, scaled by a ratio. Each formatter takes
 * the first number from its field with parseNumericValue, multiplies it by the ratio and rounds
 * it. A result of zero or less gives an empty string; isEmpty uses the same parse.
 */
package com.example.pullit.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Nutrition(
    val calories: String = "",
    val protein: String = "",
    val fat: String = "",
    val carbs: String = ""
) {
    /**
     * True when no field holds a positive number, so text with no digits counts as empty.
     */
    val isEmpty: Boolean
        get() = parseNumericValue(calories) <= 0 &&
            parseNumericValue(protein) <= 0 &&
            parseNumericValue(fat) <= 0 &&
            parseNumericValue(carbs) <= 0

    fun formattedCalories(ratio: Double = 1.0): String {
        // For example, "150" with ratio 0.5 gives "75 kcal"; a value that rounds to 0 gives "".
        return Math.round(parseNumericValue(calories) * ratio)
            .takeIf { it > 0L }
            ?.let { "$it kcal" }
            .orEmpty()
    }

    fun formattedProtein(ratio: Double = 1.0): String {
        return formatGrams(parseNumericValue(protein) * ratio)
    }

    fun formattedFat(ratio: Double = 1.0): String {
        return formatGrams(parseNumericValue(fat) * ratio)
    }

    fun formattedCarbs(ratio: Double = 1.0): String {
        return formatGrams(parseNumericValue(carbs) * ratio)
    }

    companion object {

        private val numericRegex = Regex("(\\d+(?:\\.\\d+)?)")

        /**
         * Only the first unsigned number counts: "about 12.5 g" gives 12.5, "-3" gives 3.0, and no
         * digits gives 0.0.
         */
        fun parseNumericValue(s: String): Double {
            val normalized = s.trim()
            if (normalized.isEmpty()) return 0.0
            return numericRegex.find(normalized)
                ?.groupValues
                ?.getOrNull(1)
                ?.toDoubleOrNull()
                ?: 0.0
        }

        private fun formatGrams(value: Double): String {
            if (value <= 0.0) return ""
            // 1 or more rounds to whole grams (2.6 becomes "3g"); smaller values keep one decimal,
            // so 0.42 becomes "0.4g".
            return when {
                value >= 1.0 -> {
                    Math.round(value).toString() + "g"
                }

                else -> {
                    ("%.1fg".format(value))
                }
            }
        }

    }
}
