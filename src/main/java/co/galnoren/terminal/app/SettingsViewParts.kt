/*
 * Holds ready-made composable lambdas for a settings screen: a title, a back arrow and chevron
 * icons. Each lambda reads its text through stringResource when it is composed, so the text
 * follows the active locale and resources. These lambdas fit directly into slot parameters such as
 * a bar's title or navigation icon. The six navigate icons have identical content but are separate
 * instances.
 */
package co.galnoren.terminal.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import co.galnoren.terminal.gatewayapp.generated.resources.Res
import co.galnoren.terminal.gatewayapp.generated.resources.back
import co.galnoren.terminal.gatewayapp.generated.resources.navigate
import co.galnoren.terminal.gatewayapp.generated.resources.settings
import org.jetbrains.compose.resources.stringResource

/**
 * These are vals on an object, so each lambda is created once and the same instance is reused on
 * every recomposition instead of being rebuilt at each call site.
 */
internal object SettingsViewParts {
    /**
     * The title uses the settings string in semibold weight. It has no other styling of its own,
     * so everything else comes from the surrounding theme.
     */
    val settingsTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.settings),
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The back string is the arrow's content description, which accessibility services announce
     * because the icon has no visible label.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = stringResource(Res.string.back),
        )
    }

    /**
     * Every navigate icon draws ChevronRight with the navigate description. Editing one of them
     * leaves the other five unchanged.
     */
    val navigateIcon1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = stringResource(Res.string.navigate),
        )
    }

    val navigateIcon2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = stringResource(Res.string.navigate),
        )
    }

    val navigateIcon3: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = stringResource(Res.string.navigate),
        )
    }

    val navigateIcon4: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = stringResource(Res.string.navigate),
        )
    }

    val navigateIcon5: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = stringResource(Res.string.navigate),
        )
    }

    val navigateIcon6: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = stringResource(Res.string.navigate),
        )
    }
}
