/*
 * Builds the Android settings store once, in the app's files directory, and returns that same
 * instance on every later call.
 */
package co.galnoren.terminal.app.storage

import android.content.Context
import com.russhwolf.settings.coroutines.FlowSettings
import com.russhwolf.settings.datastore.DataStoreSettings

object AndroidAppDataStore : AppDataStoreInterface() {
    fun createDataStore(context: Context): FlowSettings {
        // Only the first call uses context; later calls ignore it.
        if (!this.isInitialized) {
            val dataStore = createDataStore {
                context.filesDir.resolve(dataStoreFileName).absolutePath
            }

            store = DataStoreSettings(dataStore)
        }

        return store
    }
}
