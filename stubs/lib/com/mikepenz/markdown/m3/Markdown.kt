/*
 * Takes only content and modifier, unlike the library's Material 3 Markdown, which also accepts
 * colors, typography and other rendering settings as parameters; here they can't be passed in.
 */
package com.mikepenz.markdown.m3

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import com.mikepenz.markdown.model.DefaultMarkdownColors
import com.mikepenz.markdown.model.DefaultMarkdownTypography

/**
 * Replacement for the Material 3 flavour of the markdown renderer (not served here): the plain
 * renderer with colours and text styles taken from the current MaterialTheme.
 */
@Composable
fun Markdown(content: String, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    val type = MaterialTheme.typography
    val code = type.bodyMedium.copy(fontFamily = FontFamily.Monospace)
    com.mikepenz.markdown.compose.Markdown(
        content = content,
        colors = DefaultMarkdownColors(
            text = colors.onSurface,
            codeText = colors.onSurface,
            inlineCodeText = colors.onSurface,
            linkText = colors.primary,
            codeBackground = colors.surfaceVariant,
            inlineCodeBackground = colors.surfaceVariant,
            dividerColor = colors.outlineVariant,
            tableText = colors.onSurface,
            tableBackground = colors.surface,
        ),
        typography = DefaultMarkdownTypography(
            h1 = type.headlineSmall,
            h2 = type.titleLarge,
            h3 = type.titleMedium,
            h4 = type.titleSmall,
            h5 = type.bodyLarge,
            h6 = type.bodyLarge,
            text = type.bodyMedium,
            code = code,
            inlineCode = code,
            quote = type.bodyMedium,
            paragraph = type.bodyMedium,
            ordered = type.bodyMedium,
            bullet = type.bodyMedium,
            list = type.bodyMedium,
            link = type.bodyMedium,
            textLink = TextLinkStyles(),
            table = type.bodyMedium,
        ),
        modifier = modifier,
    )
}
