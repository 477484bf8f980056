/*
 * Every getter returns PointerIcon.Hand, so all six resize directions show the same hand cursor.
 */
package co.galnoren.terminal.app.pointer

import androidx.compose.ui.input.pointer.PointerIcon

object ResizePointerIcon {
    val horizontal get() = PointerIcon.Hand
    val vertical get() = PointerIcon.Hand
    val northEast get() = PointerIcon.Hand
    val northWest get() = PointerIcon.Hand
    val southEast get() = PointerIcon.Hand
    val southWest get() = PointerIcon.Hand
}
