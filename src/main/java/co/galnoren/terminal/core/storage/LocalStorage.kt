/*
 * Keeps terminals, transactions and services in maps keyed by string ids, as the fallback when no
 * SQL database exists. Unsynced transactions have sync_flag 0; cleanup drops transactions flagged
 * 2 and services flagged 1, keeping null flags.
 */
package co.galnoren.terminal.core.storage

import co.galnoren.terminal.core.data.Service
import co.galnoren.terminal.core.data.Terminal
import co.galnoren.terminal.core.data.Transactions

data class LocalStorage(
    val terminals: MutableMap<String, Terminal> = mutableMapOf(),
    var transactions: MutableMap<String, Transactions> = mutableMapOf(),
    var services: MutableMap<String, Service> = mutableMapOf(),
) {
    fun getUnsyncTransactions(): Collection<Transactions> =
        transactions.filterValues { it.sync_flag?.compareTo(0) == 0 }.values

    fun deleteSyncedTransactions() {
        // The maps are replaced rather than edited, so a reference taken earlier still holds the
        // removed entries.
        transactions = transactions.filterValues { it.sync_flag?.compareTo(2) != 0 }.toMutableMap()
        services = services.filterValues { it.sync_flag?.compareTo(1) != 0 }.toMutableMap()
    }
}
