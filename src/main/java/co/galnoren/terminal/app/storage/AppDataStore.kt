/*
 * Shared storage helpers: the preferences file name, a factory that opens a Preferences DataStore
 * at a caller-supplied path, and the platform store accessor.
 */
package co.galnoren.terminal.app.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import okio.Path.Companion.toPath

const val dataStoreFileName = "app.preferences_pb"

fun createDataStore(producePath: () -> String): DataStore<Preferences> =
    PreferenceDataStoreFactory.createWithPath(
        produceFile = { producePath().toPath() }
    )

/**
 * Calls getAppDataStore on every read; nothing is cached here.
 */
val appDataStore: AppDataStoreInterface get() = getAppDataStore()
