/*
 * Android binding of getAppDataStore, returning the AndroidAppDataStore singleton.
 */
package co.galnoren.terminal.app.storage

fun getAppDataStore(): AppDataStoreInterface {
    return AndroidAppDataStore
}
