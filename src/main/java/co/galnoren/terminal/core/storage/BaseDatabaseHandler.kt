/*
 * Routes terminal, transaction and service reads and writes to either the SQLDelight Database or
 * an in-memory LocalStorage. The choice is fixed at construction, because storage is created only
 * when no database is given. Each insert builds the row object, stores it in the active backend
 * and returns that same object. Each replace copies a row with new sync_flag and sync_at values
 * and overwrites it by key. Those sync fields then decide which rows the unsynced lookup returns
 * and which rows the cleanup removes.
 */
package co.galnoren.terminal.core.storage

import app.cash.sqldelight.TransactionWithoutReturn
import co.galnoren.terminal.core.Database
import co.galnoren.terminal.core.data.Service
import co.galnoren.terminal.core.data.Terminal
import co.galnoren.terminal.core.data.Transactions
import co.galnoren.terminal.core.di.BaseSecurity
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration
import kotlinx.coroutines.sync.Mutex

/**
 * Being sealed, its subclasses must sit in this package and module; security is open so they can
 * override it.
 */
sealed class BaseDatabaseHandler(
    private val database: Database?,
    open val security: BaseSecurity?
) {

    internal val storage: LocalStorage? = if (database == null) {
        LocalStorage()
    } else {
        null
    }

    internal val successStatuses = listOf("SUCCESS", "REFUND", "PAID")

    internal val formatPattern = "yyyy-MM-dd'T'HH:mm:ss[.SSS]"

    internal val queryMutex = Mutex()
    internal val syncMutex = Mutex()

    // Uses the SQL database when available, otherwise the in-memory storage.
    internal fun <T> query(
        fromDatabase: (Database) -> T,
        fromStorage: (LocalStorage) -> T
    ): T? {
        // Since storage exists exactly when database is null, one branch always applies; the null
        // result arises only if both are missing.
        return when {
            database != null -> fromDatabase(database)
            storage != null -> fromStorage(storage)
            else -> null
        }
    }

    /**
     * executeAsOneOrNull throws when the query yields more than one row, so SQL mode relies on tid
     * matching at most one terminal.
     */
    internal fun getTerminal(tid: String): Terminal? =
        query(
            fromDatabase = { db -> db.terminalQueries.getAll(tid).executeAsOneOrNull() },
            fromStorage = { memory -> memory.terminals[tid] }
        )

    /**
     * In memory, several terminals sharing an address return the first in map order, and a null
     * ipAddress matches terminals whose address is null.
     */
    internal fun getTerminalByIpAddress(ipAddress: String?): Terminal? =
        query(
            fromDatabase = { db ->
                db.terminalQueries.getAllByIpAddress(ipAddress).executeAsOneOrNull()
            },
            fromStorage = { memory -> memory.terminals.values.firstOrNull { it.ipAddress == ipAddress } }
        )

    /**
     * An unregistered tid counts as a match; a registered one matches only if its stored tid
     * equals actualTid, e.g. tid "A" with actualTid "B" gives false.
     */
    fun isTidMatch(tid: String): Boolean {
        val registeredTerminal = getTerminal(tid)
        return if (registeredTerminal != null) {
            registeredTerminal.tid == registeredTerminal.actualTid
        } else true
    }

    /**
     * With SQL the body runs inside a terminalQueries transaction as receiver; in memory it runs
     * directly with a null receiver and nothing can be rolled back.
     */
    internal fun terminalQueriesTransaction(body: TransactionWithoutReturn?.() -> Unit) {
        query(
            fromDatabase = { db ->
                db.terminalQueries.transaction(body = body)
            },
            fromStorage = { body(null) }
        )
    }

    internal fun insertTerminal(
        tid: String,
        actualTid: String,
        ipAddress: String?
    ) {
        // In memory a later insert with the same tid replaces the earlier terminal.
        query(
            fromDatabase = { db ->
                db.terminalQueries.insert(
                    tid = tid,
                    actualTid = actualTid,
                    ipAddress = ipAddress
                )
            },
            fromStorage = { memory ->
                memory.terminals[tid] = Terminal(
                    tid,
                    actualTid,
                    ipAddress
                )
            }
        )
    }

    internal fun insertTransactions(
        id: String,
        transactionId: String,
        orderId: String?,
        paymentRequestId: String?,
        action: String,
        requestPayload: String,
        responsePayload: String,
        tid: String,
        status: String,
        timestamp: Long,
        syncFlag: Long?,
        syncAt: String?,
        provider: String,
    ): Transactions {
        // Construction is positional and provider goes fifth here, though it is the last
        // parameter, so reordering either list silently mismatches fields.
        val transaction = Transactions(
            id,
            transactionId,
            orderId,
            paymentRequestId,
            provider,
            action,
            requestPayload,
            responsePayload,
            tid,
            status,
            timestamp,
            syncFlag,
            syncAt
        )
        query(
            fromDatabase = { db ->
                db.transactionQueries.insert(
                    transaction
                )
            },
            fromStorage = { memory ->
                memory.transactions[id] = transaction
            }
        )
        // Returns the object built above, not a row read back from storage.
        return transaction
    }

    internal fun insertService(
        id: String,
        servicePayload: String?,
        serviceType: String?,
        syncFlag: Long?,
        syncAt: String?
    ): Service? {
        // Without a service type nothing is stored and null is returned.
        if (serviceType == null) return null

        val service = Service(
            id,
            servicePayload,
            serviceType,
            syncFlag,
            syncAt
        )
        query(
            fromDatabase = { db ->
                db.serviceQueries.insert(service)
            },
            fromStorage = { memory ->
                memory.services[id] = service
            }
        )

        return service
    }

    internal fun replaceTransactions(
        transaction: Transactions,
        syncFlag: Long?,
        syncAt: String?
    ) {
        // copy keeps every other field, changes only the sync state and leaves the caller's object
        // untouched.
        val transactions = transaction.copy(
            sync_flag = syncFlag,
            sync_at = syncAt
        )
        query(
            fromDatabase = { db ->
                db.transactionQueries.replace(transactions)
            },
            fromStorage = { memory ->
                memory.transactions[transactions.id] = transactions
            }
        )
    }

    internal fun replaceService(
        service: Service,
        syncFlag: Long?,
        syncAt: String?
    ) {
        val services = service.copy(
            sync_flag = syncFlag,
            sync_at = syncAt
        )
        // The memory entry is keyed by transaction_id, the same key getService reads, so the
        // replaced row overwrites the earlier one.
        query(
            fromDatabase = { db ->
                db.serviceQueries.replace(services)
            },
            fromStorage = { memory ->
                memory.services[services.transaction_id] = services
            }
        )
    }

    internal fun getService(id: String): Service? =
        query(
            fromDatabase = { db ->
                db.serviceQueries.selectById(transaction_id = id).executeAsOneOrNull()
            },
            fromStorage = { memory ->
                memory.services[id]
            }
        )

    /**
     * In memory, unsynced means sync_flag equals 0; orEmpty turns a null result into an empty
     * collection.
     */
    internal fun getUnsyncTransactions(): Collection<Transactions> =
        query(
            fromDatabase = { database -> database.transactionQueries.selectUnsync().executeAsList() },
            fromStorage = { memory -> memory.getUnsyncTransactions() }
        ).orEmpty()

    /**
     * SQL passes a cutoff one day before now, e.g. at 1,000,000,000 ms the cutoff is 913,600,000,
     * and deletes services via deleteSync with no cutoff. The memory path ignores time, dropping
     * transactions flagged 2 and services flagged 1.
     */
    @OptIn(ExperimentalTime::class)
    internal fun deleteSyncedTransactions(): Unit? =
        query(
            fromDatabase = { database ->
                database.transactionQueries.deleteSyncWithTime(
                    timestamp = Clock.System.now()
                        .plus((-1).toDuration(DurationUnit.DAYS))
                        .toEpochMilliseconds(),
                )
                database.serviceQueries.deleteSync()
            },
            fromStorage = { memory -> memory.deleteSyncedTransactions() }
        )

    /**
     * Null bounds become 0 and Long.MAX_VALUE, so omitting them covers all times; the memory
     * filter includes both ends.
     */
    internal fun select(
        from: Long?,
        end: Long?,
        statuses: List<String>,
        actions: List<String>,
    ): Collection<Transactions>? =
        query(
            fromDatabase = { database ->
                database.transactionQueries.selectAllWithStatusAndActionAndRange(
                    statuses = statuses,
                    actions = actions,
                    from = from ?: 0L,
                    end = end ?: Long.MAX_VALUE,
                ).executeAsList()
            },
            fromStorage = { memory ->
                memory.transactions.values.filter {
                    // A null timestamp never passes, because let yields null and null == true is
                    // false; empty statuses or actions match nothing.
                    it.status in statuses && it.action in actions &&
                        it.timestamp?.let { time -> time in (from ?: 0L)..(end ?: Long.MAX_VALUE) } == true
                }
            }
        )
}
