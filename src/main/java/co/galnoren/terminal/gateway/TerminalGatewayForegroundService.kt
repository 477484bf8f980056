/*
 * Runs the terminal gateway inside an Android foreground service that keeps a low-importance
 * ongoing notification. onCreate creates the notification channel and calls startForeground at
 * once. onStartCommand then acts on the intent's action: start either restarts an already active
 * TerminalGateway or starts it on this service's scope, and stop shuts down the gateway and then
 * the service. createNotification rebuilds the notification each time, with a Stop button that
 * sends the stop action back to this same class. Coroutines on serviceScope run on the IO
 * dispatcher and are cancelled in onDestroy.
 */
package co.galnoren.terminal.gateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.XLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

/**
 * Open so an app can subclass it to supply the notification's tap intent and small icon.
 */
open class TerminalGatewayForegroundService : Service() {
    private lateinit var notificationManager: NotificationManager
    /**
     * Parent job of serviceScope, so cancelling the scope cancels every coroutine launched on it.
     */
    private val serviceJob = Job()
    /**
     * Protected so subclasses can launch work that ends when the service is destroyed.
     */
    protected val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    companion object {
        private const val TAG = "TerminalGatewayFS"
        const val CHANNEL_ID = "TerminalGatewayServiceChannel"
        const val NOTIFICATION_ID = 101
        // onStartCommand matches these action strings exactly, and
        // TerminalGateway.useForegroundService sends the same constants.
        const val ACTION_START_FOREGROUND_SERVICE = "START_FOREGROUND_SERVICE"
        const val ACTION_STOP_FOREGROUND_SERVICE = "STOP_FOREGROUND_SERVICE"
        const val EXTRA_TASK_NAME = "task_name"
        const val ACTION_APP_IS_NOT_RUNNING = "APP_IS_NOT_RUNNING"
    }

    override fun onCreate() {
        super.onCreate()
        val timestamp = System.currentTimeMillis()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Create the NotificationChannel.
        try {
            // A failure here is only logged, so startForeground below is still attempted.
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Gateway Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Channel for ongoing Galnoren Terminal operations."
            }
            notificationManager.createNotificationChannel(channel)
        } catch (e: Exception) {
            XLogger.error("$TAG: Error creating notification channel: ${e.message}", e)
        }


        try {
            val notification = createNotification(
                getString(R.string.initializing_service),
                "${getString(R.string.please_wait)}...",
            )
            // Called from onCreate so the service enters the foreground right after being started;
            // if this throws, the service stops itself instead.
            startForeground(NOTIFICATION_ID, notification)
            XLogger.debug(
                "$TAG: startForeground() called in onCreate() at: ${
                    System.currentTimeMillis() - timestamp
                } ms (elapsed)"
            )
        } catch (e: Exception) {
            XLogger.error(
                message = "$TAG: CRITICAL ERROR - Failed to call startForeground(): ${e.message}",
                throwable = e,
            )
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val timestamp = System.currentTimeMillis()
        val action = intent?.action
        // With a null intent or no extra, the label falls back to "Unknown Task".
        val taskName = intent?.getStringExtra(EXTRA_TASK_NAME) ?: "Unknown Task"

        XLogger.debug("$TAG: onStartCommand() called for action: $action at: $timestamp ms")

        when (action) {
            ACTION_START_FOREGROUND_SERVICE -> {
                XLogger.debug("$TAG: Handling START action for task: $taskName")
                updateNotification(
                    title = "Terminal Gateway",
                    text = (if (TerminalApp.mode == TerminalMode.LIVE) {
                        "${getString(R.string.service_running)}..."
                    } else {
                        "${getString(R.string.service_running)} (Test Mode)..."
                    })
                )

                // Comparing with true treats a null value as inactive, so null takes the start
                // path.
                if (TerminalGateway.isServiceActive.value == true) {
                    TerminalGateway.restart()
                } else {
                    // Gives the gateway this service's scope and a completion callback that stops
                    // the service, so the service ends when the gateway's run completes.
                    TerminalGateway.startInternal(
                        { serviceScope },
                        { stopSelf() },
                        {
                            // TODO - Add Notification for error
                        },
                    )
                }
            }

            ACTION_STOP_FOREGROUND_SERVICE -> {
                XLogger.debug("$TAG: Handling STOP action.")
                // Stops the gateway first, then the service; onDestroy later cancels serviceScope.
                TerminalGateway.stop()
                stopSelf()
            }

            else -> XLogger.debug("$TAG: Received unknown action: $action")
        }

        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which the else branch above logs as an unknown action.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
        XLogger.debug("$TAG: onDestroy() called. Service stopped.")
    }

    override fun onBind(intent: Intent?): IBinder? {
        XLogger.debug("$TAG: onBind() called, returning null.")
        // We don't provide binding, so return null.
        return null
    }

    /**
     * Create The Notification
     * */
    private fun createNotification(title: String, text: String): Notification {
        // javaClass is the runtime class, so in a subclass the Stop button targets that subclass.
        val stopIntent = Intent(this, javaClass).apply {
            action = ACTION_STOP_FOREGROUND_SERVICE
        }

        // A fixed request code with FLAG_UPDATE_CURRENT means each rebuild updates the same
        // PendingIntent instead of adding another one.
        val stopPendingIntent = PendingIntent.getService(
            this,
            1561,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val icon = getNotificationIcon()


        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(icon)
            .setOngoing(true) // Makes it persistent
            .setOnlyAlertOnce(true) // Alert only the first time
            .setPriority(NotificationCompat.PRIORITY_LOW)

        // The content intent is set only when getActivityIntent returns one, so by default tapping
        // the notification opens nothing.
        getActivityIntent()?.let { activityIntent ->
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                this, 1562, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            notificationBuilder.setContentIntent(pendingIntent)
        }

        notificationBuilder.addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "Stop",
            stopPendingIntent
        )


        return notificationBuilder.build()
    }

    /**
     * Update The Notification
     * */
    private fun updateNotification(
        title: String,
        text: String,
        progress: Int? = null,
    ) {
        val updatedNotification = createNotification(title, text)
        // Posting under NOTIFICATION_ID replaces the foreground notification, and setOnlyAlertOnce
        // keeps the update from alerting again.
        notificationManager.notify(NOTIFICATION_ID, updatedNotification)
    }

    /**
     * To be overridden to open an activity when the notification is tapped;
     * null means no content intent.
     * */
    @Suppress("UnnecessaryOptInAnnotation")
    @ExperimentalTerminalGateway
    open fun getActivityIntent(): Intent? {
        return null
    }


    /**
     * To be overridden to change the small icon of the notification.
     * */
    open fun getNotificationIcon(): Int {
        return android.R.drawable.ic_dialog_info
    }
}
