/*
 * Supplies the small composables that the log screen puts together: its title, the back, export
 * and close icons, a progress row for exports, and the parts of the clear-logs confirmation
 * dialog. Texts are read from string resources when composed, so they follow the current locale.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.back
import co.galnoren.terminal.gatewayapp.generated.resources.cancel
import co.galnoren.terminal.gatewayapp.generated.resources.clear_confirmation_text
import co.galnoren.terminal.gatewayapp.generated.resources.clear_confirmation_title
import co.galnoren.terminal.gatewayapp.generated.resources.close_logs
import co.galnoren.terminal.gatewayapp.generated.resources.loading
import co.galnoren.terminal.gatewayapp.generated.resources.logs
import co.galnoren.terminal.gatewayapp.generated.resources.yes_clear
import org.jetbrains.compose.resources.stringResource

/**
 * The fixed texts and icons of the log screen.
 */
@Composable
fun LogScreenTitle() {
    Text(text = stringResource(Res.string.logs), fontWeight = FontWeight.SemiBold)
}

@Composable
fun BackIcon() {
    // The back resource gives screen readers a label for the arrow.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.back))
}

/**
 * The action that exports the log files.
 */
@Composable
fun ExportIcon() {
    // With a null description the icon itself gives screen readers no label.
    Icon(Icons.Default.Download, contentDescription = null)
}

@Composable
fun CloseIcon() {
    // The close_logs text labels this icon for screen readers.
    Icon(Icons.Default.Close, contentDescription = stringResource(Res.string.close_logs))
}

/**
 * Shown while the log files are exported.
 */
@Composable
fun ExportProgress() {
    // The 16 dp spacing separates the spinner from the text. CenterVertically lines the text up
    // with the middle of the spinner.
    Row(
        modifier = Modifier.padding(24.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No progress value is given, so the spinner keeps turning while the row is shown.
        CircularProgressIndicator()
        Text(stringResource(Res.string.loading))
    }
}

@Composable
fun AlertTitle() {
    // Title of the confirmation shown before the logs are cleared.
    Text(stringResource(Res.string.clear_confirmation_title))
}

@Composable
fun AlertText() {
    // Body text of the same confirmation.
    Text(stringResource(Res.string.clear_confirmation_text))
}

@Composable
fun ConfirmButtonText() {
    // Label of the button that confirms the clearing.
    Text(stringResource(Res.string.yes_clear))
}

/**
 * Label of the button that cancels it.
 */
@Composable
fun DismissButtonText() {
    Text(stringResource(Res.string.cancel))
}
