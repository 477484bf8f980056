/*
 * Builds the pending-transactions prompt: a raised card with a title, a description and a
 * full-width proceed button. The composable keeps no state. What happens on proceed is left
 * entirely to onProceed, and nothing here removes the card.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.pending_transactions_description
import co.galnoren.terminal.gatewayapp.generated.resources.pending_transactions_title
import co.galnoren.terminal.gatewayapp.generated.resources.proceed
import org.jetbrains.compose.resources.stringResource

/**
 * A card rather than an AlertDialog: it is drawn in an overlay window that has no activity, and a
 * dialog window needs one.
 */
@Composable
fun PendingTransactionDialog(onProceed: () -> Unit) {
    // The surface container colour and 8 dp elevation set the card off from whatever is drawn
    // behind it.
    Card(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
    ) {
        // Start alignment keeps the texts left-aligned. The button still spans the full width
        // through its own fillMaxWidth.
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(Res.string.pending_transactions_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(Res.string.pending_transactions_description),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This is the only action. There is no cancel button, so the card offers one way
            // forward.
            Button(
                onClick = onProceed,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = BrandColors.xBlue),
            ) {
                Text(stringResource(Res.string.proceed))
            }
        }
    }
}
