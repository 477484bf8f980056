package co.galnoren.terminal.app.storage

/**
 * Returns the shared singleton, which is unusable until AndroidAppDataStore.createDataStore has
 * run.
 */
actual fun getAppDataStore(): AppDataStoreInterface {
    return AndroidAppDataStore
}
