/*
 * Compose pieces for small status and info elements: a one-line text badge, an online indicator, a
 * pulsing dot and an optionally clickable chip. OnlineBadge renders PulsingDot and, only when it
 * has text, wraps the dot and label in a tinted, bordered pill. Each PulsingDot creates its own
 * infinite transition, so every dot on screen pulses on its own clock. InfoChip's optional click
 * handler both makes the chip clickable and decides whether a trailing icon is drawn. Colors
 * default to the Material theme or BrandColors.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.galnoren.terminal.app.theme.BrandColors

@Composable
fun InfoBadge(
  text: String,
  containerColor: Color = MaterialTheme.colorScheme.surface,
  contentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
  // The clip and the border use the same 6dp corner radius, so the outline follows the rounded
  // fill.
  Box(
    modifier = Modifier
      .clip(RoundedCornerShape(6.dp))
      .background(containerColor)
      .border(
        width = 1.dp,
        color = containerColor.copy(alpha = 0.5f),
        shape = RoundedCornerShape(6.dp),
      ),
    contentAlignment = Alignment.TopStart,
  ) {
    // Long text is cut to a single line ending in an ellipsis, and a line height equal to the font
    // size keeps the badge compact.
    Text(
      modifier = Modifier
        .padding(horizontal = 8.dp, vertical = 4.dp),
      text = text,
      color = contentColor,
      fontSize = 12.sp,
      fontWeight = FontWeight.Medium,
      lineHeight = 12.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }
}

@Composable
fun OnlineBadge(
  text: String?,
  color: Color = BrandColors.xEmerald,
  containerColor: Color = BrandColors.xEmeraldContainer,
  contentColor: Color = BrandColors.xEmeraldContent,
  animated: Boolean = true,
) {
  // With null text the Row gets a plain Modifier: no fill, border or padding, so only the bare dot
  // shows. With text, clip comes before background so the fill is rounded, and padding comes last
  // so it sits inside the border.
  Row(
    modifier = if (text == null) {
      Modifier
    } else {
      Modifier
        .clip(RoundedCornerShape(8.dp))
        .background(containerColor)
        .border(
          width = 1.dp,
          color.copy(alpha = 0.2f),
          shape = RoundedCornerShape(8.dp),
        )
        .padding(horizontal = 8.dp, vertical = 6.dp)
    },
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    PulsingDot(
      color = color,
      animated = animated,
    )
    if (text != null) {
      Text(
        text = text,
        color = contentColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
      )
    }
  }
}

@Composable
fun PulsingDot(
  color: Color = BrandColors.xEmerald,
  animated: Boolean = true,
) {
  val infiniteTransition = rememberInfiniteTransition()
  // Progress runs linearly from 1 to 0 over 1000 ms. Restart then jumps it straight back to 1, so
  // each pulse begins anew instead of playing in reverse.
  val animatedProgress by infiniteTransition.animateFloat(
    initialValue = 1f,
    targetValue = 0f,
    animationSpec = infiniteRepeatable(
      animation = tween(1000, easing = LinearEasing),
      repeatMode = RepeatMode.Restart,
    ),
  )

  Box(contentAlignment = Alignment.Center) {
    Box(
      modifier = if (animated) {
        // Halo that grows and fades out as the progress runs from 1 to 0
        Modifier
          .size(8.dp)
          .drawBehind {
            drawCircle(
              color = color,
              radius = size.minDimension / 2 * (2 - animatedProgress),
              alpha = animatedProgress,
            )
          }
      } else {
        // When not animated, the halo stays at twice the dot's radius (8dp) with a faint alpha of
        // 0.1.
        Modifier
          .size(8.dp)
          .drawBehind {
            drawCircle(
              color = color,
              radius = size.minDimension / 2 * 2,
              alpha = 0.1f,
            )
          }
      },
    )

    // The solid dot is declared last, so it is drawn above the halo. Its 8dp size matches the
    // halo's smallest radius.
    Box(
      modifier = Modifier
        .size(8.dp)
        .clip(shape = CircleShape)
        .background(color),
    )
  }
}

@Composable
fun InfoChip(
  icon: ImageVector,
  title: String,
  subtitle: String,
  trailingIcon: ImageVector? = null,
  iconTint: Color = BrandColors.xBlue,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null,
) {
  // The caller's modifier is applied first. clickable comes after clip, so the press indication
  // keeps the rounded corners, and before padding, so the padded area is part of the touch target.
  Row(
    modifier = modifier
      .clip(RoundedCornerShape(12.dp))
      .background(MaterialTheme.colorScheme.surfaceVariant)
      .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
      .padding(horizontal = 12.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // The title doubles as the icon's accessibility description.
    Icon(
      modifier = Modifier.size(20.dp),
      imageVector = icon,
      contentDescription = title,
      tint = iconTint,
    )

    Column {
      Text(text = title, fontSize = 14.sp, fontWeight = FontWeight.Medium)
      Text(text = subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }

    // The trailing icon appears only when the chip is clickable. trailingIcon, if given, replaces
    // the chevron.
    if (onClick != null) {
      Icon(
        imageVector = trailingIcon ?: Icons.Default.ChevronRight,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}
