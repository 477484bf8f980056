/*
 * Defines the concrete database: a transacter over one SqlDriver that exposes three query groups,
 * plus a schema object at version 5. create builds all three tables in their current form for a
 * fresh database. migrate upgrades an older one by running migrateInternal over version ranges and
 * stopping to run each caller callback. Each migration block runs when the range crosses its
 * version, so one call can apply several steps in order.
 */
package co.galnoren.terminal.core.core

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import co.galnoren.terminal.core.Database
import co.galnoren.terminal.core.data.ServiceQueries
import co.galnoren.terminal.core.data.TerminalQueries
import co.galnoren.terminal.core.data.TransactionQueries

/**
 * The transacter and all three query objects are built on the same driver passed in here.
 */
internal class DatabaseImpl(
    driver: SqlDriver
) : TransacterImpl(driver), Database {
    override val serviceQueries: ServiceQueries = ServiceQueries(driver)
    override val terminalQueries: TerminalQueries = TerminalQueries(driver)
    override val transactionQueries: TransactionQueries = TransactionQueries(driver)

    object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version: Long
            get() = 5

        // Builds the version 5 layout directly, including the columns that later migration steps
        // add, such as the Service sync columns, so a new database needs no migration steps.
        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            driver.execute(
                identifier = null,
                sql = """CREATE TABLE Service(
  transaction_id TEXT PRIMARY KEY NOT NULL,
  service_payload TEXT,
  service_type TEXT,
  sync_flag INTEGER DEFAULT 0,
  sync_at TEXT DEFAULT NULL
)""",
                parameters = 0,
            )
            driver.execute(
                identifier = null,
                sql = """CREATE TABLE Terminal (
  tid TEXT PRIMARY KEY NOT NULL,
  actualTid TEXT NOT NULL,
  ipAddress TEXT
)""",
                parameters = 0,
            )
            driver.execute(
                identifier = null,
                sql = """CREATE TABLE Transactions (
  id TEXT PRIMARY KEY NOT NULL,
  transactionId TEXT NOT NULL,
  orderId TEXT,
  paymentRequestId TEXT,
  provider TEXT DEFAULT "BRI",
  action TEXT NOT NULL,
  request_payload TEXT NOT NULL,
  response_payload TEXT NOT NULL,
  tid TEXT NOT NULL,
  status TEXT NOT NULL ,
  timestamp INTEGER DEFAULT 0,
  sync_flag INTEGER DEFAULT 0,
  sync_at TEXT DEFAULT NULL
)""",
                parameters = 0,
            )
            return QueryResult.Unit
        }

        private fun migrateInternal(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
        ): QueryResult.Value<Unit> {
            // Each block tests oldVersion <= N and newVersion > N rather than equality. A range of
            // 2 to 5 therefore runs the 2→3, 3→4 and 4→5 blocks in sequence, while a range of 4 to
            // 4 runs none.
            if (oldVersion <= 2 && newVersion > 2) {
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE Transactions ADD COLUMN orderId TEXT",
                    parameters = 0,
                )
            }
            // This is the step from 3 to 4.
            if (oldVersion <= 3 && newVersion > 3) {
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE Transactions ADD COLUMN paymentRequestId TEXT",
                    parameters = 0,
                )
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE Transactions ADD COLUMN provider TEXT DEFAULT \"BRI\"",
                    parameters = 0
                )
                // Existing rows with sync_flag 1 are changed to 2 here; rows with any other value
                // keep it.
                driver.execute(
                    identifier = null,
                    sql = "UPDATE Transactions SET sync_flag = 2 WHERE sync_flag = 1",
                    parameters = 0,
                )
                // Service starts here without its sync columns; the 4→5 step adds them, giving the
                // columns that create makes.
                driver.execute(
                    identifier = null,
                    sql = """CREATE TABLE Service(
  transaction_id TEXT PRIMARY KEY NOT NULL,
  service_payload TEXT,
  service_type TEXT
)""",
                    parameters = 0,
                )
            }
            // This is the step from 4 to 5: the Service table gets its sync columns.
            if (oldVersion <= 4 && newVersion > 4) {
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE Service ADD COLUMN sync_flag INTEGER DEFAULT 0",
                    parameters = 0,
                )
                driver.execute(
                    identifier = null,
                    sql = "ALTER TABLE Service ADD COLUMN sync_at TEXT DEFAULT NULL",
                    parameters = 0,
                )
            }
            return QueryResult.Unit
        }

        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> {
            // Example: old 2, new 5, one callback after 3. The filter keeps it, and
            // migrateInternal(2, 4) runs the 2→3 and 3→4 blocks. The callback runs and lastVersion
            // becomes 4, then migrateInternal(4, 5) runs the 4→5 block. Callbacks whose
            // afterVersion lies outside oldVersion until newVersion are dropped.
            var lastVersion = oldVersion

            // Run migrations up to each callback's version, then the callback itself
            callbacks.filter { it.afterVersion in oldVersion until newVersion }
                .sortedBy { it.afterVersion }
                .forEach { callback ->
                    migrateInternal(driver, oldVersion = lastVersion, newVersion = callback.afterVersion + 1)
                    callback.block(driver)
                    lastVersion = callback.afterVersion + 1
                }

            // Runs the steps after the last callback, or the whole range when no callback applies.
            // If the last callback sits at newVersion - 1, nothing is left to run.
            if (lastVersion < newVersion) {
                migrateInternal(driver, lastVersion, newVersion)
            }
            return QueryResult.Unit
        }
    }
}
