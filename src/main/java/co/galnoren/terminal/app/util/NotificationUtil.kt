package co.galnoren.terminal.app.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import co.galnoren.terminal.app.MainActivity

object NotificationUtil {
    const val CHANNEL_ID = "TerminalGatewayTransactionChannel"
    const val NOTIFICATION_ID = 202

    fun notificationTitle(context: Context): String {
        return "Pending Transactions"
    }

    fun notificationMessage(context: Context): String {
        return "You have an active transaction that needs to be executed on the terminal. Please click the button to proceed."
    }

    fun createTransactionNotification(context: Context, title: String, text: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        createNotification(
            context,
            Intent(context, MainActivity::class.java),
            title,
            text
        )
    }

    fun cancelTransactionNotification(context: Context) {
        try {
            cancelNotification(context)
        } catch (e: Exception) {
            // Failures while cancelling are ignored
        }
    }
}
