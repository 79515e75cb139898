/*
 * Loads every cell for bid from the network, falling back to a stored copy kept per bid. It
 * applies locally saved lock overrides, sorts by block_pos and reports the list, or null, to the
 * listener on the main thread.
 */
package ru.c17.dcu.dc

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import ru.c17.dcu.app.cache
import ru.c17.dcu.app.editorCache
import ru.c17.dcu.model.MCell
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.utils.OfflineCache
import ru.c17.dcu.utils.StringLoader

internal suspend fun loadCellsBody(
    bid: String,
    listener:DcCell.ICellLoad
) = coroutineScope {
    val cacheKey = "cell_all_$bid"
    val url = DcApi.api() + "/cell-all/$bid"
    val headers = DcApi.headers()
    // on a failed or empty response fall back to the last cached one
    var res: String? = try {
        StringLoader.getRequest(url, headers).also { net ->
            if (net.isNullOrEmpty()) throw Exception("Empty response")
            editorCache().apply {
                putString(cacheKey, net)
                commit()
            }
        }
    } catch (e: Exception) {
        cache().getString(cacheKey, null)
    }

    // Neither the network nor the cache produced data.
    if (res == null) {
        withContext(Dispatchers.Main) {
            listener.onCellsLoad(null)
        }
        return@coroutineScope
    }

    val j: ArrayList<MCell>? = try {
        DcCell.parseCell(DcApi.dataArr(res!!))?.also { list ->
            list.forEach { c ->
                val v = OfflineCache.getLocalCellOverride(c.id)
                if (v != null) c.is_lock = v
            }
        }?.sortedBy { it.block_pos }?.let { ArrayList(it) }
    } catch (e: Exception) {
        null
    }

    LogBuffer.add("loadCells", "$res")
    Log.e("loadCells","$res")

    withContext(Dispatchers.Main) {
        listener.onCellsLoad(j)
    }
}
