/*
 * Orders terminal devices by ascending priority value, so lower priorities sort first.
 */
package co.galnoren.terminal.h2h

import co.galnoren.terminal.core.data.TerminalDevice

class DevicePriorityComparator : Comparator<TerminalDevice> {
    override fun compare(left: TerminalDevice, right: TerminalDevice): Int = compareValues(
        left.priority,
        right.priority
    )
}
