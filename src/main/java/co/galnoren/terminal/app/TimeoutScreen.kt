/*
 * Lets the user edit per-type transaction timeouts, in minutes, and write them back to the
 * settings manager. TimeoutScreen puts TimeoutContent inside a scaffold with a back arrow.
 * TimeoutContent copies manager.transactionTimeouts into a local state map once, changes that map
 * as fields are edited, and on Save assigns it back to the manager before calling onSave. Both the
 * back arrow and onSave pop the navigation stack, but only Save writes anything, so leaving by the
 * back arrow discards edits.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.app.widget.CustomTextField
import co.galnoren.terminal.core.TimeoutType
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.card_timeout
import co.galnoren.terminal.gatewayapp.generated.resources.minutes
import co.galnoren.terminal.gatewayapp.generated.resources.qr_timeout
import co.galnoren.terminal.gatewayapp.generated.resources.save
import co.galnoren.terminal.gatewayapp.generated.resources.transaction_timeout

import org.jetbrains.compose.resources.stringResource

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeoutScreen(
    controller: NavController,
    manager: SettingsConfigManager,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(Res.string.transaction_timeout), fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = { controller.popBackStack() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Default.ArrowBack,
                            contentDescription = "Back",
                        )
                    }
                },
            )
        },
    ) { paddingValues ->
        Box(
            modifier = Modifier.padding(paddingValues),
            contentAlignment = Alignment.TopStart,
        ) {
            // onSave here only navigates, because TimeoutContent has already stored the map on
            // manager before it calls onSave.
            TimeoutContent(
                configState = manager,
                onSave = { controller.popBackStack() }
            )
        }
    }
}

@Composable
fun TimeoutContent(
    configState: SettingsConfigManager,
    onSave: () -> Unit
) {
    // remember has no keys, so the map is filled from configState only on first composition. Later
    // changes to configState.transactionTimeouts, or a different configState passed in, are not
    // picked up while this stays composed. Because it is a snapshot state map, each put or remove
    // recomposes the fields.
    val timeouts = remember {
        mutableStateMapOf<TimeoutType, Int>().apply {
            putAll(configState.transactionTimeouts)
        }
    }

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Text(
            text = stringResource(Res.string.transaction_timeout),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )

        // The when is an expression with no else branch, so adding a TimeoutType entry fails to
        // compile until that entry gets a label here.
        TimeoutType.entries.forEach { type ->
            val label = when (type) {
                TimeoutType.CARD -> stringResource(Res.string.card_timeout)
                TimeoutType.QR -> stringResource(Res.string.qr_timeout)
            }
            // A type with no entry shows as an empty field, whether it was missing from the stored
            // map or removed by clearing.
            val value = timeouts[type]?.toString() ?: ""

            CustomTextField(
                value = value,
                onValueChange = { newValueStr ->
                    if (newValueStr.all { it.isDigit() }) {
                        val newValue = newValueStr.toIntOrNull()
                        // Null also covers digit strings too large for Int, e.g. "99999999999",
                        // which are ignored. "0" is accepted. An emptied field drops the type,
                        // so Save keeps its old timeout.
                        if (newValue != null) {
                            timeouts[type] = newValue
                        } else if (newValueStr.isEmpty()) {
                            timeouts.remove(type)
                        }
                    }
                },
                label = "$label (${stringResource(Res.string.minutes)})",
                leadingIcon = Icons.Default.Timer,
            )
        }

        // The weighted spacer takes the leftover height of the full-size column, which pins the
        // Save button to the bottom.
        Spacer(Modifier.weight(1f))

        // The map is stored on configState before onSave runs, so the manager already holds the
        // edits when the screen is popped.
        Button(
            onClick = {
                configState.transactionTimeouts = timeouts
                onSave()
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = BrandColors.xBlue
            )
        ) {
            Text(stringResource(Res.string.save), style = MaterialTheme.typography.labelLarge)
        }
    }
}
