/*
 * Splits a terminal reference shaped like "id|...|number::approval" into its parts. For QR
 * payments the split part is returned; other methods get the whole reference.
 */
package co.galnoren.terminal.bri.utils

import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.TerminalResult

/**
 * With no "|", the whole string is returned; for example, "A1" gives "A1".
 */
fun String.referenceID(): String {
    return this.split("|").first()
}

fun String.getLast(): String {
    return this.split("|").last()
}

fun String.referenceNumber(): String {
    // For "A1|N2::C3" this yields "N2", and approval yields "C3".
    return this.getLast().split("::").first()
}

fun String.approval(): String {
    return this.getLast().split("::").last()
}


fun TerminalResult.referenceID(): String? {
    return if (paymentMethod == GenericPaymentMethod.QR.toString()) {
        terminalReference?.referenceID()
    } else {
        terminalReference
    }
}

fun TerminalResult.referenceNumber(): String? {
    return if (paymentMethod == GenericPaymentMethod.QR.toString()) {
        terminalReference?.referenceNumber()
    } else {
        terminalReference
    }
}

fun TerminalResult.approval(): String? {
    // Unlike the two helpers above, this splits for every payment method.
    return terminalReference?.approval()
}
