/*
 * Lists the two service types, SCAN and SHOWQR, which carry no extra data.
 */
package co.galnoren.terminal.atom.data

enum class ServiceType {
    SCAN, SHOWQR
}
