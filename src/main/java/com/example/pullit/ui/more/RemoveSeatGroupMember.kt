package com.example.pullit.ui.more

import com.example.pullit.data.model.MembershipSeatMember
import com.example.pullit.service.MembershipManager

/**
 * Suspend member removal wrapper used by the seat group screen.
 */
suspend fun removeSeatGroupMember(manager: MembershipManager, member: MembershipSeatMember) {
    // Only the member's userId is passed; other member fields are ignored.
    manager.removeMembershipGroupMember(member.userId)
}
