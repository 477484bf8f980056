/*
 * Lists three version statuses, from up to date to a forced update.
 */
package co.galnoren.terminal.core.data.response

enum class VersionStatus {
    UP_TO_DATE,
    UPDATE_AVAILABLE,
    FORCE_UPDATE
}
