/*
 * Builds the platform's BluetoothService, handing the caller's result flow to an
 * AndroidBluetoothService so that both share the same flow.
 */
package co.galnoren.terminal.bri.di

import co.galnoren.terminal.bri.service.AndroidBluetoothService
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.di.BluetoothService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement

fun getBriBluetoothService(
    result: MutableStateFlow<Result<JsonElement>>,
): BluetoothService {
    return AndroidBluetoothService(
        resultFlow = result,
    )
}
