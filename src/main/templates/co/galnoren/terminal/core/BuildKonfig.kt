package co.galnoren.terminal.core

// Build settings, filled in from pom.xml's properties at build time (-Dbackend.url=… changes them).
object BuildKonfig {
    const val VERSION: String = "${gateway.version}"
    const val SENTRY_DSN_URL: String = "${sentry.dsn}"
    const val DEBUG_ABLE: Boolean = false
    const val default_encryption_key: String = "${default.encryption.key}"
    const val new_encryption_key: String = "${new.encryption.key}"
    const val bri_edc_service_url: String = "${backend.url}"
    const val bri_test_edc_service_url: String = "${backend.url}"
    const val check_version_url: String = "${backend.url}"
}
