/*
 * Lets callers get the schema and build a database from Database::class, so the implementation
 * class stays hidden behind these two extensions.
 */
package co.galnoren.terminal.core.core

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import co.galnoren.terminal.core.Database
import kotlin.reflect.KClass

internal val KClass<Database>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = DatabaseImpl.Schema

internal fun KClass<Database>.newInstance(driver: SqlDriver): Database = DatabaseImpl(driver)
