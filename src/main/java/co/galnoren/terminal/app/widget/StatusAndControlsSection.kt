/*
 * Draws the status-and-controls area for the gateway's connection service. It shows which
 * connection mode is active, whether that mode's service is running, and whether authentication
 * succeeded. It also offers a logs link, a test-mode switch guarded by a confirmation dialog, and
 * a restart button. Settings such as mode, API keys, IP address and port are read from
 * SettingsConfigManager. Running state comes from Server.serviceState or
 * TerminalH2H.isServiceActive, and authentication failures come from TerminalH2H.errorsState. The
 * width class picks a side-by-side layout or a stacked one, and both layouts send restarts through
 * restart() so the mode decides which backend is restarted.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import co.galnoren.terminal.app.boxWindowSize
import co.galnoren.terminal.app.useCopyToClipboard
import co.galnoren.terminal.app.windowSizeClass
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.service.Server
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.*
import co.galnoren.terminal.h2h.TerminalH2H

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/**
 * Restarts the backend that matches the connection mode, reading configState.connectionMode at
 * call time rather than at composition. In client-to-client mode Server.restart() runs inside a
 * coroutine launched on the given scope, so this function returns before that restart finishes.
 * Every other mode calls TerminalH2H.restart() directly on the caller's thread. Callers pass the
 * card's rememberCoroutineScope, so a pending launched restart is cancelled if the card leaves
 * composition.
 */
fun restart(
    scope: CoroutineScope,
    configState: SettingsConfigManager,
) {
    if (configState.connectionMode == ConnectionMode.CLIENT_TO_CLIENT) {
        scope.launch {
            Server.restart()
        }
    } else {
        TerminalH2H.restart()
    }
}



/**
 * Chooses the outer layout. In the Expanded width class, StatusCard and QuickTipsCard share a Row
 * with weights 2 and 1, so the status card takes two thirds of the width left after the 16dp gap.
 * In every other class, only StatusCard is shown at full width, with no tips card. The same flag
 * is passed on as StatusCard's isExpanded, which picks the card's inner layout.
 */
@Composable
fun StatusAndControlsSection(
    navController: NavHostController,
    configState: SettingsConfigManager,
    onShowLogs: () -> Unit,
) {
    BoxWithConstraints {
        // The size class is derived from this BoxWithConstraints scope, so it reflects the space
        // given to the section.
        val isWindowExpanded = this.boxWindowSize().widthSizeClass ==
                WindowWidthSizeClass.Expanded
        if (isWindowExpanded){
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top) {
                StatusCard(navController, configState, Modifier.weight(2f),
                    isWindowExpanded, onShowLogs)
                QuickTipsCard(Modifier.weight(1f))
            }
        }else{
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start) {
                StatusCard(navController, configState, Modifier.fillMaxWidth(),
                    isWindowExpanded, onShowLogs)
            }
        }
    }
}

/**
 * Renders the status card itself. Two different width flags are used. The isExpanded parameter
 * picks the inner layout, either one wide row or a stacked column. isWindowExpanded comes from
 * windowSizeClass() and only decides whether Logs opens through onShowLogs or by navigating to the
 * "logs" route. Because they come from different sources, the two flags can disagree.
 */
@Composable
fun StatusCard(navController: NavHostController,
               configState: SettingsConfigManager,
               modifier: Modifier = Modifier,
               isExpanded: Boolean,
               onShowLogs: () -> Unit) {

    val isClientToClient = configState.connectionMode == ConnectionMode.CLIENT_TO_CLIENT
    val isTestMode = configState.isTestMode
    // The key checked depends on the current mode: testApiKey in test mode, apiKey otherwise. A
    // blank key, empty or whitespace only, counts as missing and overrides any authentication
    // result below.
    val currentApiKey = if (isTestMode) configState.testApiKey else configState.apiKey
    val apiKeyEmpty = currentApiKey.isBlank()
    val windowSize = windowSizeClass()
    val isWindowExpanded = windowSize.widthSizeClass ==
            WindowWidthSizeClass.Expanded
    // The label shown in the badge and on the restart button follows the mode: the server string
    // for client-to-client, the service string otherwise.
    val serviceNameId = if (isClientToClient) Res.string.server else Res.string.service
    val serviceName = stringResource(serviceNameId)

    val coroutineScope = rememberCoroutineScope()

    // Plain remember, not rememberSaveable, so an open dialog is not restored if the composition
    // is recreated.
    val isDialogVisible = remember { mutableStateOf(false) }

    // The title and message use the isTestMode captured at this composition, so while in test mode
    // the dialog asks about switching to live, and the reverse. Only the confirm button flips
    // configState.isTestMode. Dismissing, tapping No, or confirming all hide the dialog, and none
    // of them restarts the service.
    if (isDialogVisible.value) {
        AlertDialog(
            onDismissRequest = { isDialogVisible.value = false },
            confirmButton = {
                Button(onClick = {
                    configState.isTestMode = !configState.isTestMode
                    isDialogVisible.value = false
                },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )) {
                    Text(stringResource(Res.string.yes))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    isDialogVisible.value = false
                }) {
                    Text(stringResource(Res.string.no))
                }
            },
            title = {
                Text(
                    if (isTestMode) stringResource(Res.string.confirm_live_mode_switch_title) else
                        stringResource(Res.string.confirm_test_mode_switch_title)
                )
            },
            text = {
                Text(
                    if (isTestMode) stringResource(Res.string.confirm_live_mode_switch_message) else
                        stringResource(Res.string.confirm_test_mode_switch_message)
                )
            }
        )
    }
    Card(
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        modifier = modifier
    ) {
        BoxWithConstraints{
            // Measured against the card's own content width. At 390dp or less, the badge text is
            // replaced by null, the spacer below the header shrinks from 16dp to 8dp, and in the
            // stacked layout the gateway chip moves to a row of its own.
            val isCompactStatus = maxWidth <= 390.dp
            Column(modifier = Modifier
                .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start){
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment =
                        Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    Row(
                        horizontalArrangement =
                            Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment
                            .CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Dns,
                            contentDescription = stringResource(if(isClientToClient){
                                Res.string.client_to_client }else{Res.string.host_to_host}),
                            tint = BrandColors.xBlue)
                        Text(
                            text = stringResource(if(isClientToClient)
                                Res.string.client_to_client else Res.string.host_to_host),
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Spacer(Modifier.width(4.dp))
                        // Keyed on the mode so that switching modes subscribes to the other
                        // backend's flow. collectAsState() without an initial value is only
                        // defined for StateFlow, so both sources always carry a current Boolean.
                        val isServiceRunning = remember(isClientToClient) {
                            if (isClientToClient)Server.serviceState else
                                TerminalH2H.isServiceActive
                        }.collectAsState()
                        // A running service gets the badge's default colours. A stopped one gets
                        // the theme's error colour set, with no text when the status area is
                        // compact.
                        if (isServiceRunning.value) {
                            OnlineBadge(
                                if (isCompactStatus) null else stringResource(
                                    Res.string.service_running,
                                    serviceName
                                ),
                            )
                        } else {
                            OnlineBadge(
                                if (isCompactStatus) null else stringResource(
                                    Res.string.service_stopped,
                                    serviceName
                                ),
                                MaterialTheme.colorScheme.error,
                                MaterialTheme.colorScheme.errorContainer,
                                MaterialTheme.colorScheme.onErrorContainer,
                                false
                            )
                        }
                        TextButton(onClick = {
                            if (isWindowExpanded) {
                                onShowLogs()
                            } else {
                                navController.navigate("logs")
                            }
                        },
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = MaterialTheme.colorScheme.onSurface
                            )) {
                            Text(stringResource(Res.string.logs))
                        }
                    }
                }
                Spacer(Modifier.height(if(isCompactStatus) 8.dp else 16.dp))
                // Remembered without keys, so this keeps watching TerminalH2H errors in every
                // mode. The filter drops elements whose second is null or whose code is not
                // AUTHENTICATION_FAILED. The collected value therefore starts as null and then
                // holds the most recent authentication failure, unaffected by later errors of any
                // other kind.
                val authFailure = remember {
                    TerminalH2H.errorsState.filter { it.second?.code == ErrorCode.AUTHENTICATION_FAILED }
                }.collectAsState(initial = null)
                val authCode = authFailure.value?.second?.code
                val authFailed = authCode == ErrorCode.AUTHENTICATION_FAILED
                // A blank key always counts as unauthenticated. For example, a key of "abc" with
                // no failure collected yet is shown as signed and validated.
                val authenticated = !authFailed && !apiKeyEmpty
                // Branches are checked in order. Authenticated wins first, then a missing key,
                // then a failure whose message exactly equals the literal below, which shows the
                // terminal-id error. Any other failure falls through to the invalid-key text. For
                // example, a blank key with a recorded failure still shows api_key_missing.
                val validationText = when{
                    authenticated -> stringResource(Res.string.signed_and_validated)
                    apiKeyEmpty -> stringResource(Res.string.api_key_missing)
                    authFailure.value?.second?.message == "invalid terminal id" ->
                        stringResource(Res.string.invalid_terminal_id_error)
                    else -> stringResource(Res.string.invalid_api_key)
                }
                val authIcon = if (authenticated) Icons.Default.VerifiedUser else
                    Icons.Default.ErrorOutline
                val authIconColor = if (authenticated) BrandColors.xBlue else
                    MaterialTheme.colorScheme.error
                val copyToClipboard = useCopyToClipboard()
                // The address includes the port only in client-to-client mode. For example,
                // ipAddress "host" with port 9000 gives "host:9000", while other modes show just
                // "host".
                val addressText = if(isClientToClient){
                    configState.ipAddress + ":" + configState.clientToClient.getPort()
                }
                else configState.ipAddress
                // Always copies the address with its port, whatever the mode. It is only attached
                // to the gateway chip, which appears only in client-to-client mode, where this
                // matches addressText.
                val copyAddress = {
                    copyToClipboard(configState.ipAddress + ":" +
                            configState.clientToClient.getPort(), "Copied")
                }
                // Wide layout puts everything in one row: the chips on the left, then a weight(1f)
                // spacer that pushes the test-mode switch and the restart button to the right
                // edge.
                if (isExpanded) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        if (isClientToClient) {
                            InfoChip(
                                Icons.Default.Wifi,
                                stringResource(Res.string.gateway),
                                addressText,
                                trailingIcon = Icons.Default.ContentCopy,
                                onClick = copyAddress)
                            Spacer(Modifier.width(16.dp))
                        }
                        // The authentication chip is clickable only when not authenticated.
                        InfoChip(
                            authIcon,
                            stringResource(Res.string.auth),
                            validationText,
                            null,
                            authIconColor,
                            onClick = if (authenticated) null else {{
                                // The testMode query value is read at click time, so the key
                                // screen opens for whichever mode is active at that moment.
                                navController.navigate("apiKey?testMode=${configState.isTestMode}")
                            }}
                        )
                        Spacer(Modifier.weight(1f))
                        Spacer(Modifier.width(8.dp))

                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = stringResource(Res.string.test_mode),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 14.sp
                            )
                            // The switch never changes the setting itself. It ignores the new
                            // value and only opens the confirmation dialog, so its position moves
                            // only after configState.isTestMode changes and this card recomposes.
                            Switch(
                                checked = isTestMode,
                                onCheckedChange = {
                                    isDialogVisible.value = true
                                },
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // Restarting does not check whether the service is currently running. It
                        // always goes through restart() with the card's scope.
                        Button(
                            onClick = {
                                restart(coroutineScope, configState)
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = BrandColors.xBlue,
                            )
                        ) {
                            Icon(
                                imageVector = Icons.Default.PowerSettingsNew,
                                contentDescription = stringResource(Res.string.restart_n,
                                    serviceName),
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            // Limited to one ellipsised line because this button shares the row
                            // with the chips and the switch. The stacked layout's full-width
                            // button does not limit its text.
                            Text(text = stringResource(Res.string.restart_n, serviceName),
                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }

                    }
                } else {
                    // Stacked layout: the chips, then a divider, the test-mode row and a
                    // full-width restart button. When the width is compact in client-to-client
                    // mode, the gateway chip sits alone above the authentication chip. Otherwise
                    // the two chips share the Row below.
                    Column(modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (isClientToClient && isCompactStatus) {
                            InfoChip(
                                Icons.Default.Wifi,
                                stringResource(Res.string.gateway),
                                addressText,
                                trailingIcon = Icons.Default.ContentCopy,
                                onClick = copyAddress
                            )
                            // A width-only spacer, yet as a child of this spacedBy(12.dp) Column
                            // it still adds one more 12dp gap before the next row.
                            Spacer(Modifier.width(16.dp))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top) {
                            // The complement of the condition above, so the gateway chip is drawn
                            // at most once.
                            if (isClientToClient && !isCompactStatus) {
                                InfoChip(
                                    Icons.Default.Wifi,
                                    stringResource(Res.string.gateway),
                                    addressText,
                                    trailingIcon = Icons.Default.ContentCopy,
                                    onClick = copyAddress
                                )
                            }
                            InfoChip(
                                authIcon,
                                stringResource(Res.string.auth),
                                validationText,
                                null,
                                authIconColor,
                                onClick = if (authenticated) null else {
                                    {
                                        navController.navigate("apiKey?testMode=${configState.isTestMode}")
                                    }
                                }
                            )
                        }
                        Column(modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start) {
                            // The bottom padding separates the divider from the test-mode row,
                            // which has no spacing of its own in this Top-arranged Column.
                            HorizontalDivider(modifier = Modifier.padding(bottom = 4.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    text = stringResource(Res.string.test_mode),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 14.sp
                                )
                                Switch(
                                    checked = isTestMode,
                                    onCheckedChange = {
                                        isDialogVisible.value = true
                                    }
                                )
                            }
                            Button(
                                onClick = {
                                    restart(coroutineScope, configState)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = BrandColors.xBlue
                                )
                            ) {
                                Icon(
                                    imageVector = Icons.Default.PowerSettingsNew,
                                    contentDescription = stringResource(Res.string.restart_n,
                                        serviceName),
                                    modifier = Modifier.size(16.dp)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(text = stringResource(Res.string.restart_n, serviceName))
                            }
                        }
                    }
                }
            }
        }
    }

}

/**
 * Shows a static card of three tips that animates in after a 100ms delay. The flag starts false,
 * so the first frames are empty. LaunchedEffect(Unit) runs once each time this card enters
 * composition, and because remember resets on re-entry, the animation replays whenever the card
 * comes back, for example after the window returns to the Expanded class.
 */
@Composable
fun QuickTipsCard(modifier: Modifier = Modifier) {
    val isAnimateIn = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(100)
        isAnimateIn.value = true
    }
    AnimatedVisibility(
        visible = isAnimateIn.value,
        modifier = modifier
    ) {
        Card(
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(Res.string.quick_tips), fontWeight = FontWeight.SemiBold)
                Text(stringResource(Res.string.quick_tips_restart), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                Text(stringResource(Res.string.quick_tips_test_mode), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
        }
    }
}
