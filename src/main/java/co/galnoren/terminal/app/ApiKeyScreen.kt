/*
 * Shows a form for editing the test and live API keys held by a SettingsConfigManager and writes
 * them back only when Save is pressed. ApiKeyScreen wraps ApiKeyContent in a card under a top bar
 * and pops the navigation back stack on both the back arrow and a save. ApiKeyContent keeps its
 * own editable copies of both keys, so typing changes nothing in configState until Save. The
 * isTestMode flag picks which key fields appear, and fill picks between a full-screen layout with
 * its own title and a compact one.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.app.widget.CustomTextField

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApiKeyScreen(
    navController: NavHostController, configState: SettingsConfigManager, isTestMode: Boolean? = null
) {
    // The back arrow only pops the back stack, so any unsaved edits in the fields are dropped.
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(2.dp),
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TopAppBar(
                title = { Text(text = "API Keys") },
                navigationIcon = {
                    IconButton(onClick = {
                        navController.popBackStack()
                    }) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Back")
                    }
                })
            // Passing fill = false skips the inner title, since the top bar already shows one, and
            // sizes the column to its content instead of the whole screen.
            ApiKeyContent(
                configState,
                fill = false,
                isTestMode = isTestMode,
                onSave = { navController.popBackStack() })
        }
    }
}

/**
 * The onSave callback runs after both keys have been written to configState, so the caller can
 * react to the new values.
 */
@Composable
fun ApiKeyContent(
    configState: SettingsConfigManager,
    fill: Boolean = true,
    isTestMode: Boolean? = null,
    onSave: () -> Unit
) {
    // The remember calls have no keys, so both copies are read from configState once, at first
    // composition. Later changes to configState while this form is on screen do not refresh the
    // fields.
    val testApiKey = remember { mutableStateOf(configState.testApiKey) }
    val liveApiKey = remember { mutableStateOf(configState.apiKey) }

    Column(
        modifier = if (fill) Modifier
            .fillMaxSize()
            .padding(16.dp) else Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The standalone title appears only in the full-screen layout.
        if (fill) {
            Text(
                text = "API Keys",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
        }

        // A null mode shows both the test and the live key fields
        if (isTestMode == true || isTestMode == null) {
            CustomTextField(value = testApiKey.value,
                onValueChange = { testApiKey.value = it },
                label = "Test API Key",
                leadingIcon = Icons.Default.VpnKey,
                isPassword = true)
        }

        if (isTestMode == false || isTestMode == null) {
            CustomTextField(value = liveApiKey.value,
                onValueChange = { liveApiKey.value = it },
                label = "Live API Key",
                leadingIcon = Icons.Default.VpnKey,
                isPassword = true)
        }

        Spacer(Modifier.weight(1f, fill = false))

        // Save writes both keys even when one field is hidden. The hidden key's state still holds
        // the value loaded at first composition, so with isTestMode = true the live key is written
        // back unchanged.
        Button(
            onClick = {
                configState.apiKey = liveApiKey.value
                configState.testApiKey = testApiKey.value
                onSave()
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = BrandColors.xBlue)
        ) {
            Text("Save", style = MaterialTheme.typography.bodyLarge)
        }
    }
}
