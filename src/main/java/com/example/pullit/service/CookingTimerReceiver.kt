package com.example.pullit.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receiver invoked by [CookingTimerNotifier] when the alarm fires. The whole
 * point of routing the timer through AlarmManager is that an app kill won't
 * cancel it — by the time this runs the process may have been resurrected, so
 * we directly post a notification rather than relying on an in-memory
 * coroutine.
 */
class CookingTimerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CookingTimerNotifier.postNow(
            context,
            title = intent.getStringExtra(CookingTimerNotifier.EXTRA_TITLE) ?: "Timer done",
            body = intent.getStringExtra(CookingTimerNotifier.EXTRA_BODY) ?: "",
        )
    }
}
