/*
 * Row shape of the Service table as read and written by ServiceQueries.
 */
package co.galnoren.terminal.core.data

data class Service(
    val transaction_id: String,
    val service_payload: String?,
    val service_type: String?,
    val sync_flag: Long?,
    val sync_at: String?
)
