/*
 * Pure list edits for recipe steps. Every function returns a new list whose order fields are
 * renumbered 1..n by renumberRecipeSteps, so callers may pass lists with stale or gapped
 * numbering.
 */
package com.example.pullit.ui.recipes

import com.example.pullit.data.model.Step

/**
 * Invalid or equal indices still renumber; moving index 0 to 2 in [A,B,C] gives [B,C,A] numbered
 * 1,2,3.
 */
fun moveRecipeStep(steps: List<Step>, fromIndex: Int, toIndex: Int): List<Step> {
    if (fromIndex !in steps.indices || toIndex !in steps.indices || fromIndex == toIndex) {
        return renumberRecipeSteps(steps)
    }
    val mutableSteps = steps.toMutableList()
    val step = mutableSteps.removeAt(fromIndex)
    mutableSteps.add(toIndex, step)
    return renumberRecipeSteps(mutableSteps)
}

fun removeRecipeStep(steps: List<Step>, index: Int): List<Step> {
    if (index !in steps.indices) return renumberRecipeSteps(steps)
    return renumberRecipeSteps(
        steps.toMutableList()
            .apply { removeAt(index) }
    )
}

fun appendBlankRecipeStep(steps: List<Step>): List<Step> {
    val normalized = renumberRecipeSteps(steps)
    return normalized + Step(order = steps.size + 1, instruction = "")
}

/**
 * Blank instructions are dropped before renumbering, so [A, blank, C] becomes A=1, C=2.
 */
fun saveableRecipeSteps(steps: List<Step>): List<Step> {
    return renumberRecipeSteps(steps.filter { step -> step.instruction.isNotBlank() })
}

// Reassigns step numbers sequentially starting at 1.
private fun renumberRecipeSteps(steps: List<Step>): List<Step> {
    return steps.mapIndexed { index, step -> step.copy(order = index + 1) }
}
