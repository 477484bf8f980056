/*
 * Runs SQL against the Terminal table through a SQLDelight driver: two lookups return observable
 * Query objects and three writes change rows. Each write calls notifyQueries for the Terminal
 * table, and each query registers its listeners on that same table, so live queries re-run after
 * any insert or delete. Typed overloads map rows to Terminal, while generic ones accept a custom
 * mapper.
 */
package co.galnoren.terminal.core.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class TerminalQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in SELECT order; tid and actualTid are asserted non-null, so a
   * NULL in either would throw, while ipAddress may stay null.
   */
  public fun <T : Any> getAll(tid: String, mapper: (
    tid: String,
    actualTid: String,
    ipAddress: String?,
  ) -> T): Query<T> = GetAllQuery(tid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  public fun getAll(tid: String): Query<Terminal> = getAll(tid) { tid_, actualTid, ipAddress ->
    Terminal(
      tid_,
      actualTid,
      ipAddress
    )
  }

  public fun <T : Any> getAllByIpAddress(ipAddress: String?, mapper: (
    tid: String,
    actualTid: String,
    ipAddress: String?,
  ) -> T): Query<T> = GetAllByIpAddressQuery(ipAddress) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  public fun getAllByIpAddress(ipAddress: String?): Query<Terminal> = getAllByIpAddress(ipAddress)
      { tid, actualTid, ipAddress_ ->
    Terminal(
      tid,
      actualTid,
      ipAddress_
    )
  }

  public fun removeAll() {
    driver.execute(-1326649986, """DELETE FROM Terminal""", 0)
    notifyQueries(-1326649986) { emit ->
      emit("Terminal")
    }
  }

  /**
   * Deletes rows whose tid matches exactly; when nothing matches, no row changes, yet listeners
   * are still notified.
   */
  public fun remove(tid: String) {
    driver.execute(2103106851, """DELETE FROM Terminal WHERE tid = ?""", 1) {
      bindString(0, tid)
    }
    notifyQueries(2103106851) { emit ->
      emit("Terminal")
    }
  }

  public fun insert(
    tid: String,
    actualTid: String,
    ipAddress: String?,
  ) {
    // With OR REPLACE, a row that conflicts with a unique constraint declared on the table
    // replaces the existing row instead of raising an error.
    driver.execute(1853925208, """INSERT OR REPLACE INTO Terminal(tid, actualTid, ipAddress) VALUES (?, ?,?)""",
        3) {
      bindString(0, tid)
      bindString(1, actualTid)
      bindString(2, ipAddress)
    }
    notifyQueries(1853925208) { emit ->
      emit("Terminal")
    }
  }

  private inner class GetAllByIpAddressQuery<out T : Any>(
    public val ipAddress: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Terminal", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Terminal", listener = listener)
    }

    /**
     * A comparison with NULL is never true in SQL, so a null address switches the operator to IS,
     * letting getAllByIpAddress(null) find rows with no address; any other value is matched with
     * =.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT tid, actualTid, ipAddress FROM Terminal WHERE ipAddress ${ if (ipAddress == null)
        "IS" else "=" } ?""", mapper, 1) {
      bindString(0, ipAddress)
    }

    override fun toString(): String = "Terminal.sq:getAllByIpAddress"
  }

  private inner class GetAllQuery<out T : Any>(
    public val tid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Terminal", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Terminal", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1788350218, """SELECT tid, actualTid, ipAddress FROM Terminal WHERE tid = ?""",
        mapper, 1) {
      bindString(0, tid)
    }

    override fun toString(): String = "Terminal.sq:getAll"
  }
}
