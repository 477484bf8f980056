/*
 * Keeps a record of which activity classes are currently live, with the application acting as its
 * own lifecycle listener, and holds at most one queued intent that is launched when an activity
 * starts or resumes. Class names are added on create, start and resume and removed on pause, stop
 * and destroy, so hasActivity is true only while some tracked class has not been paused since it
 * was last added.
 */
package co.galnoren.terminal.core.application

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

open class TerminalApplication : Application(), Application.ActivityLifecycleCallbacks {

    /**
     * Only one intent can wait at a time; getAndSet in onHaveActivity takes it atomically, so a
     * queued intent is started at most once.
     */
    val queueIntent: AtomicReference<Intent?> = AtomicReference(null)
    var activities: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityPaused(activity: Activity) {
        // The set holds class names, not instances, so two open instances of one class count once,
        // and pausing either removes the entry for both.
        activities.remove(activity::class.java.name)
    }

    override fun onActivityStopped(activity: Activity) {
        activities.remove(activity::class.java.name)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        //pass
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity::class.java.name)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Drop any queued intent when an activity is created
        queueIntent.set(null)
        onHaveActivity(activity)
    }

    private fun onHaveActivity(activity: Activity) {
        activities.add(activity::class.java.name)
        val queuedIntent = queueIntent.getAndSet(null)
        if (queuedIntent != null) {
            startActivity(queuedIntent)
            onLaunchTerminalApp(this)
        }
    }

    /**
     * Subclass hook that runs right after a queued intent has been started from the application
     * context; it does nothing by default.
     */
    protected open fun onLaunchTerminalApp(application: TerminalApplication) {}

    val hasActivity: Boolean
        get() = activities.isNotEmpty()

    override fun onActivityStarted(activity: Activity) {
        onHaveActivity(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        onHaveActivity(activity)
    }
}
