// Replacement for SQLDelight's android-driver (its AAR is not served here): a SqlDriver over
// android.database.sqlite for the served SQLDelight runtime. The helper creates the schema on a
// new file and migrates an older one; queries bind their arguments through SQLiteProgram.
package app.cash.sqldelight.driver.android

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteProgram
import app.cash.sqldelight.Query
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema

/**
 * This stub takes only schema, context and name. The library's AndroidSqliteDriver also accepts an
 * open helper factory, a callback, a statement cache size and further settings.
 */
class AndroidSqliteDriver(
    schema: SqlSchema<QueryResult.Value<Unit>>,
    context: Context,
    name: String? = null,
) : SqlDriver {
    private val listeners = mutableMapOf<String, MutableSet<Query.Listener>>()
    private val transactions = ThreadLocal<Transaction?>()

    private val helper = object : SQLiteOpenHelper(context, name, null, schema.version.toInt()) {
        override fun onCreate(db: SQLiteDatabase) {
            schema.create(driverOn(db))
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            schema.migrate(driverOn(db), oldVersion.toLong(), newVersion.toLong())
        }
    }

    private var openedDatabase: SQLiteDatabase? = null
    private val database: SQLiteDatabase get() = openedDatabase ?: helper.writableDatabase

    // The helper's callbacks run before writableDatabase returns, so they use the database they get.
    private fun driverOn(db: SQLiteDatabase) = also { openedDatabase = db }

    /**
     * identifier is ignored here, so every query compiles its SQL anew. The library's driver
     * instead keeps prepared statements in a cache keyed by identifier.
     */
    override fun <R> executeQuery(
        identifier: Int?,
        sql: String,
        mapper: (SqlCursor) -> QueryResult<R>,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<R> {
        val cursor = database.rawQueryWithFactory({ _, masterQuery, table, query ->
            binders?.invoke(Statement(query))
            SQLiteCursor(masterQuery, table, query)
        }, sql, null, "")
        return cursor.use { QueryResult.Value(mapper(Cursor(it)).value) }
    }

    /**
     * As in executeQuery, identifier is ignored and a new statement is compiled for each call,
     * with no caching.
     */
    override fun execute(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<Long> = database.compileStatement(sql).use { statement ->
        binders?.invoke(Statement(statement))
        QueryResult.Value(statement.executeUpdateDelete().toLong())
    }

    override fun newTransaction(): QueryResult<Transacter.Transaction> {
        val transaction = Transaction(transactions.get())
        transactions.set(transaction)
        database.beginTransactionNonExclusive()
        return QueryResult.Value(transaction)
    }

    override fun currentTransaction(): Transacter.Transaction? = transactions.get()

    override fun addListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) { queryKeys.forEach { listeners.getOrPut(it) { mutableSetOf() }.add(listener) } }
    }

    override fun removeListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) { queryKeys.forEach { listeners[it]?.remove(listener) } }
    }

    override fun notifyListeners(vararg queryKeys: String) {
        synchronized(listeners) { queryKeys.flatMap { listeners[it].orEmpty() }.toSet() }
            .forEach { it.queryResultsChanged() }
    }

    override fun close() {
        helper.close()
    }

    private inner class Transaction(override val enclosingTransaction: Transaction?) : Transacter.Transaction() {
        override fun endTransaction(successful: Boolean): QueryResult<Unit> {
            if (successful) database.setTransactionSuccessful()
            database.endTransaction()
            transactions.set(enclosingTransaction)
            return QueryResult.Unit
        }
    }

    private class Statement(private val program: SQLiteProgram) : SqlPreparedStatement {
        override fun bindBytes(index: Int, bytes: ByteArray?) =
            if (bytes == null) program.bindNull(index + 1) else program.bindBlob(index + 1, bytes)

        override fun bindLong(index: Int, long: Long?) =
            if (long == null) program.bindNull(index + 1) else program.bindLong(index + 1, long)

        override fun bindDouble(index: Int, double: Double?) =
            if (double == null) program.bindNull(index + 1) else program.bindDouble(index + 1, double)

        override fun bindString(index: Int, string: String?) =
            if (string == null) program.bindNull(index + 1) else program.bindString(index + 1, string)

        override fun bindBoolean(index: Int, boolean: Boolean?) = bindLong(index, boolean?.let { if (it) 1L else 0L })
    }

    private class Cursor(private val cursor: android.database.Cursor) : SqlCursor {
        override fun next(): QueryResult<Boolean> = QueryResult.Value(cursor.moveToNext())
        override fun getString(index: Int): String? = if (cursor.isNull(index)) null else cursor.getString(index)
        override fun getLong(index: Int): Long? = if (cursor.isNull(index)) null else cursor.getLong(index)
        override fun getBytes(index: Int): ByteArray? = if (cursor.isNull(index)) null else cursor.getBlob(index)
        override fun getDouble(index: Int): Double? = if (cursor.isNull(index)) null else cursor.getDouble(index)
        override fun getBoolean(index: Int): Boolean? = getLong(index)?.let { it == 1L }
    }
}
