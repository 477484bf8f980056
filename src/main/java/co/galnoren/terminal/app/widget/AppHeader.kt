/*
 * Builds the app's top bar: a logo tile, the title with a shortened version badge and a subtitle,
 * a search input, and a settings button that navigates to the "settings" route. Every search edit
 * is written into the caller's searchTextState, so the caller owns the query and can read it
 * elsewhere. Window width decides the search layout. On non-compact widths a fixed 300dp inline
 * field sits among the actions. On compact widths a search icon sets a local isSearchOpen flag,
 * which shows SearchAppBarOverlay stacked over the bar; the overlay grows out as a circle, then
 * focuses its field, and closing it clears both the query and the flag.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import co.galnoren.terminal.app.boxWindowSize
import co.galnoren.terminal.app.BuildKonfig
import co.galnoren.terminal.app.theme.BrandColors
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.app_subtitle
import co.galnoren.terminal.gatewayapp.generated.resources.app_title
import co.galnoren.terminal.gatewayapp.generated.resources.ic_galnoren
import co.galnoren.terminal.gatewayapp.generated.resources.search
import co.galnoren.terminal.gatewayapp.generated.resources.search_placeholder
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The header keeps no query of its own: it reads and writes searchTextState, so clearing or
 * seeding that state from outside changes what both search fields show. When isTestMode is true,
 * the bar gets an extra background to set it apart.
 */
@Composable
fun AppHeader(
    navController: NavController,
    searchTextState: MutableState<String>,
    isTestMode: Boolean
) {
    // BoxWithConstraints stacks its children, so the compact overlay declared after TopAppBar is
    // drawn on top of the bar rather than below it.
    BoxWithConstraints {
        val windowSize = boxWindowSize()
        val isCompact = windowSize.widthSizeClass == WindowWidthSizeClass.Compact
        // Uses remember, not a saveable state, so the open flag resets whenever this composable
        // leaves and re-enters composition. If the width class moves away from Compact while the
        // flag is true, the flag keeps its value, but the non-compact branches ignore it.
        val isSearchOpen = remember { mutableStateOf(false) }

        val headerModifier = Modifier.then(
            if (isTestMode) Modifier.background(BrandColors.xAmberContainer) else Modifier
        )
        TopAppBar(
            modifier = headerModifier,
            title = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Logo tile: a rounded 36dp square filled with a vertical gradient that ends
                    // in BrandColors.xBlue, with the logo centred in white on top.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color(0xFF1662EF),
                                        BrandColors.xBlue
                                    )
                                )
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_galnoren),
                            contentDescription = "Galnoren Logo",
                            tint = Color.White,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    Column(horizontalAlignment = Alignment.Start) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                stringResource(Res.string.app_title),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold
                            )

                            // The version badge is skipped on compact widths to save horizontal
                            // room.
                            if (!isCompact) {
                                // Keeps only the first two dot-separated parts, so "1.4.2" becomes
                                // "1.4". subList(0, 2) needs VERSION to have at least two parts.
                                val appVersion =
                                    BuildKonfig.VERSION.split(".").subList(0, 2).joinToString(".")
                                InfoBadge("v$appVersion")
                            }
                        }
                        Text(
                            stringResource(Res.string.app_subtitle),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                }
            },
            actions = {
                Row(
                    modifier = Modifier.padding(end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Compact layout shows only a search icon, and only while the overlay is
                    // closed. The overlay takes over the bar once it is open.
                    if(isCompact){
                        if(!isSearchOpen.value)
                            IconButton(onClick = { isSearchOpen.value = true }) {
                                Icon(
                                    imageVector = Icons.Default.Search,
                                    contentDescription = stringResource(Res.string.search),
                                )
                            }
                    }else {
                        // Inline search for wider windows. It edits searchTextState directly, so
                        // the text is shared with the compact overlay if the width class changes.
                        BasicTextField(
                            value = searchTextState.value,
                            onValueChange = { searchTextState.value = it },
                            singleLine = true,
                            textStyle = TextStyle(
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 14.sp
                            ),
                            cursorBrush = SolidColor(BrandColors.xBlue),
                            decorationBox = { innerTextField ->
                                Row(
                                    modifier = Modifier
                                        .width(300.dp)
                                        .background(
                                            MaterialTheme.colorScheme.surfaceVariant,
                                            RoundedCornerShape(12.dp)
                                        )
                                        .padding(horizontal = 12.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Search,
                                        contentDescription = stringResource(Res.string.search),
                                        modifier = Modifier.size(16.dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    Box(
                                        modifier = Modifier.weight(1f), // Takes up the middle space
                                        contentAlignment = Alignment.CenterStart
                                    ) {

                                        // The placeholder stays in the layout under the input and
                                        // is only made transparent once text exists. This keeps
                                        // the field's height and alignment steady as typing
                                        // starts.
                                        Text(
                                            stringResource(Res.string.search_placeholder),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 14.sp,
                                            modifier = Modifier.alpha(if (searchTextState.value.isEmpty()) 1f else 0f)
                                        )
                                        innerTextField()
                                    }
                                    // Clear button: while the query is empty it is transparent and
                                    // its click is disabled, but it still takes up space. The
                                    // fixed-width row therefore does not shift when the button
                                    // appears. A click sets the query to "".
                                    Box(
                                        modifier = Modifier
                                            .clip(CircleShape) // Optional: for a rounded ripple
                                            .alpha(if (searchTextState.value.isEmpty()) 0f else 1f) // Control transparency
                                            .clickable(
                                                enabled = searchTextState.value.isNotEmpty(),
                                                onClick = { searchTextState.value = "" }
                                            )
                                            .padding(4.dp), // Touch target padding
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Close,
                                            contentDescription = stringResource(Res.string.search),
                                            modifier = Modifier.size(16.dp),
                                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }
                            }
                        )
                        // Gap between the inline field and the settings button on wider layouts.
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    // Settings is hidden only when the layout is compact and the overlay is open.
                    // In every other case it shows, including wide windows where isSearchOpen may
                    // still be true.
                    if(!isSearchOpen.value || !isCompact)
                    IconButton(onClick = { navController.navigate("settings") }) {
                        Icon(
                            imageVector = Icons.Default.Settings,
                            contentDescription = null
                        )
                    }
                }
            }
        )
        // The overlay exists only in compact mode. AnimatedVisibility fades it in over 100ms and
        // out over 300ms, then removes it from composition. Each later opening therefore starts a
        // fresh overlay whose reveal animation begins again at 0.
        if(isCompact) {
            AnimatedVisibility(visible = isSearchOpen.value,
                enter = fadeIn(animationSpec = tween(100)),
                exit = fadeOut(animationSpec = tween(300))
            ) {
                // The close callback both hides the overlay and empties the query. Dismissing
                // compact search therefore also drops any active filter the caller applied from
                // searchTextState.
                SearchAppBarOverlay(searchTextState, {
                    isSearchOpen.value = false
                    searchTextState.value = ""
                })
            }
        }
    }
}

/**
 * Full-width search bar shown over the header. It starts clipped to a circle of radius 0, expands
 * until it covers the bar, and only then moves focus into its text field.
 */
@Composable
private fun SearchAppBarOverlay(searchTextState: MutableState<String>, onClose: () -> Unit) {

    // Attached to the text field below. It is used only after the reveal finishes, by which point
    // the field has been composed.
    val requester = remember { FocusRequester() }
    // Filled in pixels by onSizeChanged. Until the first measurement it is Size.Zero, which makes
    // maxRadius 0 and draws nothing.
    val containerSize = remember { mutableStateOf(Size.Zero) }
    // The Animatable's value is observable state. Reading it inside drawWithCache makes the cached
    // path rebuild on every animation frame.
    val expansionProgress = remember { mutableStateOf(Animatable(0f)) } // 0 = closed, 1 = open

    // Trigger the opening animation when the overlay appears
    LaunchedEffect(Unit) {
        // Animate to 1f (open) for expanding
        expansionProgress.value.animateTo(
            targetValue = 1f,
            animationSpec = tween(300, easing = FastOutSlowInEasing)
        )
        // Request focus once the animation has finished
        requester.requestFocus()
    }

    // The cache block reads containerSize and the animation value, so Compose re-runs it whenever
    // either changes. The circle path is then rebuilt without rebuilding it on draws where neither
    // has changed.
    val drawModifier = Modifier.drawWithCache {
        // Calculate the maximum radius needed to cover the container
        val maxRadius = sqrt(
            (containerSize.value.width).pow(2) +
            (containerSize.value.height).pow(2)
        )

        // The expansion starts near the right end of the container, vertically centred
        val center = Offset(
            x = containerSize.value.width - 32.dp.toPx(),
            y = containerSize.value.height / 2
        )

        // Define the final clipping path (the circle)
        val circlePath = Path().apply {
            // The radius is the container's diagonal times progress. For a 400×64 px bar, the
            // diagonal is sqrt(160000+4096) ≈ 405 px, so at progress 0.5 the radius is about 203
            // px. The centre sits 32dp from the right edge, and no corner is farther than the
            // diagonal from it, so at progress 1 the whole bar is uncovered.
            addOval(
                Rect(
                    center = center,
                    // Progress from 0f to 1f scales the radius up (expanding it)
                    radius = maxRadius * expansionProgress.value.value
                )
            )
        }

        // Clips the bar's own content to the circle, so everything the overlay draws stays
        // invisible outside the growing disc.
        onDrawWithContent {
            // Save the canvas state before clipping
            val previousSize = drawContext.size
            // The clip is pushed onto the shared canvas. Without save and restore, it would also
            // cut off whatever is drawn after this node.
            drawContext.canvas.save()
            // The try/finally restores the canvas even if drawing the content throws, so the clip
            // cannot leak past this node.
            try {
                // Apply the circular clip to the canvas
                drawContext.transform.clipPath(circlePath, ClipOp.Intersect)
                // Draw the content (TopAppBar and Text Field) within the circular clip
                drawContent()
            } finally {
                drawContext.canvas.restore()
                // Puts the draw size back as well, so later drawing in the same scope sees the
                // size it had before this block.
                drawContext.size = previousSize
            }
        }
    }
    // Modifier order matters here. onSizeChanged comes before the draw modifier, so the measured
    // size feeds the clip geometry of the same node.
    TopAppBar(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged {
                // Stores the size in pixels, the same units that drawWithCache and toPx use.
                containerSize.value = Size(it.width.toFloat(), it.height.toFloat())
            }
            .then(drawModifier),
        navigationIcon = {
            IconButton(onClick = onClose) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                )
            }
        },
        title = {
            BasicTextField(
                value = searchTextState.value,
                onValueChange = { searchTextState.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(requester),
                singleLine = true,
                textStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp
                ),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // Unlike the inline field, this placeholder is removed from the layout
                        // while text exists, rather than faded out.
                        if (searchTextState.value.isEmpty()) {
                            Text(
                                stringResource(Res.string.search_placeholder),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // The editable text is drawn after the placeholder, so it sits on top of
                        // it in the Box.
                        innerTextField()
                    }
                }
            )


        })

}
