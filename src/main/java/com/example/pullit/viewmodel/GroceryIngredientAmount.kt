package com.example.pullit.viewmodel

object GroceryIngredientAmount {
    fun merge(existing: String, incoming: String): String {
        val leftRaw = existing.trim()
        val rightRaw = incoming.trim()

        if (leftRaw.isBlank()) return rightRaw
        if (rightRaw.isBlank()) return leftRaw

        val left = ParsedAmount.parse(leftRaw)
        val right = ParsedAmount.parse(rightRaw)
        val sum = left?.add(right)

        if (sum != null) {
            return sum.formatted
        }

        // Amounts that cannot be summed are listed side by side; an unmeasured amount that is
        // listed already ("a pinch") is not repeated
        if (right == null && rightRaw in leftRaw.split(", ")) return leftRaw
        return "$leftRaw, $rightRaw"
    }

    private data class ParsedAmount(
        val amount: Double,
        val unit: String,
        val separator: String
    ) {
        private val normalizedUnit: String get() = unit.trim().lowercase()

        fun add(other: ParsedAmount?): ParsedAmount? {
            // Sums only when both sides parse and their units match after trimming and
            // lowercasing; the result keeps this side's unit and separator, so "2 Cups" plus "1
            // cup" gives "3 Cups".
            if (other == null || normalizedUnit != other.normalizedUnit) return null
            return copy(amount = amount + other.amount)
        }

        val formatted: String
            get() {
                // Whole sums print without decimals, so 3.0 becomes "3".
                val numberPart = if (amount == amount.toLong().toDouble()) {
                    amount.toLong().toString()
                } else {
                    formatGroceryNumber(amount)
                }
                val cleanUnit = unit.trim()
                if (cleanUnit.isEmpty()) return numberPart
                return "$numberPart$separator$cleanUnit"
            }

        companion object {
            /**
             * Group 3 keeps the gap between number and unit, so "200g" stays unspaced.
             */
            private val regex = Regex("^(\\d+(?:\\.\\d+)?)((\\s*)(.*))$")

            fun parse(value: String): ParsedAmount? {
                val match = regex.find(value.trim()) ?: return null
                val number = match.groupValues[1].toDoubleOrNull() ?: return null
                val separator = match.groupValues[3]
                val unit = match.groupValues[4]
                return ParsedAmount(number, unit, separator)
            }
        }
    }
}

/** One merged grocery line: the shown name, the summed amount and the titles of the recipes it comes from. */
data class BuiltGroceryIngredient(
    val name: String,
    val amount: String,
    val fromRecipes: List<String>
)

/**
 * Whole numbers print without decimals ("4"); other values keep at most two decimals with
 * trailing zeros dropped ("1.5", "0.33"), always with a dot whatever the locale.
 */
fun formatGroceryNumber(value: Double): String {
    if (value == value.toLong().toDouble()) return value.toLong().toString()
    return java.math.BigDecimal(value).setScale(2, java.math.RoundingMode.HALF_UP)
        .stripTrailingZeros().toPlainString()
}
