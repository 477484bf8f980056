/*
 * Runs the gateway inside an Android foreground service that has one ongoing notification with a
 * Stop action. onCreate creates a low-importance channel and promotes the service to the
 * foreground at once with a placeholder notification. onStartCommand then acts on the intent's
 * action: START rewrites the notification and starts or restarts TerminalH2H in this service's IO
 * scope, while STOP, which the notification's own button also sends, stops the gateway and the
 * service. onDestroy cancels the scope's job, so coroutines launched in serviceScope end with the
 * service. Subclasses supply the small icon and an optional tap intent through the two open
 * properties.
 */
package co.galnoren.terminal.h2h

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

@Suppress("unused")
open class TerminalGatewayForegroundService : Service() {

    companion object {
        const val CHANNEL_ID = "TerminalGatewayServiceChannel"
        /**
         * startForeground and updateNotification share this ID, so each update replaces the
         * foreground notification instead of adding a second one.
         */
        const val NOTIFICATION_ID = 101

        /**
         * onStartCommand matches these actions, TerminalH2H builds its intents from the first two,
         * and the notification's Stop button sends STOP_FOREGROUND_SERVICE.
         */
        const val ACTION_START_FOREGROUND_SERVICE = "START_FOREGROUND_SERVICE"
        const val ACTION_STOP_FOREGROUND_SERVICE = "STOP_FOREGROUND_SERVICE"
        const val ACTION_APP_IS_NOT_RUNNING = "APP_IS_NOT_RUNNING"

        /**
         * This extra is read only for logging and defaults to "Unknown Task" when absent.
         */
        const val EXTRA_TASK_NAME = "task_name"
    }

    /**
     * onCreate assigns this, and Android runs onCreate before any onStartCommand, so
     * updateNotification can rely on it.
     */
    private lateinit var notificationManager: NotificationManager

    private val serviceJob = Job()
    /**
     * The scope is protected so subclasses can launch work in it, and onStartCommand hands it to
     * TerminalH2H.startInternal through a lambda.
     */
    protected val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    override fun onCreate() {
        super.onCreate()
        val startTime = System.currentTimeMillis()

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // If creating the channel fails, the error is only logged, and onCreate still tries to go
        // foreground below.
        try {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Gateway Service",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "Channel for ongoing Galnoren Terminal operations." }
            notificationManager.createNotificationChannel(serviceChannel)
        } catch (e: Exception) {
            XLogger.error("TerminalGatewayFS: Error creating notification channel: ${e.message}", e)
        }

        try {
            val title = getString(R.string.initializing_service)
            val text = "${getString(R.string.please_wait)}..."
            val initialNotification: Notification = createNotification(title, text)

            // startForeground runs here rather than per command, so the promotion follows
            // startForegroundService as early as possible. If it throws, the service stops itself.
            startForeground(NOTIFICATION_ID, initialNotification)
            val durationMs = System.currentTimeMillis() - startTime
            XLogger.debug("TerminalGatewayFS: startForeground() called in onCreate() at: $durationMs ms (elapsed)")
        } catch (e: Exception) {
            XLogger.error("TerminalGatewayFS: CRITICAL ERROR - Failed to call startForeground(): ${e.message}", e)
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This is wall-clock milliseconds, not an elapsed time.
        val currentTime = System.currentTimeMillis() // Time when command is received
        val action = intent?.action
        val taskName = intent?.getStringExtra(EXTRA_TASK_NAME) ?: "Unknown Task"

        XLogger.debug("TerminalGatewayFS: onStartCommand() called for action: $action at: $currentTime ms")

        // A null intent has a null action and falls to the else branch, which only logs.
        when (intent?.action) {
            ACTION_START_FOREGROUND_SERVICE -> {
                XLogger.debug("TerminalGatewayFS: Handling START action for task: $taskName")
                // In LIVE mode the text is the service_running string plus "..." and in any other
                // mode it is that string plus " (Test Mode)...".
                updateNotification("Terminal Gateway", "${getString(R.string.service_running)}${if(TerminalApp.mode == TerminalMode.LIVE) "..." else " (Test Mode)..."}")

                // An active gateway is restarted. Otherwise it starts with this service's scope,
                // stopSelf as the second callback and an empty third callback.
                if (TerminalH2H.isServiceActive.value) {
                    TerminalH2H.restart()
                } else {
                    TerminalH2H.startInternal({ serviceScope }, {
                        stopSelf()
                    }, {

                    })
                }

            }
            ACTION_STOP_FOREGROUND_SERVICE -> {
                XLogger.debug("TerminalGatewayFS: Handling STOP action.")
                // This uses stopFromService rather than stop(null), because stop(null) with the
                // service in use would send another STOP intent back to this service.
                TerminalH2H.stopFromService()
                stopSelf()
            }
            else -> {
                XLogger.debug("TerminalGatewayFS: Received unknown action: $action")
            }
        }
        // Not sticky: a service the system recreated after killing it would get a null intent and
        // have no gateway to run.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope cancels serviceJob and every coroutine still running in it.
        serviceScope.cancel()
        XLogger.debug("TerminalGatewayFS: onDestroy() called. Service stopped.")
    }

    /**
     * Binding isn't supported, so the service is reached only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? {
        XLogger.debug("TerminalGatewayFS: onBind() called, returning null.")
        return null
    }

    private fun createNotification(title: String, text: String): Notification {
        // this::class.java is the runtime class, so in a subclass the Stop action targets that
        // subclass.
        val stopIntent = Intent(this, this::class.java).apply {
            action = ACTION_STOP_FOREGROUND_SERVICE
        }
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on, and FLAG_UPDATE_CURRENT
        // refreshes an existing matching PendingIntent with this intent.
        val stopPendingIntent = PendingIntent.getService(
            this,
            1561,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setOnlyAlertOnce keeps each repost through updateNotification from sounding or vibrating
        // again.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(notificationIcon)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)


        // A tap on the notification opens an activity only when a subclass supplies
        // activityIntent.
        activityIntent?.let { launchIntent ->
            val contentPendingIntent = PendingIntent.getActivity(
                this,
                1562,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.setContentIntent(contentPendingIntent)
        }

        builder.addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "Stop",
            stopPendingIntent,
        )

        return builder.build()
    }

    private fun updateNotification(title: String, text: String, progress: Int? = null) {
        // Each update rebuilds the whole notification, including the Stop action and content
        // intent.
        val notification = createNotification(title, text)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Subclasses override this to change the small icon.
     */
    open val notificationIcon: Int get() = android.R.drawable.ic_dialog_info

    open val activityIntent: Intent? get() = null
}
