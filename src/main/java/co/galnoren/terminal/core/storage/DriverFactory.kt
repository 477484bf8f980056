/*
 * Opens the Android SQLite file named by DB_NAME through SQLDelight's driver, letting the
 * generated schema create its tables on first open.
 */
package co.galnoren.terminal.core.storage

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import co.galnoren.terminal.core.Database

class DriverFactory(private val context: Context) {
    fun createDriver(): SqlDriver {
        return AndroidSqliteDriver(
            schema = Database.Schema,
            context = context,
            name = DB_NAME,
        )
    }
}
