/*
 * Composable that edits a dotted four-part numeric address as four separate text fields. The
 * caller's string is split into four segments held in local snapshot state. Each edit rebuilds all
 * four segments, carries digits past three into later fields and moves focus between fields, then
 * reports the dot-joined text through onValueChange. Key handlers on each field also move focus
 * for Tab, Enter, the arrow keys, Backspace and Delete. Segments are replaced from value only when
 * their texts differ, so the echo of the component's own change keeps the cursor positions.
 */
package co.galnoren.terminal.app.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun IpAddressInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    leadingIcon: ImageVector,
    modifier: Modifier = Modifier,
    supportingText: @Composable (() -> Unit)? = null
) {
    // Each entry keeps both text and selection for one field. The list survives recomposition and
    // starts as four empty fields until the effect below fills it.
    val segments = remember { mutableStateListOf(TextFieldValue(), TextFieldValue(), TextFieldValue(), TextFieldValue()) }
    // One requester per field; index i here matches segments[i].
    val focusRequesters = remember { List(4) { FocusRequester() } }

    // Runs again whenever value changes. Example: "10.0" splits to ["10","0"] and is padded to
    // ["10","0","",""]; "1.2.3.4.5" keeps only the first four parts.
    LaunchedEffect(value) {
        val parts = value.split(".").toMutableList()
        while (parts.size < 4) parts.add("")
        val newSegments = parts.take(4).map { TextFieldValue(it) }
        // Only texts are compared, so when value is the string this component just emitted,
        // nothing is replaced and the selections set by the edit handler stay.
        if (segments.map { it.text } != newSegments.map { it.text }) {
            segments.clear()
            segments.addAll(newSegments)
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f),
                    RoundedCornerShape(8.dp)
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative, so it has no content description.
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The fields and dots scroll sideways when they are wider than the space left beside
            // the icon.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                for (i in 0..3) {
                    // The whole edit is dropped if any character is not a digit, so pasting "1.2"
                    // leaves the field unchanged.
                    BasicTextField(
                        value = segments[i],
                        onValueChange = { newValue ->
                            val cursorPos = newValue.selection.start
                            val out = segments.toMutableList()

                            if (!newValue.text.all { it.isDigit() }) return@BasicTextField

                            val digits = newValue.text.filter { it.isDigit() }

                            if (digits.length <= 3) {
                                out[i] = newValue.copy(text = digits, selection = TextRange(cursorPos))
                            } else {
                                // With four or more digits, the first three stay in this field.
                                // Example: typing "4" at the end of "123" gives "1234", and the
                                // field keeps "123".
                                val firstPart = digits.substring(0, 3)
                                out[i] = newValue.copy(text = firstPart, selection = TextRange(cursorPos))
                            }

                            // Carry overflowing digits into the following segments
                            if (value.length < 15 && digits.length > 3) {
                                // Four groups of three digits joined by dots make 15 characters,
                                // so no carry happens once the previous value has reached that
                                // length.
                                var remaining = digits
                                var nextIndex = i + 1
                                // Each pass moves whatever is past three digits to the front of
                                // the next field. Example: field 0 becomes "1234" and field 1
                                // holds "567". Then "4567" gives "456" to field 1, and "7" is put
                                // in front of field 2. Digits carried past field 3 are dropped.
                                while (remaining.length > 3 && nextIndex <= 3) {
                                    val overflow = remaining.substring(3)
                                    remaining = overflow + out[nextIndex].text
                                    val segmentText = remaining.substring(0, minOf(3, remaining.length))
                                    out[nextIndex] = out[nextIndex].copy(text = segmentText)
                                    nextIndex++
                                }
                            }

                            // Handle focus movement
                            when {
                                // A caret at 4 or later in a text longer than three digits means
                                // the new digit overflowed. Focus moves on, with the caret after
                                // the one digit carried into the next field.
                                digits.length > 3 && cursorPos >= 4 && i < 3 -> {
                                    // Moving forward to next segment
                                    out[i + 1] = out[i + 1].copy(selection = TextRange(1))
                                    focusRequesters[i + 1].requestFocus()
                                }
                                // The field was just filled to three digits with the caret at its
                                // end. The text check stops a selection-only change, such as
                                // tapping the end of a full field, from jumping ahead.
                                digits.length >= 3 && cursorPos >= 3 && i < 3 && newValue.text != segments[i].text -> {
                                    // Moving forward to next segment
                                    out[i + 1] = out[i + 1].copy(selection = TextRange(0))
                                    focusRequesters[i + 1].requestFocus()
                                }
                                // The caret is at the start after the text changed, for example
                                // after deleting the first digit. The previous field gets focus
                                // with its caret at the end.
                                cursorPos == 0 && i > 0 && newValue.text != segments[i].text -> {
                                    // Moving backward to previous segment
                                    out[i - 1] = out[i - 1].copy(selection = TextRange(segments[i - 1].text.length))
                                    focusRequesters[i - 1].requestFocus()
                                }
                            }

                            for (j in out.indices) {
                                // All four fields are written back together, so carried digits and
                                // new selections take effect in one update. The joined string
                                // always has three dots, for example "192.168.." when the last two
                                // fields are empty.
                                segments[j] = out[j]
                            }

                            val newText = out.joinToString(".") { it.text }
                            onValueChange(newText)
                        },
                        modifier = Modifier
                            .then(if (i == 4) Modifier.weight(1f).width(32.dp) else Modifier.width(32.dp))
                            .focusRequester(focusRequesters[i])
                            .onKeyEvent { event ->
                                var eventHandled = false

                                // Only key-up events are acted on, so the field still handles each
                                // key-down as usual.
                                if (event.type == KeyEventType.KeyUp) {

                                    if (listOf(
                                            Key.Tab,
                                            Key.Enter,
                                            Key.DirectionRight
                                        ).contains(event.key) &&
                                        segments[i].text.isNotEmpty() &&
                                        i < 3
                                    ) {
                                        // Handle moving to the next segment
                                        if (event.key != Key.DirectionRight || (segments[i].selection.start >= 3)) {
                                            // Tab & Enter always move
                                            // DirectionRight only moves if the cursor is at position 3 or later
                                            segments[i + 1] = segments[i + 1].copy(
                                                selection = TextRange(segments[i + 1].text.length)
                                            )
                                            // Consuming the key-up stops Tab or Enter from being
                                            // handled further once focus has moved.
                                            focusRequesters[i + 1].requestFocus()
                                            eventHandled = true
                                        }
                                    } else if (listOf(
                                            Key.Backspace,
                                            Key.Delete,
                                            Key.DirectionLeft
                                        ).contains(event.key) &&
                                        segments[i].selection.start == 0
                                    ) {
                                        // Handle moving to the previous segment
                                        if (i > 0) {
                                            segments[i - 1] = segments[i - 1].copy(
                                                selection = TextRange(segments[i - 1].text.length)
                                            )
                                            focusRequesters[i - 1].requestFocus()
                                            eventHandled = true
                                        }
                                    }
                                }

                                // Returning true marks the key event as consumed.
                                eventHandled
                            },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        textStyle = LocalTextStyle.current.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.Start
                        )
                    )

                    // A dot is drawn after each of the first three fields only.
                    if (i < 3) {
                        Text(
                            text = ".",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // This filler takes the spare width, so the fixed-width fields stay grouped at the
                // start.
                Box(modifier = Modifier.weight(1f))
            }
        }

        // Shown only when a supporting slot is passed. It is indented and given the small variant
        // text style.
        supportingText?.let {
            Box(
                modifier = Modifier.padding(start = 16.dp)
            ) {
                ProvideTextStyle(
                    value = MaterialTheme.typography.bodySmall.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                ) {
                    it()
                }
            }
        }
    }
}
