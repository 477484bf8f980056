/*
 * Exposes preference values from appDataStore as Compose state that starts as null and is filled
 * once the stored value is first read. Each function collects the store's flow in a LaunchedEffect
 * keyed on dataKey and key, so changing either restarts the collection. With autoSaved, a second
 * effect keyed on the state value writes each non-null change back to the store, whose flow then
 * emits it again. Strings serve for lists (comma-joined) and for JSON-encoded objects through
 * xenJson.
 */
package co.galnoren.terminal.app.composable

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.node.Ref
import androidx.datastore.preferences.core.Preferences
import co.galnoren.terminal.app.storage.appDataStore
import co.galnoren.terminal.core.util.xenJson
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.serializer

@Composable
fun getBooleanState(
    dataKey: Preferences.Key<Boolean>,
    key: Any = Unit,
    autoSaved: Boolean = false,
    onValueChange: (Boolean) -> Unit = {}
): MutableState<Boolean?> {
    // Null means nothing has been read yet.
    val state = remember { mutableStateOf<Boolean?>(null) }

    LaunchedEffect(dataKey, key) {
        // A missing key reads as true.
        appDataStore.getBoolean(dataKey, true).collectLatest { value ->
            if (state.value != value) {
                state.value = value
                onValueChange(value)
            }
        }
    }

    if (autoSaved) {
        LaunchedEffect(state.value) {
            // The initial null is never written, so an unread state cannot overwrite stored data.
            state.value?.let { appDataStore.put(dataKey, it) }
        }
    }

    return state
}

@Composable
fun getStringState(
    dataKey: Preferences.Key<String>,
    key: Any = Unit,
    autoSaved: Boolean = false,
    onValueChange: (String) -> Unit = {}
): MutableState<String?> {
    val state = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(dataKey, key) {
        appDataStore.getString(dataKey, "").collectLatest { value ->
            if (state.value != value) {
                state.value = value
                onValueChange(value)
            }
        }
    }

    if (autoSaved) {
        LaunchedEffect(state.value) {
            state.value?.let { appDataStore.put(dataKey, it) }
        }
    }

    return state
}

@Composable
fun getStringListState(
    dataKey: Preferences.Key<String>,
    key: Any = Unit,
    onValueChange: (List<String>) -> Unit = {}
): MutableState<List<String>?> {
    val state = remember { mutableStateOf<List<String>?>(null) }

    LaunchedEffect(dataKey, key) {
        appDataStore.getString(dataKey, "").collectLatest { value ->
            val list = if (value.isEmpty()) emptyList() else value.split(",")
            state.value = list
            onValueChange(list)
        }
    }

    return state
}

@Composable
inline fun <reified T> getDataState(
    dataKey: Preferences.Key<String>,
    key: Any = Unit,
    autoSaved: Boolean = false,
    noinline transform: (T) -> T = { it },
    noinline onValueChange: (T) -> Unit = {}
): MutableState<T?> {
    val state = remember { mutableStateOf<T?>(null) }
    // Holds the last JSON this composable wrote and persists across recompositions.
    val saved = remember { Ref<String?>() }

    LaunchedEffect(dataKey, key) {
        appDataStore.getString(dataKey, "{}").collectLatest { value ->
            val data: T = try {
                xenJson.decodeFromString(xenJson.serializersModule.serializer<T>(), value)
            } catch (e: Exception) {
                // Unreadable stored JSON is replaced by decoding an empty object.
                xenJson.decodeFromString(xenJson.serializersModule.serializer<T>(), "{}")
            }
            // Only the state receives the transformed value; onValueChange gets the decoded value
            // as read.
            state.value = transform(data)
            onValueChange(data)
        }
    }

    if (autoSaved) {
        LaunchedEffect(state.value) {
            val json = state.value?.let {
                xenJson.encodeToString(xenJson.serializersModule.serializer<T>(), it)
            }
            // Only save to data store if the json string is different.
            if (json != null && json != saved.value) {
                appDataStore.put(dataKey, json)
                saved.value = json
            }
        }
    }

    return state
}
