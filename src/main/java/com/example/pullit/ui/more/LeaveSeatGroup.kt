package com.example.pullit.ui.more

import com.example.pullit.service.MembershipManager

/**
 * Suspend group leave wrapper used by the seat group screen.
 */
suspend fun leaveSeatGroup(manager: MembershipManager) {
    // Exceptions from the manager are not caught here and reach the caller.
    manager.leaveMembershipGroup()
}
