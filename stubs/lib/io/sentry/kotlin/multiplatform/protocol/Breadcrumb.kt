// Part of the Sentry stand-in (see ../Sentry.kt): a breadcrumb kept in memory.
package io.sentry.kotlin.multiplatform.protocol

import io.sentry.kotlin.multiplatform.SentryLevel

data class Breadcrumb(
    val level: SentryLevel? = null,
    val message: String? = null,
    val category: String? = null,
    val data: Map<String, Any?> = emptyMap(),
)
