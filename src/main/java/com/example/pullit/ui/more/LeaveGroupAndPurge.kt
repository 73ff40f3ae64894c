package com.example.pullit.ui.more

import android.content.Context

import com.example.pullit.service.GroupManager

/**
 * Leaves the group, then, if there was a previous group ([oldGroupId]),
 * purges its local cached plan data.
 */
internal suspend fun leaveGroupAndPurge(
    manager: GroupManager,
    oldGroupId: String?,
    context: Context
) {
    // Purge runs only after leaveGroup returns; if it throws, cached data stays.
    manager.leaveGroup()
    // A null oldGroupId skips purging entirely.
    oldGroupId?.let {
        runSharedSpaceMutationSteps({}, listOf<suspend () -> Unit>({ purgeSharedPlanData(context, it) }))
    }
}
