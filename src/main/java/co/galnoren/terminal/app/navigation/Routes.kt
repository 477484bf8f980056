/*
 * Route names for navigation. Each *_WITH_* pattern appends a query argument placeholder, so
 * SETTINGS_WITH_TAB expands to settings?tab={tab}.
 */
package co.galnoren.terminal.app.navigation

object Routes {
    const val GATEWAY = "gateway"
    const val CONNECTION = "connection"
    const val TIMEOUT = "timeout"
    const val LOGS = "logs"

    const val SETTINGS = "settings"
    const val SETTINGS_TAB_ARG = "tab"
    const val SETTINGS_WITH_TAB = "$SETTINGS?${SETTINGS_TAB_ARG}={${SETTINGS_TAB_ARG}}"

    const val APPEARANCE = "appearance"

    const val API_KEY = "apiKey"
    const val API_KEY_TEST_MODE_ARG = "testMode"
    /**
     * Expands to apiKey?testMode={testMode}.
     */
    const val API_KEY_WITH_TEST_MODE = "$API_KEY?${API_KEY_TEST_MODE_ARG}={${API_KEY_TEST_MODE_ARG}}"

}
