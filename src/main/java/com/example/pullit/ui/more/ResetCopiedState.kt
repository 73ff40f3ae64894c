package com.example.pullit.ui.more

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears the temporary copied flag after two seconds.
 */
suspend fun resetCopiedState(copied: MutableState<Boolean>) {
    // If the caller's coroutine is cancelled during this delay, copied stays true.
    delay(2000)
    copied.value = false
}
