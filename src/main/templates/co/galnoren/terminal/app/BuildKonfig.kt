package co.galnoren.terminal.app

// Build settings, filled in from pom.xml's properties at build time.
object BuildKonfig {
    const val VERSION: String = "${gateway.version}"
}
