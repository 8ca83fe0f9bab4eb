/*
 * The ongoing return-to-call notification. Tapping it reopens CallActivity. It posts nothing while
 * the call screen is visible, since the service calls show on every call state change.
 */
package com.talvinix.callguard.telecom

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.talvinix.callguard.CallActivity

/**
 * Keeps one notification at a fixed id on its own channel. callUiVisible, written by the call
 * screen and read by show, decides whether anything is posted at all.
 */
object ActiveCallNotificationManager {
    private const val CHANNEL_ID = "active_call"
    private const val NOTIFICATION_ID = 5_100

    @Volatile
    private var callUiVisible = false

    /**
     * Becoming visible also removes a notification already posted. Becoming hidden posts nothing,
     * and the notification comes back only on the next show call.
     */
    fun setCallUiVisible(context: Context, visible: Boolean) {
        callUiVisible = visible
        if (visible) {
            cancel(context)
        }
    }

    fun show(
        context: Context,
        primaryText: String,
        secondaryText: String
    ) {
        if (callUiVisible || !CallbackNotificationManager.canPostNotifications(context)) {
            return
        }

        ensureChannel(context)
        val openIntent = Intent(context, CallActivity::class.java).apply {
            // NEW_TASK lets a non-activity context start the activity, and SINGLE_TOP reuses a
            // CallActivity already on top instead of stacking another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The notification id doubles as the request code, so every show reuses one PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes it.
        val contentIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(primaryText)
            .setContentText(secondaryText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(contentIntent)
            .build()
        // The id is the same each time, so repeated show calls replace the one notification, and
        // setOnlyAlertOnce keeps those updates silent.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Active call",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Returns you to the call that is still running."
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }
}
