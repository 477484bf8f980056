/*
 * Sets up the terminal application: it configures logging, gives each provider module its
 * launcher, and registers the first available provider app with TerminalH2H or else falls back to
 * defaultProviders. The application object also serves as lifecycle, saved-state and ViewModel
 * owner, so a Compose overlay can run in a system window outside any activity. When the Cashup
 * launcher fails to launch, a pending-transaction overlay is shown, or a notification if overlay
 * permission is missing. A provider result or a terminal app launch clears both. showGlobalOverlay
 * and hideGlobalOverlay share composeView and windowManager.
 */
package co.galnoren.terminal.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import co.galnoren.terminal.app.data.LogFileManager
import co.galnoren.terminal.app.data.createAppDirectories
import co.galnoren.terminal.app.handler.AtomAppLauncher
import co.galnoren.terminal.app.handler.SHCAppLauncher
import co.galnoren.terminal.app.util.defaultProviders
import co.galnoren.terminal.app.util.NotificationUtil
import co.galnoren.terminal.app.widget.PendingTransactionDialog
import co.galnoren.terminal.atom.TerminalAtom
import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.application.TerminalApplication
import co.galnoren.terminal.core.inteface.TerminalAppLauncherWrapper
import co.galnoren.terminal.core.util.LogLevel
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.shc.TerminalSHC
import co.galnoren.terminal.cashup.launcher.CashupAppLauncher

class AppApplication : TerminalApplication(), SavedStateRegistryOwner,
    ViewModelStoreOwner {
    /**
     * Starts in the INITIALIZED state and is moved forward only by onCreate and showGlobalOverlay.
     * It is the lifecycle the overlay's ComposeView observes.
     */
    @SuppressLint("VisibleForTests")
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateRegistryController = SavedStateRegistryController.create(this)
    /**
     * Holds ViewModels for the overlay's view tree and lives as long as the application object.
     */
    private val store = ViewModelStore()

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateRegistryController.savedStateRegistry
    override val viewModelStore: ViewModelStore
        get() = store

    override fun onCreate() {
        super.onCreate()
        XLogger.setLogLevel(LogLevel.VERBOSE)
        // performAttach must run while the lifecycle is still INITIALIZED, so it comes before the
        // ON_CREATE event below. Restoring from null starts with empty saved state.
        savedStateRegistryController.performAttach()
        savedStateRegistryController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        LogFileManager.setLogPath(createAppDirectories(filesDir.absolutePath))

        // Launchers are assigned before the provider lookup, which may depend on them being set.
        registerProviderLauncher()

        // List order decides priority: SHC is checked first, then Atom, then Cashup. The first
        // entry that is a TerminalAppLauncherWrapper and reports its provider app as available
        // wins.
        val terminalProvider = appLauncherTerminal
            .firstOrNull { it is TerminalAppLauncherWrapper && it.isProviderAppAvailable() }

        // A result carrying data means the transaction came back, so any pending-transaction
        // notification and overlay are removed.
        terminalProvider?.observeResult { result ->
            if (result.data != null) {
                NotificationUtil.cancelTransactionNotification(this)
                hideGlobalOverlay()
            }
        }

        XLogger.debug("[ProviderAppLauncher] terminalProvider: $terminalProvider")

        // With no usable provider app, defaultProviders runs and nothing is added to TerminalH2H.
        if (terminalProvider == null) {
            defaultProviders()
            return
        }

        TerminalH2H.addProvider(terminalProvider)
    }

    // Register the available app launchers
    private fun registerProviderLauncher() {
        TerminalAtom.providerAppLauncher = AtomAppLauncher(this)
        TerminalSHC.providerAppLauncher = SHCAppLauncher(this)
        TerminalCashup.providerAppLauncher = (
            object : CashupAppLauncher(this@AppApplication) {
                override fun onLaunchAppFailed(application: Application) {
                    super.onLaunchAppFailed(application)
                    // Posts to the main looper because creating the ComposeView and adding it to
                    // the window manager must happen on the UI thread.
                    Handler(Looper.getMainLooper()).post {
                        // Try to show overlay first
                        val overlayShown = showGlobalOverlay()

                        // showGlobalOverlay returns false only when overlay permission is missing,
                        // so the notification is the fallback for that case alone.
                        if (!overlayShown) {
                            // Fallback to notification if overlay not allowed
                            NotificationUtil.createTransactionNotification(
                                application,
                                NotificationUtil.notificationTitle(application),
                                NotificationUtil.notificationMessage(application)
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * Launching the terminal app makes the pending-transaction prompts pointless, so both are
     * cleared.
     */
    override fun onLaunchTerminalApp(application: TerminalApplication) {
        super.onLaunchTerminalApp(application)
        NotificationUtil.cancelTransactionNotification(this)
        hideGlobalOverlay()
    }

    @SuppressLint("ClickableViewAccessibility")
    private var composeView: ComposeView? = null
    private var windowManager: WindowManager? = null

    /**
     * Show an application-wide overlay using Compose. Returns true when overlay is
     * displayed or already visible, false when overlay permission is not granted.
     */
    fun showGlobalOverlay(): Boolean {
        if (!Settings.canDrawOverlays(this)) {
            // cannot draw overlays without permission
            return false
        }

        if (composeView != null) {
            // already visible
            return true
        }

        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        // The window is full width and as tall as its content, and it is drawn over other apps.
        // NOT_FOCUSABLE sends key input to the windows behind it, and DIM_BEHIND with a dimAmount
        // of 0.5 darkens them by half.
        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_DIM_BEHIND,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.CENTER
            dimAmount = 0.5f
        }

        composeView = ComposeView(this).apply {
            setContent {
                // Tapping the dialog action brings MainActivity forward and removes the overlay.
                PendingTransactionDialog {
                    // Launch main activity to continue transaction
                    val intent = Intent(context, MainActivity::class.java).apply {
                        // NEW_TASK is required when starting an activity from a non-activity
                        // context. REORDER_TO_FRONT reuses an existing MainActivity instead of
                        // stacking a new one.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    }
                    context.startActivity(intent)
                    hideGlobalOverlay()
                }
            }
        }

        // Set the lifecycle owner first
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // Moves the shared lifecycle to RESUMED so the composition runs. A ComposeView needs a
        // view-tree lifecycle owner before it is attached, so every owner is set before addView.
        // hideGlobalOverlay does not move the lifecycle back.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        composeView?.let { it.setViewTreeLifecycleOwner(this) }

        // Then set the ViewModelStore owner & SavedStateRegistry owner
        composeView?.let { it.setViewTreeViewModelStoreOwner(this) }
        composeView?.let { it.setViewTreeSavedStateRegistryOwner(this) }

        composeView?.let { windowManager?.addView(it, layoutParams) }
        return true
    }

    fun hideGlobalOverlay() {
        // Removal is posted to the main thread, so the method can be called from any thread.
        // composeView stays set until the posted block runs.
        Handler(Looper.getMainLooper()).post {
            composeView?.let {
                windowManager?.removeView(it)
                composeView = null
            }
        }
    }

    /**
     * This property is initialized while the object is constructed, so it is already filled when
     * onCreate reads it.
     */
    val appLauncherTerminal: List<TerminalOperation> = listOf(
        TerminalSHC,
        TerminalAtom,
        TerminalCashup
    )
}
