/*
 * Resets a copied flag to false after two seconds.
 */
package com.example.pullit.ui.more

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.hideCopiedAfterDelay(copied: MutableState<Boolean>) {
    // Cancelling the coroutine during this wait skips the reset.
    delay(2000)
    copied.value = false
}
