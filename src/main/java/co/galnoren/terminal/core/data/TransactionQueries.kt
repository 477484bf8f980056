/*
 * Reads and writes rows of the Transactions table through a SQLDelight driver, mapping each result
 * row either into a shape the caller supplies or into the Transactions class. Reads with fixed SQL
 * text are built as plain Query objects with cached statement identifiers. The two filtered reads
 * use private inner Query classes that rebuild their SQL on every run, because the number of IN
 * placeholders follows the size of the collections passed in. Each write ends by notifying
 * listeners of the Transactions table, and every read registers its listeners on that same table
 * name, so a live query re-runs after any insert, replace or delete made here.
 */
package co.galnoren.terminal.core.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits notifyQueries and transaction support from TransacterImpl, and every statement in this
 * class runs on the driver passed in here.
 */
public class TransactionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns rows whose sync_flag is below 2, oldest timestamp first. A row with a NULL sync_flag
   * fails the SQL comparison and is left out, and SQLite places NULL timestamps ahead of all
   * others in ascending order. Cursor positions 0 to 12 follow the SELECT column order. The !! on
   * id, transactionId, action, both payloads, tid and status throws if any of those columns holds
   * NULL.
   */
  public fun <T : Any> selectUnsync(mapper: (
    id: String,
    transactionId: String,
    orderId: String?,
    paymentRequestId: String?,
    provider: String?,
    action: String,
    request_payload: String,
    response_payload: String,
    tid: String,
    status: String,
    timestamp: Long?,
    sync_flag: Long?,
    sync_at: String?,
  ) -> T): Query<T> = Query(-931953657, arrayOf("Transactions"), driver, "Transaction.sq",
      "selectUnsync",
      "SELECT Transactions.id, Transactions.transactionId, Transactions.orderId, Transactions.paymentRequestId, Transactions.provider, Transactions.action, Transactions.request_payload, Transactions.response_payload, Transactions.tid, Transactions.status, Transactions.timestamp, Transactions.sync_flag, Transactions.sync_at FROM  Transactions WHERE sync_flag < 2 ORDER BY timestamp ASC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)
    )
  }

  /**
   * Convenience form that packs each row into a Transactions value, keeping the mapper's field
   * order.
   */
  public fun selectUnsync(): Query<Transactions> = selectUnsync { id, transactionId, orderId,
      paymentRequestId, provider, action, request_payload, response_payload, tid, status, timestamp,
      sync_flag, sync_at ->
    Transactions(
      id,
      transactionId,
      orderId,
      paymentRequestId,
      provider,
      action,
      request_payload,
      response_payload,
      tid,
      status,
      timestamp,
      sync_flag,
      sync_at
    )
  }

  /**
   * Uses the same column list and cursor mapping as selectUnsync but has no WHERE clause, so every
   * row is returned, ordered by timestamp ascending.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    transactionId: String,
    orderId: String?,
    paymentRequestId: String?,
    provider: String?,
    action: String,
    request_payload: String,
    response_payload: String,
    tid: String,
    status: String,
    timestamp: Long?,
    sync_flag: Long?,
    sync_at: String?,
  ) -> T): Query<T> = Query(-1032019154, arrayOf("Transactions"), driver, "Transaction.sq",
      "selectAll",
      "SELECT Transactions.id, Transactions.transactionId, Transactions.orderId, Transactions.paymentRequestId, Transactions.provider, Transactions.action, Transactions.request_payload, Transactions.response_payload, Transactions.tid, Transactions.status, Transactions.timestamp, Transactions.sync_flag, Transactions.sync_at FROM  Transactions ORDER BY timestamp ASC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)
    )
  }

  /**
   * Transactions-typed form of selectAll.
   */
  public fun selectAll(): Query<Transactions> = selectAll { id, transactionId, orderId,
      paymentRequestId, provider, action, request_payload, response_payload, tid, status, timestamp,
      sync_flag, sync_at ->
    Transactions(
      id,
      transactionId,
      orderId,
      paymentRequestId,
      provider,
      action,
      request_payload,
      response_payload,
      tid,
      status,
      timestamp,
      sync_flag,
      sync_at
    )
  }

  /**
   * Filters rows on status, action and an inclusive timestamp window.
   * SelectAllWithStatusAndActionAndRangeQuery assembles the SQL each time the query runs, and the
   * cursor mapping matches the other reads position for position.
   */
  public fun <T : Any> selectAllWithStatusAndActionAndRange(
    statuses: Collection<String>,
    actions: Collection<String>,
    from: Long?,
    end: Long?,
    mapper: (
      id: String,
      transactionId: String,
      orderId: String?,
      paymentRequestId: String?,
      provider: String?,
      action: String,
      request_payload: String,
      response_payload: String,
      tid: String,
      status: String,
      timestamp: Long?,
      sync_flag: Long?,
      sync_at: String?,
    ) -> T
  ): Query<T> = SelectAllWithStatusAndActionAndRangeQuery(statuses, actions, from, end) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)
    )
  }

  /**
   * Transactions-typed form of the ranged filter.
   */
  public fun selectAllWithStatusAndActionAndRange(
    statuses: Collection<String>,
    actions: Collection<String>,
    from: Long?,
    end: Long?,
  ): Query<Transactions> = selectAllWithStatusAndActionAndRange(statuses, actions, from, end) { id,
      transactionId, orderId, paymentRequestId, provider, action_, request_payload, response_payload,
      tid, status_, timestamp, sync_flag, sync_at ->
    Transactions(
      id,
      transactionId,
      orderId,
      paymentRequestId,
      provider,
      action_,
      request_payload,
      response_payload,
      tid,
      status_,
      timestamp,
      sync_flag,
      sync_at
    )
  }

  /**
   * Works like the ranged filter without the timestamp bounds, so rows with any timestamp,
   * including NULL, can match. The SQL has no ORDER BY, so SQLite decides the row order.
   */
  public fun <T : Any> selectAllWithStatusAndAction(
    statuses: Collection<String>,
    actions: Collection<String>,
    mapper: (
      id: String,
      transactionId: String,
      orderId: String?,
      paymentRequestId: String?,
      provider: String?,
      action: String,
      request_payload: String,
      response_payload: String,
      tid: String,
      status: String,
      timestamp: Long?,
      sync_flag: Long?,
      sync_at: String?,
    ) -> T
  ): Query<T> = SelectAllWithStatusAndActionQuery(statuses, actions) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)
    )
  }

  /**
   * Transactions-typed form of selectAllWithStatusAndAction.
   */
  public fun selectAllWithStatusAndAction(statuses: Collection<String>,
      actions: Collection<String>): Query<Transactions> = selectAllWithStatusAndAction(statuses,
      actions) { id, transactionId, orderId, paymentRequestId, provider, action, request_payload,
      response_payload, tid, status, timestamp, sync_flag, sync_at ->
    Transactions(
      id,
      transactionId,
      orderId,
      paymentRequestId,
      provider,
      action,
      request_payload,
      response_payload,
      tid,
      status,
      timestamp,
      sync_flag,
      sync_at
    )
  }

  /**
   * Adds one row with all 13 columns bound from the given value. The statement has no conflict
   * clause, so any constraint violation surfaces as an error from the driver.
   */
  public fun insert(transactions: Transactions) {
    driver.execute(-1965026512, """
        |INSERT INTO Transactions(id,transactionId,orderId,paymentRequestId,provider, action, request_payload, response_payload, tid, status, timestamp, sync_flag, sync_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // Bind indexes are zero-based and follow the column list in the INSERT, so index 0 fills
          // id and index 12 fills sync_at.
          bindString(0, transactions.id)
          bindString(1, transactions.transactionId)
          bindString(2, transactions.orderId)
          bindString(3, transactions.paymentRequestId)
          bindString(4, transactions.provider)
          bindString(5, transactions.action)
          bindString(6, transactions.request_payload)
          bindString(7, transactions.response_payload)
          bindString(8, transactions.tid)
          bindString(9, transactions.status)
          // timestamp and sync_flag are the only integer columns, and a null value is bound as SQL
          // NULL.
          bindLong(10, transactions.timestamp)
          bindLong(11, transactions.sync_flag)
          bindString(12, transactions.sync_at)
        }
    // Tells listeners registered for the Transactions table to refresh. Without this call, live
    // queries built from this class would keep showing stale rows.
    notifyQueries(-1965026512) { emit ->
      emit("Transactions")
    }
  }

  /**
   * Uses the same bindings as insert, but SQLite's REPLACE deletes any existing row that conflicts
   * on a unique or primary key and inserts this one in its place.
   */
  public fun replace(transactions: Transactions) {
    driver.execute(-1648922339, """
        |REPLACE  INTO Transactions(id,transactionId,orderId,paymentRequestId,provider, action, request_payload, response_payload, tid, status, timestamp,sync_flag, sync_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          bindString(0, transactions.id)
          bindString(1, transactions.transactionId)
          bindString(2, transactions.orderId)
          bindString(3, transactions.paymentRequestId)
          bindString(4, transactions.provider)
          bindString(5, transactions.action)
          bindString(6, transactions.request_payload)
          bindString(7, transactions.response_payload)
          bindString(8, transactions.tid)
          bindString(9, transactions.status)
          bindLong(10, transactions.timestamp)
          bindLong(11, transactions.sync_flag)
          bindString(12, transactions.sync_at)
        }
    notifyQueries(-1648922339) { emit ->
      emit("Transactions")
    }
  }

  /**
   * Removes every row whose sync_flag is exactly 2, which among rows with a non-null flag is the
   * complement of selectUnsync. Rows with a flag above 2 or a NULL flag are kept.
   */
  public fun deleteSync() {
    driver.execute(1493271517, """DELETE FROM Transactions WHERE sync_flag = 2""", 0)
    notifyQueries(1493271517) { emit ->
      emit("Transactions")
    }
  }

  /**
   * Narrows deleteSync to rows strictly older than the given timestamp, so a row stamped exactly
   * at the cutoff stays. Passing null makes the comparison unknown, so nothing is deleted.
   */
  public fun deleteSyncWithTime(timestamp: Long?) {
    driver.execute(-1750442064, """DELETE FROM Transactions WHERE sync_flag = 2 AND timestamp < ?""",
        1) {
          bindLong(0, timestamp)
        }
    notifyQueries(-1750442064) { emit ->
      emit("Transactions")
    }
  }

  /**
   * The SQL text of this query depends on the sizes of the two collections, so it cannot use a
   * cached statement. It reports the same table name as the fixed queries so that table
   * notifications reach its listeners.
   */
  private inner class SelectAllWithStatusAndActionAndRangeQuery<out T : Any>(
    public val statuses: Collection<String>,
    public val actions: Collection<String>,
    public val from: Long?,
    public val end: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribing by table name is what lets the notifyQueries calls in the write methods re-run
     * this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Transactions", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Transactions", listener = listener)
    }

    /**
     * createArguments turns a count into a parenthesised list of that many placeholders, for
     * example 2 gives (?,?), and the result is spliced into the SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val statusIndexes = createArguments(count = statuses.size)
      val actionIndexes = createArguments(count = actions.size)
      // A null identifier keeps the driver from caching this statement, since its text changes
      // with the collection sizes. The declared argument count is statuses plus actions plus 2 for
      // the two bounds.
      return driver.executeQuery(null,
          """
      |SELECT Transactions.id, Transactions.transactionId, Transactions.orderId, Transactions.paymentRequestId, Transactions.provider, Transactions.action, Transactions.request_payload, Transactions.response_payload, Transactions.tid, Transactions.status, Transactions.timestamp, Transactions.sync_flag, Transactions.sync_at FROM  Transactions WHERE status IN $statusIndexes AND  action IN $actionIndexes AND timestamp >= ? AND timestamp <= ?
      """.trimMargin(), mapper,
          statuses.size + 2 + actions.size) {
        // Statuses take bind slots 0 to statuses.size - 1.
        statuses.forEachIndexed { index, status ->
          bindString(index, status)
        }
        // Actions follow directly after the statuses; with 2 statuses and 3 actions they fill
        // slots 2, 3 and 4.
        actions.forEachIndexed { index, action ->
          bindString(index + statuses.size, action)
        }
        // The bounds come last: in the same example from binds to slot 5 and end to slot 6, giving
        // the 7 arguments declared above. Both comparisons are inclusive, and a null bound matches
        // no rows.
        bindLong(statuses.size + actions.size, from)
        bindLong(statuses.size + actions.size + 1, end)
      }
    }

    /**
     * Label shown when the query is printed, naming the source file and the query.
     */
    override fun toString(): String = "Transaction.sq:selectAllWithStatusAndActionAndRange"
  }

  /**
   * Built the same way as the ranged query class, but with only the two IN lists and no bind slots
   * for a time window.
   */
  private inner class SelectAllWithStatusAndActionQuery<out T : Any>(
    public val statuses: Collection<String>,
    public val actions: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Transactions", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Transactions", listener = listener)
    }

    /**
     * The placeholder count is exactly statuses.size + actions.size, with no extra slots.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val statusesIndexes = createArguments(count = statuses.size)
      val actionsIndexes = createArguments(count = actions.size)
      return driver.executeQuery(null, """
      |SELECT Transactions.id, Transactions.transactionId, Transactions.orderId, Transactions.paymentRequestId, Transactions.provider, Transactions.action, Transactions.request_payload, Transactions.response_payload, Transactions.tid, Transactions.status, Transactions.timestamp, Transactions.sync_flag, Transactions.sync_at FROM  Transactions WHERE status IN $statusesIndexes AND  action IN $actionsIndexes
      """.trimMargin(), mapper, statuses.size + actions.size) {
        // Statuses occupy the first slots and actions the rest; for example, 1 status and 2
        // actions bind to slots 0, 1 and 2.
        statuses.forEachIndexed { index, status ->
          bindString(index, status)
        }
        actions.forEachIndexed { index, action ->
          bindString(index + statuses.size, action)
        }
      }
    }

    override fun toString(): String = "Transaction.sq:selectAllWithStatusAndAction"
  }
}
