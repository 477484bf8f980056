/*
 * Declares the database entry point, which exposes three groups of queries and can run
 * transactions. Schema and invoke delegate to the schema and newInstance helpers on the Database
 * class.
 */
package co.galnoren.terminal.core

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import co.galnoren.terminal.core.core.newInstance
import co.galnoren.terminal.core.core.schema
import co.galnoren.terminal.core.data.ServiceQueries
import co.galnoren.terminal.core.data.TerminalQueries
import co.galnoren.terminal.core.data.TransactionQueries

interface Database : Transacter {
    val serviceQueries: ServiceQueries
    val terminalQueries: TerminalQueries
    val transactionQueries: TransactionQueries

    companion object {
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = Database::class.schema

        /**
         * Each call builds a new implementation bound to the given driver.
         */
        operator fun invoke(driver: SqlDriver): Database = Database::class.newInstance(driver)
    }
}
