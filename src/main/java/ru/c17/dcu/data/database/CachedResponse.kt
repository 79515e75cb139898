/*
 * One cached row, keyed by id, storing the response as a string.
 */
package ru.c17.dcu.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_response")
data class CachedResponse(
    @PrimaryKey val id: String,
    val response: String
)
