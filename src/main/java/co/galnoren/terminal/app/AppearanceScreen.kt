/*
 * Renders a settings screen where the user picks the app theme. AppearanceScreen wraps
 * AppearanceContent in a Scaffold, and the top bar's back button pops the navigation stack.
 * AppearanceContent reads ThemeManager.theme and lists one radio row per Theme entry. Tapping
 * either a row or its radio button writes that entry back to ThemeManager.theme.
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
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import co.galnoren.terminal.app.theme.Theme
import co.galnoren.terminal.app.theme.ThemeManager

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppearanceScreen(navController: NavController) {
    // The Scaffold's paddingValues are applied to the Box so the content starts below the top bar
    // instead of underneath it.
    Scaffold(topBar = {
        TopAppBar(title = {}, navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(
                    ImageVector.vectorResource(R.drawable.tabler_chevron_left_filled),
                    contentDescription = "Back"
                )
            }
        })
    }) { paddingValues ->
        Box(modifier = Modifier.padding(paddingValues)) { AppearanceContent() }
    }
}

@Composable
fun AppearanceContent() {
    Column(
        verticalArrangement = Arrangement.spacedBy(0.dp),
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Text("Theme", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        // theme can be null, so this falls back to SYSTEM and exactly one option always
        // shows as selected.
        val theme = ThemeManager.theme ?: Theme.SYSTEM
        // There is one row per enum entry, in declaration order, so adding a Theme value adds an
        // option here with no other change.
        for (t in Theme.entries) {
            val selected = (t == theme)
            // selectable makes the whole row respond to taps, not just the radio button, and
            // reports its selected state for accessibility; both click handlers assign the same
            // value.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier
                .fillMaxWidth()
                .selectable(
                    selected = selected,
                    onClick = { ThemeManager.theme = t },
                )
                .padding(vertical = 12.dp))
            {
                RadioButton(
                    selected = (t == theme),
                    onClick = { ThemeManager.theme = t }
                )
                // The label comes from the enum name: for example, SYSTEM is lowercased to
                // "system" and then capitalised to "System".
                Text(
                    t.name.lowercase()
                        .replaceFirstChar { it.uppercase() },
                    modifier = Modifier.padding(start = 16.dp),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}
