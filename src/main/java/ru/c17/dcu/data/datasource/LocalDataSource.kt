/*
 * Forwards saves and lookups straight to the DAO, so it keeps the DAO's replace-on-duplicate and
 * null-if-missing rules.
 */
package ru.c17.dcu.data.datasource

import ru.c17.dcu.data.database.CachedResponse
import ru.c17.dcu.data.database.CachedResponseDao

class LocalDataSource(private val dao: CachedResponseDao) {

    suspend fun saveCachedResponse(response: CachedResponse) {
        dao.insertResponse(response)
    }

    suspend fun getCachedResponse(id: String): CachedResponse? {
        return dao.getResponseById(id)
    }

}
