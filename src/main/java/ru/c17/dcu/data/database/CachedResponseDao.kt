/*
 * Room DAO for cached responses. A lookup returns null when the id is missing, and an insert with
 * an existing id replaces that row.
 */
package ru.c17.dcu.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedResponseDao {
    @Query("SELECT * FROM cached_response WHERE id = :id")
    suspend fun getResponseById(id: String): CachedResponse?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertResponse(response: CachedResponse)
}
