/*
 * Shows a footer bar with a caption on the left and a status dot on the right that reflects a
 * single health check of the terminal service. A cold flow runs the check, logs the result and
 * emits one Boolean. The result is collected into Compose state that starts as null. The dot's
 * colour is chosen from that state, so the dot appears before the check has finished.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContent
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.util.XLogger

import kotlinx.coroutines.flow.flow

/**
 * The check runs once each time the flow is collected. No polling is done, so the dot keeps its
 * last result until testMode changes.
 */
@Composable
fun AppFooter(configState: SettingsConfigManager) {
    // Read directly here and used only as the remember key that decides when a new flow is built.
    val testMode = configState.isTestMode
    // The health check is re-run whenever the test mode changes
    val state = remember(testMode) {
        flow {
            // Any Exception thrown by the check is turned into false, so a failing service shows
            // the error colour instead of ending the collection.
            val alive = try {
                TerminalApp.healthCheck()
            }catch(e: Exception) {
                false
            }
            XLogger.debug("[Terminal API Service]  ${if (alive) "Alive" else "Not Alive"}")
            emit(alive)
        }
    }.collectAsState(null)
    Surface(
        color = Color.White.copy(alpha=.7f),
        shadowElevation = 4.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 16.dp, vertical = 24.dp)
                .windowInsetsPadding(WindowInsets.safeContent.only(WindowInsetsSides.Bottom)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "© 2025 Acme • Terminal Gateway",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            // Because the outer Row uses SpaceBetween, this group is pushed to the far end,
            // opposite the caption.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "Status:",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(state.value?.let{ if(it) BrandColors.xEmerald else MaterialTheme.colorScheme.error } ?: BrandColors.xIdle)
                )
            }
        }
    }
}
