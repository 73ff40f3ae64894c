/*
 * Awaits the manager's suspending status fetch and discards whatever it returns.
 */
package com.example.pullit.ui.more

import com.example.pullit.service.MembershipManager

internal suspend fun fetchMembershipStatus(membershipManager: MembershipManager) {
    membershipManager.fetchStatusSuspending()
}
