/*
 * Formats text typed as a dotted address into four three-digit groups, left-padding every complete
 * group with zeros. getFormattedTextAndOffsetMap builds the shown text and a list that gives, for
 * each shown character, its raw index, or -1 for padding zeros and inserted dots. filter wraps
 * both in an OffsetMapping that searches that list.
 */
package co.galnoren.terminal.app.formatter

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class ZeroPaddedIpAddressVisualTransformation : VisualTransformation {
    /**
     * Example: "10.5" splits into "10" and "5". The first is padded to "010" with offsets [-1, 0,
     * 1], and the last stays "5" with [3]. Adding the dots gives "010.5" with [-1, 0, 1, -1, 3].
     */
    fun getFormattedTextAndOffsetMap(originalText: String): Pair<String, List<Int>> {
        val outText = StringBuilder()
        val offsetMap = mutableListOf<Int>()

        val originalSegments = originalText.split('.')
        val paddedSegments = originalSegments.mapIndexed { index, segment ->
            val segmentDigits = ArrayList<Char>()
            val segmentOffsets = mutableListOf<Int>()
            // A segment starts after the earlier segments, the dots between them and its own
            // leading dot, so index 1 of "10.5" starts at 2 + 1 = 3.
            val originalSegmentStartOffset =
                originalSegments.subList(0, index).joinToString(".").length + if (index > 0) 1 else 0
            segment.forEachIndexed { segmentIndex, c ->
                if (c.isDigit()) {
                    segmentDigits.add(c)
                    segmentOffsets.add(originalSegmentStartOffset + segmentIndex)
                }
            }

            var segmentText = segmentDigits.joinToString("")

            // Pad every segment except the last one to three digits; padded positions
            // have no counterpart in the original text and are mapped to -1.
            if (index < originalSegments.size - 1) {
                val paddingCount = 3 - segmentText.length
                if (paddingCount > 0) {
                    segmentText = segmentText.padStart(3, '0') // Pad with zeroes
                    for (i in 0 until paddingCount) {
                        segmentOffsets.add(0, -1)
                    }
                }
            }

            offsetMap.addAll(segmentOffsets)
            segmentText
        }.toMutableList()

        val joinedSegments = paddedSegments.joinToString("")

        // Each kept digit adds exactly one offset, so both lists are cut at the same twelve-digit
        // limit and stay aligned by index.
        val joined = if (joinedSegments.length >= 12) {
            joinedSegments.substring(0, 12)
        } else joinedSegments

        val offsets = if (offsetMap.size >= 12) {
            offsetMap.subList(0, 12)
        } else offsetMap

        outText.clear()

        val newOffsets = mutableListOf<Int>()
        joined.forEachIndexed { index, c ->
            outText.append(c)
            newOffsets.add(offsets[index])

            // After the third, sixth and ninth digit a dot is shown, with -1 as its raw index.
            if (index % 3 == 2 && index < 11) {
                outText.append('.')
                newOffsets.add(-1)
            }
        }

        println("outText: $outText")

        // At most 12 digits and 3 dots are appended, so the 15-character cap keeps the whole text.
        return Pair(outText.substring(0, 15.coerceAtMost(outText.length)), newOffsets)
    }

    override fun filter(text: AnnotatedString): TransformedText {
        val (formattedText, newOffsets) = getFormattedTextAndOffsetMap(text.text)
        val offsetTranslator = object : OffsetMapping {
            // Gives the position of the char that came from this original index. Offsets
            // with no output char, such as dots, dropped chars or the text end, go to the end.
            override fun originalToTransformed(offset: Int): Int {
                val newOffset = newOffsets.indexOf(offset)

                if (newOffset == -1) return formattedText.length

                return newOffset
            }

            // Skips forward over padding zeros and dots to the next character that came from the
            // raw text. In "010.5", offset 0 moves to 1 and gives 0, offset 3 gives 3, and offset
            // 5, the end, gives the raw length.
            override fun transformedToOriginal(offset: Int): Int {
                var newOffset = offset
                while (newOffset < newOffsets.size && newOffsets[newOffset] == -1) {
                    newOffset++
                }

                if (newOffset < newOffsets.size) {
                    return newOffsets[newOffset]
                }
                return text.text.length // Position is beyond the end of the original text
            }
        }
        return TransformedText(AnnotatedString(formattedText), offsetTranslator)
    }
}
