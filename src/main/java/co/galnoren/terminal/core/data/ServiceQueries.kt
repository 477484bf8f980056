/*
 * Runs the Service table's SQL through a SqlDriver: it reads one row by transaction_id, writes
 * rows with replace semantics and deletes synced rows. Each write binds the five columns in table
 * order, then notifies the "Service" table name, which is the name SelectByIdQuery listens on, so
 * live selectById queries re-run.
 */
package co.galnoren.terminal.core.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class ServiceQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Cursor columns follow the SELECT order; column 0 is forced non-null with !!, so a row with a
     * null transaction_id throws.
     */
    public fun <T : Any> selectById(transaction_id: String, mapper: (
        transaction_id: String,
        service_payload: String?,
        service_type: String?,
        sync_flag: Long?,
        sync_at: String?,
    ) -> T): Query<T> = SelectByIdQuery(transaction_id) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1),
            cursor.getString(2),
            cursor.getLong(3),
            cursor.getString(4)
        )
    }

    /**
     * Default mapper builds a Service from the five columns.
     */
    public fun selectById(transaction_id: String): Query<Service> =
            selectById(transaction_id) { transaction_id_, service_payload, service_type, sync_flag, sync_at ->
        Service(transaction_id_, service_payload, service_type, sync_flag, sync_at)
    }

    public fun insert(Service: Service) {
        // In SQLite, INSERT OR REPLACE overwrites an existing row that clashes on a unique key
        // instead of failing.
        driver.execute(-1004825657, """
        |INSERT OR REPLACE INTO Service(
        |transaction_id, service_payload, service_type, sync_flag,sync_at
        |) VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
                            bindString(0, Service.transaction_id)
                            bindString(1, Service.service_payload)
                            bindString(2, Service.service_type)
                            bindLong(3, Service.sync_flag)
                            bindString(4, Service.sync_at)
                          }
        // Notifying after the write makes queries listening on "Service" re-run; without it they
        // would keep stale results.
        notifyQueries(-1004825657) { emit ->
           emit("Service")
        }
    }

    public fun replace(Service: Service) {
        // In SQLite, REPLACE INTO is the same statement as INSERT OR REPLACE, so this acts like
        // insert.
        driver.execute(-1947466906, """
        |REPLACE INTO Service(
        |transaction_id, service_payload, service_type, sync_flag,sync_at
        |) VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
                            bindString(0, Service.transaction_id)
                            bindString(1, Service.service_payload)
                            bindString(2, Service.service_type)
                            bindLong(3, Service.sync_flag)
                            bindString(4, Service.sync_at)
                          }
        notifyQueries(-1947466906) { emit ->
           emit("Service")
        }
    }

    public fun deleteSync() {
        // Removes every row whose sync_flag is 1 or more; rows with a null sync_flag are kept,
        // because a comparison with NULL is not true.
        driver.execute(-1865621260, """DELETE FROM Service WHERE sync_flag >= 1""", 0)
        notifyQueries(-1865621260) { emit ->
           emit("Service")
        }
    }

    /**
     * Query bound to one transaction_id whose listeners watch the whole Service table, so any
     * write to that table re-runs it.
     */
    private inner class SelectByIdQuery<out T : Any>(
        public val transaction_id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("Service", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("Service", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-991706884, """
        |SELECT Service.transaction_id, Service.service_payload, Service.service_type, Service.sync_flag, Service.sync_at FROM Service WHERE transaction_id = ?
        """.trimMargin(), mapper, 1) {
                                                bindString(0, transaction_id)
                                              }

        override fun toString(): String = "Service.sq:selectById"
    }
}
