/*
 * Singleton gateway that runs either in-process through BaseTerminalGateway or inside a foreground
 * service. useForegroundService first obtains notification permission, then sets useService and
 * fills startService and stopService with intents for the given service class. After that, start
 * only sends START, and the service calls startInternal or restart itself, while stop with a null
 * terminal ID also sends STOP. Until that permission callback runs, both lambdas do nothing and
 * start goes straight to the base class.
 */
package co.galnoren.terminal.h2h

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import co.galnoren.terminal.core.data.ErrorData
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.h2h.extension.getActivity

import kotlinx.coroutines.CoroutineScope

@Suppress("MemberVisibilityCanBePrivate")
object TerminalH2H : BaseTerminalGateway() {
    var useService = false

    var startService: () -> Unit = {  }
    var stopService: () -> Unit = {  }

    /**
     * Requests the notification permission where needed and calls [onGranted] once it is granted.
     */
    fun checkPermissions(
        context: Context,
        onShowRationalDialog: (ActivityResultLauncher<String>) -> Unit,
        onGranted: () -> Unit,
    ) {
        val activity: ComponentActivity? = context.getActivity()
        // androidx requires registerForActivityResult before the activity reaches STARTED, so
        // callers must invoke this method early, even on API levels that never use the launcher.
        // The launcher is null when the context yields no ComponentActivity.
        val launcher = activity?.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // A denial does nothing, so onGranted never runs.
                onGranted()
            }
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so lower levels grant at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                onGranted()
                return
            }
            if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                // The activity is non-null here, so the launcher was registered and the !! holds.
                onShowRationalDialog(launcher!!)
                return
            }
            // With no activity the launcher is null, nothing is requested, and onGranted is never
            // called.
            launcher?.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        onGranted()
    }

    /**
     * Routes the gateway through the given foreground service.
     *
     * @param start if the gateway is already running, move it into the service right away
     * @param onShowRationalDialog if you need to show rationale for permission request
     */
    fun useForegroundService(
        context: Context,
        serviceClass: Class<*>,
        start: Boolean = true,
        onShowRationalDialog: (ActivityResultLauncher<String>)->Unit = {},
    ) {
        checkPermissions(context, onShowRationalDialog) {
            useService = true

            // The gateway's state is read before the lambdas are replaced, to decide whether to
            // move it into the service.
            val isRunning = job?.isActive == true

            // These lambdas keep the given context and class for as long as TerminalH2H holds
            // them.
            startService = {
                XLogger.debug("Start Service: ${context.isMyServiceRunning(serviceClass)}")
                context.startForegroundService(Intent(context, serviceClass).apply {
                    action = TerminalGatewayForegroundService.ACTION_START_FOREGROUND_SERVICE
                })
            }

            stopService = {
                XLogger.debug("Stop Service: ${context.isMyServiceRunning(serviceClass)}")
                if (context.isMyServiceRunning(serviceClass)) {
                    context.startService(Intent(context, serviceClass).apply {
                        action = TerminalGatewayForegroundService.ACTION_STOP_FOREGROUND_SERVICE
                    })
                }
            }

            if (isRunning && start) {
                // super.stop bypasses this object's override, so no STOP intent is sent before
                // START moves the gateway into the service.
                super.stop(null)
                startService()
            }
        }
    }

    override fun start(scope: CoroutineScope?, onComplete: () -> Unit, completer: (ErrorData?) -> Unit) {
        if (useService) {
            // In service mode, scope, onComplete and completer are ignored, because the service
            // supplies its own scope and callbacks.
            startService()
        } else {
            super.start(scope, onComplete, completer)
        }
    }

    /**
     * The base stop, for the service's own Stop action: it stops the gateway without sending the
     * service another stop.
     */
    internal fun stopFromService() = super.stop(null)

    override fun stop(terminalID: String?) {
        XLogger.debug("Stop Called")
        // Only a null terminal ID stops the service, and the base stop still runs in both cases.
        if (useService && terminalID == null) {
            stopService()
        }
        super.stop(terminalID)
    }
} // End H2H class
