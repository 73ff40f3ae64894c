package com.example.pullit.ui.more

import androidx.compose.runtime.MutableState

import com.example.pullit.service.GroupManager

/**
 * Joins a shared-plan group by the ID currently held in [input].
 */
internal suspend fun joinGroup(manager: GroupManager, input: MutableState<String>) {
    // The text is read once, at call time, and passed as typed.
    manager.joinGroup(input.value)
}
