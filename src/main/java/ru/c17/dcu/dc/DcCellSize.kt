/*
 * Fetches the cell size list from the API, turns each JSON object into an MCellSize, appends two
 * local entries and hands the list to the listener on the main dispatcher. The local entries use
 * id 0 for the default size and id -1 for all sizes, with names from string resources.
 */
package ru.c17.dcu.dc

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.model.MCellSize
import ru.c17.dcu.utils.StringLoader

class DcCellSize : DcApi() {

    interface ICellSizesLoad {
        fun onCellSizesLoad(sizes: ArrayList<MCellSize>?)
    }

    companion object {

        internal fun createSizeAllSizes(): MCellSize {
            val size = MCellSize()
            size.id = -1
            size.name = str(R.string.all_sizes)
            return size
        }

        internal fun createSizeDefaultSize(): MCellSize {
            val size = MCellSize()
            size.id = 0
            size.name = str(R.string.default_size)
            return size
        }

        /**
         * A null array returns null instead of an empty list. An entry missing id, name or des is
         * skipped with a stack trace while the other entries are kept, so three objects with one
         * bad entry give two sizes.
         */
        internal fun parseCellSizes(jArr: JSONArray?): ArrayList<MCellSize>? {
            if(jArr == null) return null

            val list = ArrayList<MCellSize>()

            for (i in 0 until jArr.length())
                try {
                    val obj = jArr.getJSONObject(i)

                    val size = MCellSize()
                    size.id     = obj.getLong("id")
                    size.name   = obj.getString("name")
                    size.des    = obj.getString("des")

                    list.add(size)
                } catch (e: JSONException) { e.printStackTrace() }

            return list
        }

        fun loadSizes(s: CoroutineScope, listener: ICellSizesLoad) = s.launch(Dispatchers.IO) {
            val url = api() + "/cell-sizes"

            val result = StringLoader.getRequest(url, headers())
            val list = parseCellSizes(dataArr(result))

            Log.d(">>>CellSize", "$result")

            // Both local entries are added only when parsing returned a list, after the server
            // entries, giving the order server sizes, default, all sizes.
            list?.add(createSizeDefaultSize())
            list?.add(createSizeAllSizes())

            // The callback runs in a child job on the main dispatcher and receives null when the
            // data array was absent.
            launch(Dispatchers.Main) { listener.onCellSizesLoad(list) }
        }

    }

}
