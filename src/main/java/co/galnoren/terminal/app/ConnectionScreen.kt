/*
 * Lets the user pick the connection mode. A screen with a back arrow in its top bar wraps a list
 * that has one radio row for each ConnectionMode entry. The list reads the current mode from the
 * SettingsConfigManager to mark the selected row, and it writes the tapped mode back to the same
 * manager. The back arrow pops the navigation stack.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.client_to_client
import co.galnoren.terminal.gatewayapp.generated.resources.connection_type
import co.galnoren.terminal.gatewayapp.generated.resources.host_to_host

import org.jetbrains.compose.resources.stringResource

@Composable
fun ConnectionScreen(navController: NavController, config: SettingsConfigManager) {
    // The title slot is empty, so the bar shows only the arrow. Scaffold passes the bar's space as
    // paddingValues, and the Box applies it so the content is not drawn under the bar.
    Scaffold(topBar = {
        TopAppBar(title = {}, navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        })
    }) { paddingValues ->
        Box(modifier = Modifier.padding(paddingValues)) {
            ConnectionContent(config)
        }
    }
}

/**
 * Picking a mode writes it to the manager at once, which saves the config and restarts the
 * service of that mode.
 */
@Composable
fun ConnectionContent(configManager: SettingsConfigManager) {
    // Spacing between children is zero. The vertical gap between rows comes from each row's own 12
    // dp padding.
    Column(
        verticalArrangement = Arrangement.spacedBy(0.dp),
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Text(
            stringResource(Res.string.connection_type),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold
        )
        // Rows follow the enum's declaration order. A new entry needs its own branch in the when
        // below, because that when is an exhaustive expression and will not compile without it.
        for (mode in ConnectionMode.entries) {
            // Each row compares itself with the manager's current value, so only the row equal to
            // connectionMode is marked.
            val selected = mode == configManager.connectionMode
            // The whole row is selectable, so a tap anywhere on it sets the mode, not only a tap
            // on the radio button. Padding comes after selectable, so the touch area includes the
            // padding.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier
                .fillMaxWidth()
                .selectable(
                    selected = selected,
                    onClick = { configManager.connectionMode = mode },
                )
                .padding(vertical = 12.dp))
            {
                // The button repeats the row's onClick so that a tap on the button itself writes
                // the same mode.
                RadioButton(
                    selected = selected,
                    onClick = { configManager.connectionMode = mode }
                )
                Text(
                    stringResource(
                        when (mode) {
                            // Each mode maps to its own label resource.
                            ConnectionMode.HOST_TO_HOST -> Res.string.host_to_host
                            ConnectionMode.CLIENT_TO_CLIENT -> Res.string.client_to_client
                        }
                    ),
                    modifier = Modifier.padding(start = 16.dp),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}
