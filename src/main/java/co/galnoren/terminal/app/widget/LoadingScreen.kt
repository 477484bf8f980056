/*
 * Shows a brand-blue spinner above a localized loading text, centred in a column with 16 dp
 * between them.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.loading
import org.jetbrains.compose.resources.stringResource

@Composable
fun LoadingScreen() {
    // The column is only as large as its content. Placing it on the screen is left to its
    // container.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        CircularProgressIndicator(color = BrandColors.xBlue)
        Text(
            text = stringResource(Res.string.loading),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
