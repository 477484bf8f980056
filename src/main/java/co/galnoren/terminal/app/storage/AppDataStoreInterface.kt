/*
 * Wraps a FlowSettings that a subclass assigns, exposing reads as Flows and a suspending write,
 * all keyed by the DataStore key's name. Subclasses must assign store before any read or write,
 * because touching an unassigned lateinit property throws.
 */
package co.galnoren.terminal.app.storage

import androidx.datastore.preferences.core.Preferences
import com.russhwolf.settings.coroutines.FlowSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

abstract class AppDataStoreInterface {
    /**
     * Reading this while it is unassigned throws UninitializedPropertyAccessException.
     */
    protected lateinit var store: FlowSettings

    val isInitialized: Boolean
        get() = this::store.isInitialized

    fun <T> get(key: Preferences.Key<T>): Flow<T?> {
        return flowOf(null)
    }

    fun getString(key: Preferences.Key<String>, defaultValue: String): Flow<String> {
        return this.store.getStringFlow(key.name, defaultValue)
    }

    fun getBoolean(key: Preferences.Key<Boolean>, defaultValue: Boolean): Flow<Boolean> {
        return this.store.getBooleanFlow(key.name, defaultValue)
    }

    suspend fun <T> put(key: Preferences.Key<T>, value: T) {
        // Dispatch is on value's runtime type, not on the key's declared type. Any other type goes
        // through toString, so a List is stored as text such as "[a, b]".
        when(value) {
            is Double -> this.store.putDouble(key.name, value)
            is Float -> this.store.putFloat(key.name, value)
            is Boolean -> this.store.putBoolean(key.name, value)
            is Long -> this.store.putLong(key.name, value)
            is Int -> this.store.putInt(key.name, value)
            else -> this.store.putString(key.name, value.toString())
        }
    }
}
