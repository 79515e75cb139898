/*
 * Keeps offline state for lock changes and per-id counters, so the app can show and later replay
 * changes while offline. Cell overrides and pending updates live in the "cashed" preferences of
 * the App instance. Pending updates are a string set with at most one "<id>:<isLock>" entry per
 * id: savePendingLockUpdate replaces an id's entry, getPendingUpdates parses the set, removeUpdate
 * drops one entry together with its override, and clearPendingUpdates drops the whole set. The
 * lock, busy, free and notWorking counters go through cache() and editorCache(). loadCachedInfo
 * only returns them once cacheParsedInfo has written all four.
 */
package ru.c17.dcu.utils

import android.content.Context
import android.util.Log
import ru.c17.dcu.app.App
import ru.c17.dcu.app.cache
import ru.c17.dcu.app.editorCache
import ru.c17.dcu.model.MInfo

object OfflineCache {
    private const val PREF_NAME = "cashed"
    private const val KEY_CELL_UPDATES = "pending_lock_updates"

    /**
     * Stores one boolean per cell under a key built from cellId, so a later call for the same id
     * overwrites it; getLocalCellOverride reads it back and removeUpdate deletes it.
     */
    fun saveLocalCellOverride(cellId: Long, isLock: Boolean) {
        val sp = App.getInstance()?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        sp?.edit()?.apply {
            putBoolean("cell_override_${cellId}_is_lock", isLock)
            commit()
            apply()
        }
    }

    fun getLocalCellOverride(cellId: Long): Boolean? {
        return App.getInstance()
            ?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            ?.let { sp ->
                val key = "cell_override_${cellId}_is_lock"
                // Checking contains first lets callers tell "no override" (null) from a stored
                // false, which getBoolean's default alone could not show.
                if (sp.contains(key)) sp.getBoolean(key, false) else null
            }
    }

    fun savePendingLockUpdate(id: Long, isLock: Boolean) {
        val preferences = App.getInstance()?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The set from getStringSet is copied before editing, since Android's SharedPreferences
        // contract forbids changing the returned instance.
        val pending = preferences?.getStringSet(KEY_CELL_UPDATES, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        // The prefix includes the colon, so id 5 matches "5:true" but not "15:true". Saving 5:true
        // and then 5:false leaves only "5:false".
        pending.removeAll { update -> update.startsWith("$id:") }
        pending.add("$id:$isLock")
        Log.d("savePendingLockUpdate", "Pending updates: $pending")
        preferences?.edit()?.apply {
            putStringSet(KEY_CELL_UPDATES, pending)
            commit()
            apply()
        }

    }

    /**
     * Moves the stored lock count for bid by exactly one, starting from 0 when nothing is stored.
     * For example, a stored 3 with isIncreased=false is written back as 2.
     */
    fun updateLockedCashedData(bid: String, isIncreased: Boolean) {
        var number = cache().getInt("admin_info_${bid}_lock", 0)
        Log.d("updateLockedCashedData", "prev: $number")
        if (isIncreased) {
            number += 1
        }
        else {
            number -= 1
        }
        Log.d("updateLockedCashedData", "encNumber: $number")
        editorCache().putInt("admin_info_${bid}_lock", number).commit()
    }

    /**
     * Writes all four counters under the id, which loadCachedInfo needs before it returns
     * anything.
     */
    fun cacheParsedInfo(info: MInfo, id: String) {
        editorCache().putInt("admin_info_${id}_lock", info.lock).commit()
        editorCache().putInt("admin_info_${id}_busy", info.busy).commit()
        editorCache().putInt("admin_info_${id}_free", info.free).commit()
        editorCache().putInt("admin_info_${id}_notWorking", info.notWorking).commit()
    }

    /**
     * Returns null unless all four keys exist, so the 0 defaults below are never used to fill in a
     * partly stored record.
     */
    fun loadCachedInfo(bid: String): MInfo? {
        if (cache().contains("admin_info_${bid}_lock") &&
            cache().contains("admin_info_${bid}_busy") &&
            cache().contains("admin_info_${bid}_free") &&
            cache().contains("admin_info_${bid}_notWorking")) {
            val minfo = MInfo()
            minfo.lock = cache().getInt("admin_info_${bid}_lock", 0)
            minfo.busy = cache().getInt("admin_info_${bid}_busy", 0)
            minfo.free = cache().getInt("admin_info_${bid}_free", 0)
            minfo.notWorking = cache().getInt("admin_info_${bid}_notWorking", 0)
            return minfo
        } else {
            return null
        }
    }

    fun removeUpdate(id: Long) {
        val preferences = App.getInstance()?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // With no stored set, the empty default finds no match and nothing is written.
        preferences?.getStringSet(KEY_CELL_UPDATES, emptySet())?.let {
            val updatedSet = it.toMutableSet()
            // Only the first match is removed, which is enough because savePendingLockUpdate keeps
            // at most one entry per id.
            val entryToRemove = updatedSet.firstOrNull { s -> s.startsWith("$id:") }
            if (entryToRemove != null) {
                updatedSet.remove(entryToRemove)
                with(preferences.edit()) {
                    putStringSet(KEY_CELL_UPDATES, updatedSet)
                    apply()
                }
                // The cell override is cleared only when a pending entry for the id existed; an
                // override with no pending entry stays.
                with(preferences.edit()) {
                    remove("cell_override_${id}_is_lock")
                    apply()
                }
            }
        }
    }

    fun getPendingUpdates(): List<Pair<Long, Boolean>> {
        return App.getInstance()
            ?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            ?.getStringSet(KEY_CELL_UPDATES, emptySet())
            ?.map { update ->
                // entries are stored as "<id>:<isLock>"
                val parts = update.split(":")
                // Entries that do not split into exactly two parts, or whose id is not a number,
                // become null and are dropped by filterNotNull. For example, "7:true" gives (7,
                // true) and "x:true" is skipped.
                val id = if (parts.size == 2) parts[0].toLongOrNull() else null
                // toBoolean is true only for "true", ignoring case; any other text gives false.
                id?.let { Pair(it, parts[1].toBoolean()) }
            }
            ?.filterNotNull() ?: emptyList()
    }

    /**
     * Only the pending set is removed; the per-cell overrides stay until removeUpdate deletes them
     * one by one.
     */
    fun clearPendingUpdates() {
        App.getInstance()?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)?.edit()?.apply {
            remove(KEY_CELL_UPDATES)
            apply()
        }
    }
}
