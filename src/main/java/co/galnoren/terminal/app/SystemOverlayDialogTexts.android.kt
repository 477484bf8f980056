/*
 * Supplies the four text slots of a dialog about using the system overlay: its title, its
 * description, and its confirm and cancel button labels. Each slot is a lambda held on an object,
 * so it is built once and reused, and each loads its string from resources when it is composed.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.use_system_overlay_dialog_cancel
import co.galnoren.terminal.gatewayapp.generated.resources.use_system_overlay_dialog_confirm
import co.galnoren.terminal.gatewayapp.generated.resources.use_system_overlay_dialog_desc
import co.galnoren.terminal.gatewayapp.generated.resources.use_system_overlay_dialog_title
import org.jetbrains.compose.resources.stringResource

internal object SystemOverlayDialogTexts {
    /**
     * The RowScope receiver matches the content lambda of Material3 buttons, so this lambda and
     * the cancel label can be passed straight in as button content. The title and description take
     * no receiver.
     */
    val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(
                Res.string.use_system_overlay_dialog_confirm,
            ),
        )
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(
                Res.string.use_system_overlay_dialog_cancel,
            ),
        )
    }

    val dialogTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(
                Res.string.use_system_overlay_dialog_title,
            ),
        )
    }

    /**
     * The description is drawn by one Text with default styling. Its line breaks come only from
     * the resource string and from wrapping to the available width.
     */
    val dialogDesc: @Composable () -> Unit = {
        Text(
            text = stringResource(
                Res.string.use_system_overlay_dialog_desc,
            ),
        )
    }
}
