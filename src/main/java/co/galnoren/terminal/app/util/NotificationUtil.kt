/*
 * Posts and removes the single ongoing transaction notification, which opens MainActivity when
 * tapped. NotificationUtil is the public entry point. createTransactionNotification checks the
 * notification permission and then calls the createNotification extension.
 * cancelTransactionNotification calls cancelNotification and swallows any exception. Both
 * extensions create the channel on every call and use the same notification ID, so a new post
 * replaces the one shown and cancel removes it.
 */
package co.galnoren.terminal.app.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import co.galnoren.terminal.app.MainActivity
import co.galnoren.terminal.app.R

object NotificationUtil {
    const val CHANNEL_ID = "TerminalGatewayTransactionChannel"
    /**
     * Same value as the private top-level NOTIFICATION_ID that the extension functions use.
     */
    const val NOTIFICATION_ID = 202

    /**
     * Returns fixed English text; the context argument is not read.
     */
    fun notificationTitle(context: Context): String {
        return "Pending Transactions"
    }

    fun notificationMessage(context: Context): String {
        return "You have an active transaction that needs to be executed on the terminal. Please click the button to proceed."
    }

    fun createTransactionNotification(context: Context, title: String, text: String) {
        // On Android 13 and later, a missing POST_NOTIFICATIONS grant makes this return silently
        // with nothing posted. Older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        context.createNotification(
            Intent(context, MainActivity::class.java),
            title,
            text
        )
    }

    fun cancelTransactionNotification(context: Context) {
        try {
            context.cancelNotification()
        } catch (e: Exception) {
            // Failures while cancelling are ignored
        }
    }
}

/**
 * Shared by both functions, so posting again replaces the shown notification and cancel removes
 * that same one.
 */
private const val NOTIFICATION_ID = 202

internal fun Context.createNotification(actionIntent: Intent, title: String, text: String) {
    // FLAG_UPDATE_CURRENT lets a later call with the same request code carry the new
    // actionIntent's extras; FLAG_IMMUTABLE is required when targeting Android 12 or later.
    val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // The fixed request code makes every call target the same PendingIntent slot.
    val pendingIntent: PendingIntent = PendingIntent.getActivity(
        this,
        1562,
        actionIntent,
        pendingIntentFlags,
    )
    val icon = R.drawable.ic_galnoren_dark
    // This channel ID literal must equal both the channel created below and CHANNEL_ID. Ongoing
    // stops the user from swiping the notification away, while auto-cancel still clears it on tap.
    val builder = NotificationCompat.Builder(this, "TerminalGatewayTransactionChannel")
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setSmallIcon(icon)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .addAction(-1, "Open App", pendingIntent)

    val notificationManager = NotificationManagerCompat.from(this)
    val channel = NotificationChannel(
        "TerminalGatewayTransactionChannel",
        "Gateway Service",
        NotificationManager.IMPORTANCE_HIGH,
    )
    // Recreating an existing channel is harmless, so this runs on every post.
    notificationManager.createNotificationChannel(channel)
    notificationManager.notify(NOTIFICATION_ID, builder.build())
}

fun Context.cancelNotification() {
    val notificationManager = NotificationManagerCompat.from(this)
    val channel = NotificationChannel(
        "TerminalGatewayTransactionChannel",
        "Gateway Service",
        NotificationManager.IMPORTANCE_HIGH,
    )
    // Ensures the channel exists before cancelling, matching createNotification.
    notificationManager.createNotificationChannel(channel)
    notificationManager.cancel(NOTIFICATION_ID)
}
