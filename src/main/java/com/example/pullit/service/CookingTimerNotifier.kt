/*
 * Schedules, cancels and posts one cooking-timer notification. schedule wraps the title and body
 * in a broadcast to CookingTimerReceiver and sets a wake-up alarm, and the receiver later calls
 * postNow to show it. cancel rebuilds the matching broadcast to remove the alarm and clears any
 * shown notification. The fixed request and notification ids mean only one timer exists at a time.
 */
package com.example.pullit.service

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Schedules a cooking-timer alarm via [AlarmManager] that fires
 * [CookingTimerReceiver] even when the app process is dead.
 *
 * Uses `setExactAndAllowWhileIdle` so the alert lands on time on Doze-mode
 * devices.
 */
object CookingTimerNotifier {
    private const val CHANNEL_ID = "cooking_timer"
    private const val NOTIF_ID = 4711
    private const val REQ = 4712
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // Creates the channel only when it is absent, so repeated calls from schedule and postNow
        // leave the existing channel in place.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Cooking Timer",
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        }
    }

    private fun intent(ctx: Context, title: String, body: String): Intent =
        Intent(ctx, CookingTimerReceiver::class.java)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_BODY, body)

    fun schedule(ctx: Context, fireAtMillis: Long, title: String, body: String) {
        ensureChannel(ctx)
        // With REQ fixed and FLAG_UPDATE_CURRENT, a second schedule reuses the same PendingIntent
        // with the new extras, and the alarm manager replaces the earlier alarm, so only the
        // latest timer fires.
        val pi = PendingIntent.getBroadcast(
            ctx,
            REQ,
            intent(ctx, title, body),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val am = ctx.getSystemService(AlarmManager::class.java)!!
        // Without the exact-alarm permission (not granted by default from Android 14) the exact
        // call throws; an inexact alarm then still fires, possibly later.
        runCatching {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAtMillis, pi)
        }.onFailure { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAtMillis, pi) }
    }

    fun cancel(ctx: Context) {
        // Intent matching ignores extras, so empty title and body still find the alarm set by
        // schedule.
        val pi = PendingIntent.getBroadcast(
            ctx,
            REQ,
            intent(ctx, "", ""),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val am = ctx.getSystemService(AlarmManager::class.java)!!
        am.cancel(pi)
        // NOTIF_ID matches postNow, so a notification already on screen is dismissed too.
        ContextCompat.getSystemService(ctx, NotificationManager::class.java)?.cancel(NOTIF_ID)
    }

    fun postNow(ctx: Context, title: String, body: String) {
        ensureChannel(ctx)
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // Any exception from notify is swallowed, so a failed post does not crash the receiver.
        runCatching {
            ContextCompat.getSystemService(ctx, NotificationManager::class.java)?.notify(NOTIF_ID, notif)
        }
    }
}
