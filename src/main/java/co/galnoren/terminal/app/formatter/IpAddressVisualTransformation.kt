/*
 * Shows the digits typed into a field as up to four dot-separated groups of three, dropping every
 * non-digit and anything after the twelfth digit. It also maps cursor offsets between the raw text
 * and the dotted text, so the cursor stays beside the same digit.
 */
package co.galnoren.terminal.app.formatter

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class IpAddressVisualTransformation : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text.filter { it.isDigit() }
        val trimmed = if (digits.length >= 12) digits.substring(0..11) else digits

        var out = ""
        for (i in trimmed.indices) {
            out += trimmed[i]
            // A dot follows digit indices 2, 5 and 8 only, so "19216801" becomes "192.168.01".
            if (i % 3 == 2 && i < 11) out += "."
        }

        val offsetTranslator = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                var newOffset = offset
                // Each complete group before the offset adds one dot, so offset 7 becomes 9; any
                // offset past 11 goes to 15.
                if (offset > 2) {
                    if (offset in (3..5)) {
                        newOffset = offset + 1
                    } else if (offset in (6..8)) {
                        newOffset = offset + 2
                    } else if (offset in (9..11)) {
                        newOffset = offset + 3
                    } else {
                        newOffset = 15
                    }
                }

                // Clamps to the shown text: raw "1.2" shows as "12", so offset 3 would map to 4
                // and is clamped to 2.
                return newOffset.coerceAtMost(out.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                var newOffset = offset
                // Works as the inverse, removing one for every dot before the offset, so 9 becomes
                // 7; any offset past 15 goes to 12.
                if (offset > 3) {
                    if (offset in (4..7)) {
                        newOffset = offset - 1
                    } else if (offset in (8..11)) {
                        newOffset = offset - 2
                    } else if (offset in (12..15)) {
                        newOffset = offset - 3
                    } else {
                        newOffset = 12
                    }
                }

                // Clamps to the digit count, which is below the raw length when the raw text holds
                // non-digits.
                return newOffset.coerceAtMost(digits.length)
            }
        }
        return TransformedText(AnnotatedString(out), offsetTranslator)
    }
}
