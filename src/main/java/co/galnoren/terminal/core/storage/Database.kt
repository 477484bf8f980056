/*
 * Builds the storage handler: the factory's SQLite driver is wrapped in the generated Database,
 * which is passed to DatabaseHandler with the current security object and the network service.
 * DB_NAME names the database file.
 */
package co.galnoren.terminal.core.storage

import app.cash.sqldelight.db.SqlDriver
import co.galnoren.terminal.core.Database
import co.galnoren.terminal.core.di.BaseSecurity
import co.galnoren.terminal.core.service.InternalNetworkService

const val DB_NAME = "galnoren_terminal_sdk.db"

@Suppress("LongParameterList")
fun createDatabase(
    driverFactory: DriverFactory,
    oldSecurity: BaseSecurity,
    security: BaseSecurity,
    networkService: InternalNetworkService
): DatabaseHandler {
    val driverInit: SqlDriver? = driverFactory.createDriver()
    val database = driverInit?.run {
        Database(driverInit)
    }
    return DatabaseHandler(
        database = database,
        security = security,
        networkService = networkService
    )
}
