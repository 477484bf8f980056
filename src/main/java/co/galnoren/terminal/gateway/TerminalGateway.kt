package co.galnoren.terminal.gateway

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.gateway.extension.getActivity
import kotlinx.coroutines.CoroutineScope

/**
 * The lambdas stored below capture the Context passed to useForegroundService, so this object
 * keeps that Context alive.
 */
@SuppressLint("StaticFieldLeak")
object TerminalGateway : BaseTerminalGateway() {
    var useService = false
    var startService: () -> Unit = { }
    var stopService: () -> Unit = { }


    /** android-specific
     * For Permissions and Foreground Service
     * */
    fun checkPermissions(
        context: Context,
        onShowRationalDialog: (ActivityResultLauncher<String>?) -> Unit,
        onGranted: () -> Unit
    ) {
        // check permissions
        val activity = context.getActivity()
        // Null when the context has no activity; the request below is then skipped. Registered on
        // the activity's registry under one key, so it works at any point of the activity's life
        // and a repeated call replaces the earlier registration.
        val requestPermissionLauncher = activity?.activityResultRegistry?.register(
            "TerminalGateway.POST_NOTIFICATIONS",
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                // permission granted
                onGranted()
            }
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions need no
        // request.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            when {
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED -> {
                    // permission granted
                    onGranted()
                }

                // Without an activity this falls to the else branch, where the null launcher means
                // nothing is asked and onGranted never runs.
                activity != null && ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) -> {
                    // Show a message/dialog that the notification will not be visible without permission.
                    onShowRationalDialog(requestPermissionLauncher)
                }

                else -> {
                    // You can directly ask for the permission.
                    requestPermissionLauncher?.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            // permission granted
            onGranted()
        }
    }

    /**
     * Start of Android-specific functions
     */
    fun useForegroundService(
        context: Context,
        serviceClass: Class<*>,
        onShowRationalDialog: (ActivityResultLauncher<String>?) -> Unit = { }
    ) {
        // Everything below runs only once permission is granted; if it is denied, useService stays
        // false and start keeps the in-process path.
        checkPermissions(context = context, onShowRationalDialog = onShowRationalDialog) {
            useService = true
            // Read before switching over, so an already active gateway is stopped in process and
            // restarted inside the service.
            val isRunning = job?.isActive ?: false
            startService = {
                XLogger.debug("Start Service: ${context.isMyServiceRunning(serviceClass)}")
                Intent(context, serviceClass).apply {
                    action = TerminalGatewayForegroundService.ACTION_START_FOREGROUND_SERVICE
                    // The service must call startForeground soon after this, which its onCreate
                    // does.
                    context.startForegroundService(this)
                }
            }
            stopService = {
                XLogger.debug("Stop Service: ${context.isMyServiceRunning(serviceClass)}")
                if (context.isMyServiceRunning(serviceClass)) {
                    val intent = Intent(context, serviceClass).also {
                        it.action = TerminalGatewayForegroundService.ACTION_STOP_FOREGROUND_SERVICE
                    }
                    // Stopping goes through onStartCommand so the service stops the gateway
                    // itself. The running check avoids creating a service only to stop it.
                    context.startService(intent)
                }
            }
            if (isRunning) {
                // Uses super because useService is already true, and the override would send a
                // stop to a service that is not running.
                super.stop(null)
                startService()
            }

        }
    }

    /**
     * Android-specific override for start
     * it adds the useService flag to determine what operation to start
     * */
    override fun start(
        scope: CoroutineScope?,
        onComplete: () -> Unit,
        completer: (ErrorData) -> Unit
    ) {
        // Once useService is set, scope and callbacks are ignored and the service supplies its
        // own.
        if (useService) {
            startService()
        } else {
            super.start(scope, onComplete, completer)
        }
    }


    /**
     * Android-specific override for stop
     * it adds the useService flag to determine what operation to start
     * */
    public override fun stop(terminalID: String?) {
        XLogger.debug("Stop Called")
        // Only a null terminalID ends the whole service; a specific ID goes to the base class
        // alone.
        if (useService && terminalID == null) {
            stopService()
        }
        super.stop(terminalID)
    }

}
