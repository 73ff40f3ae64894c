/*
 * Returns copies flagged for the next push with updatedAt set to now; callers must store the
 * returned copy.
 */
package com.example.pullit.data.sync

import com.example.pullit.data.model.MealPlanItem
import com.example.pullit.data.model.Recipe

// A local change: the row waits for the next push (needsSync) and carries the time of the change.

fun Recipe.markDirty(): Recipe = copy(needsSync = true, updatedAt = System.currentTimeMillis())

fun MealPlanItem.markDirty(): MealPlanItem = copy(needsSync = true, updatedAt = System.currentTimeMillis())
