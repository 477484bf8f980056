/*
 * Preference keys for the app's settings store. Every key except TEST_MODE holds a String, so
 * collections such as devices or addresses are stored as text.
 */
package co.galnoren.terminal.app.storage

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object AppDataStoreKey {
    val API_KEY = stringPreferencesKey("api_key")
    val TEST_API_KEY = stringPreferencesKey("test_api_key")
    val IP_ADDRESS = stringPreferencesKey("ip_address")
    val IP_ADDRESSES = stringPreferencesKey("ip_addresses")
    val TID = stringPreferencesKey("tid")
    val DEVICES = stringPreferencesKey("devices")
    val TEST_MODE = booleanPreferencesKey("test_mode")
    val THEME = stringPreferencesKey("theme")
    val CONFIG = stringPreferencesKey("config")
}
