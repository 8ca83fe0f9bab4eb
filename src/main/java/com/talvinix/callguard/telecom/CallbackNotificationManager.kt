/*
 * Posts and removes notifications for AI handoff callback candidates, each keyed by a number
 * derived from the handoff id. show posts the candidate with open, callback and ignore intents.
 * showStatus reuses the same number, so it replaces the candidate, and cancel removes it. Both
 * posting paths first check the notification permission and then re-register the channel before
 * calling notify.
 */
package com.talvinix.callguard.telecom

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.talvinix.callguard.DialerActivity
import com.talvinix.callguard.DialerNavigationExtras
import com.talvinix.callguard.data.handoff.CallbackCandidateRecord

/**
 * Shows user-facing heads-up notifications when an AI handoff surfaces
 * a callback number the app can act on.
 */
object CallbackNotificationManager {
    /**
     * These extras and action strings are what CallbackNotificationActionReceiver matches on, so
     * changing one side breaks the other.
     */
    const val EXTRA_HANDOFF_ID = "extra_handoff_id"
    const val EXTRA_CALLBACK_NUMBER = "extra_callback_number"
    const val ACTION_START_AI_CALLBACK = "com.talvinix.callguard.action.START_AI_CALLBACK"
    const val ACTION_IGNORE_AI_CALLBACK = "com.talvinix.callguard.action.IGNORE_AI_CALLBACK"

    private const val CHANNEL_ID = "callback_candidates"

    /**
     * Returns false without posting when notifications are not permitted, and true once notify has
     * been called.
     */
    fun show(
        context: Context,
        candidate: CallbackCandidateRecord
    ): Boolean {
        if (!canPostNotifications(context)) {
            return false
        }

        ensureChannel(context)
        val notificationId = notificationIdFor(candidate.handoffId)
        // The body is the number alone when the summary is null or blank; otherwise it is the
        // number, then " • ", then the summary.
        val body = buildString {
            append(candidate.callbackNumber)
            candidate.transcriptSummary?.takeIf { it.isNotBlank() }?.let { summary ->
                append(" • ")
                append(summary)
            }
        }
        val openIntent = buildOpenAppIntent(context, notificationId, candidate.handoffId)
        val callbackIntent = Intent(context, CallbackNotificationActionReceiver::class.java).apply {
            action = ACTION_START_AI_CALLBACK
            putExtra(EXTRA_HANDOFF_ID, candidate.handoffId)
            putExtra(EXTRA_CALLBACK_NUMBER, candidate.callbackNumber)
        }
        // Request codes notificationId + 1 and + 2 keep these PendingIntents apart from the open
        // intent, which uses notificationId. Without that, FLAG_UPDATE_CURRENT could overwrite one
        // intent's extras with another's.
        val callbackPendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId + 1,
            callbackIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val ignoreIntent = Intent(context, CallbackNotificationActionReceiver::class.java).apply {
            action = ACTION_IGNORE_AI_CALLBACK
            putExtra(EXTRA_HANDOFF_ID, candidate.handoffId)
        }
        val ignorePendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId + 2,
            ignoreIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("Callback number found")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setAutoCancel(true)
            .setContentIntent(openIntent)
            .addAction(0, "Callback with AI", callbackPendingIntent)
            .addAction(0, "Ignore", ignorePendingIntent)
            .build()

        NotificationManagerCompat.from(context).notify(notificationId, notification)
        return true
    }

    /**
     * Does nothing when notifications are not permitted. It posts at default priority, so a status
     * is less intrusive than the candidate alert it replaces.
     */
    fun showStatus(
        context: Context,
        handoffId: String,
        title: String,
        message: String
    ) {
        if (!canPostNotifications(context)) {
            return
        }

        ensureChannel(context)
        val notificationId = notificationIdFor(handoffId)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(buildOpenAppIntent(context, notificationId, handoffId))
            .build()
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    fun cancel(
        context: Context,
        handoffId: String
    ) {
        NotificationManagerCompat.from(context).cancel(notificationIdFor(handoffId))
    }

    /**
     * Masking with 0xFFF keeps the low 12 bits, which also clears the sign, so ids fall in
     * 5200..9295. For example, hashCode 0x1234 keeps 0x234 = 564 and gives 5764. Handoff ids whose
     * hashes share those low bits map to the same notification.
     */
    private fun notificationIdFor(handoffId: String): Int =
        5_200 + (handoffId.hashCode() and 0xFFF)

    private fun buildOpenAppIntent(
        context: Context,
        requestCode: Int,
        handoffId: String
    ): PendingIntent {
        // CLEAR_TOP with SINGLE_TOP brings an existing DialerActivity forward and delivers the
        // intent to it instead of stacking a new copy. NEW_TASK is required because this starts
        // from a notification, not an activity.
        val openIntent = Intent(context, DialerActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(DialerNavigationExtras.EXTRA_OPEN_SUMMARY_HANDOFF_ID, handoffId)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Creating a channel whose id already exists does not change its importance, so calling this
     * before every post is harmless.
     */
    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Callback numbers",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Alerts you when CallGuard finds a callback number in an AI call transcript."
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Before Android 13 no runtime permission is needed; from Android 13 on, POST_NOTIFICATIONS
     * must be granted.
     */
    internal fun canPostNotifications(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
}
