package com.example.pullit.ui.more

import android.content.Context

import com.example.pullit.service.GroupManager

/**
 * Dissolves the group, then, if there was a previous group ([oldGroupId]),
 * purges its local cached plan data.
 */
internal suspend fun dissolveGroupAndPurge(
    manager: GroupManager,
    oldGroupId: String?,
    context: Context
) {
    // Purge runs only after dissolveGroup returns; if it throws, cached data stays.
    manager.dissolveGroup()
    // A null oldGroupId skips purging entirely.
    oldGroupId?.let {
        runSharedSpaceMutationSteps({}, listOf<suspend () -> Unit>({ purgeSharedPlanData(context, it) }))
    }
}
