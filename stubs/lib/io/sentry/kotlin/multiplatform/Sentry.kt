// Stand-in for sentry-kotlin-multiplatform (an outside error-reporting service that no registry here
// serves and that can't be reached): it keeps the options, tags and breadcrumbs in memory, sends
// nothing, and runs each configureScope block at once, as an enabled Sentry does.
package io.sentry.kotlin.multiplatform

import io.sentry.kotlin.multiplatform.protocol.Breadcrumb

enum class SentryLevel { DEBUG, INFO, WARNING, ERROR, FATAL }

class SentryEvent(var level: SentryLevel? = null, var message: String? = null, var throwable: Throwable? = null)

class SentryOptions {
    var dsn: String? = null
    var beforeSend: ((SentryEvent) -> SentryEvent?)? = null
}

class Scope {
    val tags: MutableMap<String, String> = mutableMapOf()
    val breadcrumbs: MutableList<Breadcrumb> = mutableListOf()

    fun setTag(key: String, value: String) {
        tags[key] = value
    }

    fun addBreadcrumb(breadcrumb: Breadcrumb) {
        breadcrumbs.add(breadcrumb)
    }

    fun clearBreadcrumbs() {
        breadcrumbs.clear()
    }
}

object Sentry {
    private var options = SentryOptions()
    private val scope = Scope()

    fun init(configuration: (SentryOptions) -> Unit) {
        options = SentryOptions().also(configuration)
    }

    fun configureScope(callback: (Scope) -> Unit) = synchronized(scope) { callback(scope) }

    fun captureException(throwable: Throwable) {
        options.beforeSend?.invoke(SentryEvent(SentryLevel.ERROR, throwable.message, throwable))
    }

    fun captureMessage(message: String) {
        options.beforeSend?.invoke(SentryEvent(SentryLevel.INFO, message))
    }
}
