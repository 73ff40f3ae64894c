package com.example.pullit.ui.more

import androidx.compose.runtime.MutableState
import com.example.pullit.service.MembershipManager

/**
 * Suspend group join wrapper used by the seat group screen.
 */
suspend fun joinSeatGroup(manager: MembershipManager, input: MutableState<String>) {
    // Reads input once at call time and passes it untrimmed.
    manager.joinMembershipGroup(input.value)
}
