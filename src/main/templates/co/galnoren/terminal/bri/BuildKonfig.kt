package co.galnoren.terminal.bri

// Build settings, filled in from pom.xml's properties at build time: the key the BRI terminal
// shares with the gateway for the requests it receives.
object BuildKonfig {
    const val default_encryption_key: String = "${bri.encryption.key}"
}
