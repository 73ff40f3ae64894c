package com.example.pullit.ui.more

import com.example.pullit.service.GroupManager

/** Creates a shared-plan group. No implicit purge. */
internal suspend fun createGroup(manager: GroupManager) {
    // Unlike leave and dissolve, no local plan data is purged here.
    manager.createGroup()
}
