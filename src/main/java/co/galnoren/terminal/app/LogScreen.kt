/*
 * Shows the app's log file as a list that can be searched, filtered by level and sorted, and
 * offers an export action. When LogScreenContent enters composition it subscribes to log updates
 * and passes each debounced batch, together with the logs state, to collectLogs. It then derives
 * sortedLogs from that state plus the search text, the level chips and the sort column. parseLogs
 * turns raw lines into LogEntry values: it strips both configured API keys and folds lines that do
 * not start a new entry into the previous entry's message. While isExporting is true, the top-bar
 * buttons are disabled and a dimmed progress overlay covers the screen.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import co.galnoren.terminal.app.data.LogEntry
import co.galnoren.terminal.app.data.LogFileManager
import co.galnoren.terminal.app.data.LogLevel
import co.galnoren.terminal.app.data.SettingsConfigManager
import co.galnoren.terminal.app.provider.LocalScaffoldProvider
import co.galnoren.terminal.app.widget.AppVScrollbar
import co.galnoren.terminal.app.widget.CustomTextField
import co.galnoren.terminal.app.widget.LogItem
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.level
import co.galnoren.terminal.gatewayapp.generated.resources.message
import co.galnoren.terminal.gatewayapp.generated.resources.search_logs
import co.galnoren.terminal.gatewayapp.generated.resources.timestamp

import korlibs.util.format

import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import kotlin.time.Instant

import org.jetbrains.compose.resources.stringResource

/**
 * Navigation entry point. It always shows the back icon, which pops the back stack, and leaves
 * onClose as its no-op default, since the close button appears only when the back icon is hidden.
 */
@Composable
fun LogScreen(navController: NavController, settingsConfigManager: SettingsConfigManager) {
    return LogScreenContent(navController, true, settingsConfigManager)
}

/**
 * All screen state lives in remember blocks, so it starts over whenever the composable leaves and
 * re-enters composition. showNavigateBackIcon chooses between a back button and a close button
 * that calls onClose. configState is passed on to collectLogs.
 */
@Composable
fun LogScreenContent(
    navController: NavController, showNavigateBackIcon: Boolean, configState: SettingsConfigManager, onClose: () -> Unit = {}
) {
    // Holds the parsed entries before filtering and sorting; it starts empty, so the list stays
    // blank until it is assigned.
    val logs = remember { mutableStateOf(listOf<LogEntry>()) }
    val showDialog = remember { mutableStateOf(false) }
    val isExporting = remember { mutableStateOf(false) }
    // A single scope is shared by the log collector and every export launch.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the listener is set up once when the screen enters composition and torn
    // down only when it leaves, not on every recomposition.
    DisposableEffect(Unit) {
        // Each emission is the full list of log lines, which is re-parsed in full. The
        // one-second debounce means a burst of writes causes one re-parse, after one second of
        // quiet.
        val flow: Flow<List<String>> = LogFileManager.startListenToLog().debounce(1000)
        LogFileManager.readLogFile()
        val job = scope.launch {
            collectLogs(flow, configState, logs)
        }

        // Stops listening to the log file. Cancelling the whole scope also stops an export
        // launched from it that is still running when the screen leaves.
        LogScreenDisposable(job, scope)
    }

    // Confirming, dismissing and tapping outside all only clear showDialog; none of them starts
    // any other action.
    if (showDialog.value) {
        AlertDialog(onDismissRequest = { showDialog.value = false }, confirmButton = {
            Button(
                onClick = { showDialog.value = false }, colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                )
            ) {
                ConfirmButtonText()
            }
        }, dismissButton = {
            TextButton(onClick = { showDialog.value = false }) {
                DismissButtonText()
            }
        }, title = { AlertTitle() }, text = {
            AlertText()
        }, containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // State for search and filters and sort states
    val searchQuery = remember { mutableStateOf("") }
    // An empty set means no level filter, not that every level is hidden.
    val selectedLevels = remember { mutableStateOf(setOf<LogLevel>()) }
    // A pair of column and direction; the default shows the newest entries first.
    val sortState = remember { mutableStateOf(LogSortColumn.TIMESTAMP to SortDirection.DESC) }

    // Filter and sort logs
    val sortedLogs = remember(searchQuery.value, selectedLevels.value, logs.value, sortState.value) {
        val (column, direction) = sortState.value

        val filtered = logs.value.filter { log ->
            val matchesLevel = selectedLevels.value.isEmpty() || selectedLevels.value.contains(log.level)
            // Matches a case-insensitive substring of the message only; timestamp and level text
            // are not searched. An empty query matches every entry.
            val matchesSearch = searchQuery.value.isEmpty() || log.message.contains(searchQuery.value, ignoreCase = true)
            matchesLevel && matchesSearch
        }
        val extractedSorted = when (column) {
            // sortedBy is stable, so entries with equal keys keep their parse order when
            // ascending; DESC reverses the whole list, so ties flip as well.
            LogSortColumn.TIMESTAMP -> filtered.sortedBy { it.instant }
            // Sorts by the enum name as text, so the order is alphabetical rather than the
            // declaration order of LogLevel.
            LogSortColumn.LEVEL -> filtered.sortedBy { it.level.name }
            LogSortColumn.MESSAGE -> filtered.sortedBy { it.message }
        }
        // Descending order comes from reversing the ascending result, not from a reversed
        // comparator.
        if (direction == SortDirection.DESC) extractedSorted.reversed() else extractedSorted
    }

    val provider = LocalScaffoldProvider.current
    // Obtained during composition and captured by the export click handler below.
    val streamFileToPlatformPath = streamFileToPlatformPath()

    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(title = { LogScreenTitle() }, navigationIcon = {
                    if (showNavigateBackIcon) {
                        // While isExporting is true, all top-bar buttons are disabled so no second
                        // action or navigation can start.
                        IconButton(
                            onClick = { navController.popBackStack() }, enabled = !isExporting.value
                        ) {
                            BackIcon()
                        }
                    }
                }, actions = {
                    // Export
                    IconButton(
                        onClick = {
                            scope.launch {
                                // Receives the isExporting state object rather than its current
                                // value, so the callee can change it.
                                exportLogsWithSpinner(provider, streamFileToPlatformPath, isExporting)
                            }
                        }, enabled = !isExporting.value
                    ) { ExportIcon() }
                    if (!showNavigateBackIcon) {
                        // The close button appears only in embedded use, where the back icon is
                        // hidden.
                        IconButton(onClick = onClose, enabled = !isExporting.value) { CloseIcon() }
                    }
                })
            }) { paddingValues ->
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize()
            ) {
                // Search + Filters
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Every keystroke updates searchQuery, which is a key of sortedLogs, so the
                    // list re-filters at once; the one-second debounce applies only to file
                    // updates.
                    CustomTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        label = stringResource(Res.string.search_logs),
                        leadingIcon = Icons.Default.Search
                    )

                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        // One chip per LogLevel value. A toggle builds a new set with minus or
                        // plus and assigns it to the state, which counts as a change for the
                        // sortedLogs key.
                        LogLevel.entries.forEach { level ->
                            FilterChip(
                                selected = selectedLevels.value.contains(level),
                                onClick = {
                                    selectedLevels.value = if (selectedLevels.value.contains(level)) {
                                        selectedLevels.value - level
                                    } else {
                                        selectedLevels.value + level
                                    }
                                }, label = {
                                    Text(text = level.name, style = MaterialTheme.typography.bodySmall)
                                })
                        }
                    }
                }

                // Header row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Clicking any header flips the current direction and assigns it to that
                    // header's column, even when switching columns. From TIMESTAMP DESC, clicking
                    // Level gives LEVEL ASC; from TIMESTAMP ASC, clicking Message gives MESSAGE
                    // DESC.
                    LogHeaderItem(
                        text = stringResource(Res.string.timestamp),
                        sortDirection = if (sortState.value.first == LogSortColumn.TIMESTAMP) sortState.value.second else null,
                        modifier = Modifier.width(100.dp),
                        onClick = {
                            sortState.value =
                                LogSortColumn.TIMESTAMP to (if (sortState.value.second == SortDirection.ASC) SortDirection.DESC else SortDirection.ASC)
                        }
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    LogHeaderItem(
                        text = stringResource(Res.string.level),
                        sortDirection = if (sortState.value.first == LogSortColumn.LEVEL) sortState.value.second else null,
                        modifier = Modifier.width(80.dp),
                        onClick = {
                            sortState.value =
                                LogSortColumn.LEVEL to (if (sortState.value.second == SortDirection.ASC) SortDirection.DESC else SortDirection.ASC)
                        }
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    LogHeaderItem(
                        text = stringResource(Res.string.message),
                        sortDirection = if (sortState.value.first == LogSortColumn.MESSAGE) sortState.value.second else null,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            sortState.value =
                                LogSortColumn.MESSAGE to (if (sortState.value.second == SortDirection.ASC) SortDirection.DESC else SortDirection.ASC)
                        }
                    )

                }
                Divider()

                // Lazy log list
                Box(modifier = Modifier.fillMaxSize()) {
                    // Shared by the LazyColumn and AppVScrollbar, so the scrollbar follows the
                    // list's scroll position.
                    val listState = rememberLazyListState()
                    LazyColumn(
                        state = listState, contentPadding = PaddingValues(16.dp)
                    ) {
                        // Items have no keys, so each row is identified by its position when the
                        // list is re-sorted or refreshed.
                        items(sortedLogs) { log ->
                            LogItem(log)
                        }
                    }
                    AppVScrollbar(
                        state = listState, modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                    )
                }
            }
        }

        // Dims the whole screen and shows ExportProgress on top for as long as isExporting is true.
        if (isExporting.value) {
            // Drawn after the Scaffold inside the same Box, so it sits above the whole screen,
            // including the top bar.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.4f))
                    .clickable(enabled = false) {},
                contentAlignment = Alignment.Center
            ) {
                Card(
                    modifier = Modifier.padding(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                ) {
                    ExportProgress()
                }
            }
        }
    }
}

/**
 * Splits a whole log text on line breaks and hands the lines to parseLogs, so both input forms
 * share the same grouping and key removal.
 */
private fun parseRawLogs(configState: SettingsConfigManager, logData: String): List<LogEntry> {
    return parseLogs(configState, logData.lines())
}

/**
 * Walks the lines once and keeps one entry open at a time. A header line closes the open entry and
 * starts a new one; any other line is appended to the open entry's message after a newline. Lines
 * before the first header are dropped, because there is no open entry to append them to.
 */
fun parseLogs(configState: SettingsConfigManager, lines: List<String>): List<LogEntry> {
    val entries = mutableListOf<LogEntry>()
    var currentEntry: LogEntry? = null

    for (line in lines) {
        // Both keys are removed from every line, continuation lines included, before any
        // splitting, so the key text is stripped before anything is stored.
        val redactedLine =
            line.replace(configState.testApiKey, "").replace(configState.apiKey, "")
        val split = redactedLine.split(" ", limit = 2)
        // A header is a line whose first space-separated token contains Z and whose remainder
        // contains a colon. For a line made of a Z-suffixed timestamp, a space and "DEBUG: ready",
        // the token is the timestamp and the remainder is "DEBUG: ready".
        val isNewEntry = split.size == 2 && split[0].contains("Z") && split[1].contains(":")

        if (isNewEntry) {
            currentEntry?.let {
                entries.add(it)
            }

            val timestamp = split[0]
            // Splits on the first colon that is followed by a space. "DEBUG: ready" gives level
            // text "DEBUG" and message "ready"; a remainder like "x:y" gives level text "x:y" and
            // an empty message.
            val levelAndMessage = split[1].split(": ", limit = 2)
            val levelStr = levelAndMessage.getOrNull(0)
            val message = levelAndMessage.getOrNull(1) ?: ""

            try {
                // Throws for a token that is not a valid instant, which sends the line to the
                // catch branch.
                val instant = Instant.parse(timestamp)
                @Suppress("DEPRECATION_ERROR")
                val dateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
                // Zero-pads each field to two digits: hour 9, minute 5 and second 3 give 09:05:03.
                // The date is not part of the displayed text.
                @OptIn(ExperimentalStdlibApi::class) val formattedTime = "%02d:%02d:%02d".format(
                    dateTime.hour, dateTime.minute, dateTime.second
                )
                // Matches the level text against enum names, ignoring case. Unknown or missing
                // level text falls back to DEBUG, so the "x:y" case above becomes a DEBUG entry
                // with an empty message.
                val level = LogLevel.entries.firstOrNull {
                    it.name.equals(levelStr, ignoreCase = true)
                } ?: LogLevel.DEBUG

                currentEntry = LogEntry(instant, formattedTime, level, message)
            } catch (e: Exception) {
                // Not a valid timestamp: treat the line as a continuation of the current entry.
                currentEntry = currentEntry?.copy(
                    message = currentEntry.message + "\n" + redactedLine
                )
            }
        } else {
            // copy builds a new entry each time, so a multi-line message is rebuilt once per
            // continuation line.
            currentEntry = currentEntry?.copy(
                message = currentEntry.message + "\n" + redactedLine
            )
        }
    }

    // Adds the final entry, which the loop adds only when a later header arrives.
    currentEntry?.let {
        entries.add(it)
    }

    return entries
}

/**
 * A header cell whose whole row is the click target. The arrow shows only when sortDirection is
 * non-null, which the caller passes only for the active sort column; it points up for ASC and down
 * for DESC.
 */
@Composable
private fun LogHeaderItem(
    text: String, sortDirection: SortDirection?, modifier: Modifier = Modifier, onClick: () -> Unit
) {
    Row(
        modifier = modifier.clickable(onClick = onClick), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium
        )
        if (sortDirection != null) {
            Icon(
                imageVector = if (sortDirection == SortDirection.ASC) Icons.Default.ArrowUpward else Icons.Default.ArrowDownward,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}
