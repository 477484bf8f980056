package co.galnoren.terminal.app.widget

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Right now, we don't have a scrollbar on the Android UI, so these are intentionally empty.
// Currently, the Android target doesn't have any platform-specific approach for the scroll.

@Composable
fun AppVScrollbar(
    state: ScrollState,
    modifier: Modifier,
) {
}

/**
 * Each expect overload needs its own actual here, even if empty, or the Android target fails to
 * compile.
 */
@Composable
fun AppVScrollbar(
    state: LazyListState,
    modifier: Modifier,
) {
}

@Composable
fun AppVScrollbar(
    state: LazyGridState,
    modifier: Modifier,
) {
}
