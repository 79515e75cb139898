/*
 * Fetches the failure-type list on the IO dispatcher, turns the flat JSON array into a tree and
 * hands the root level to a listener on the main thread. load sends the request, passes the array
 * through parse and then calls onFailureTypes; parse builds the items first, then groups them by
 * parent_id, then links each group under its parent.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import ru.c17.dcu.model.MFailureType
import ru.c17.dcu.utils.StringLoader

class DcFailureType : DcApi() {

    companion object {

        fun load(
            s: CoroutineScope,
            listener: IFailureType
        ) : Job {
            return s.launch(Dispatchers.IO) {
                val sLoaded = StringLoader.getRequest(
                    api() + "/failure-types", headers())
                val jArr = dataArr(sLoaded)
                val items = parse(jArr)
                // Launched as a child of the IO coroutine, so cancelling the returned Job also
                // drops this callback; items may be null.
                launch(Dispatchers.Main) {
                    listener.onFailureTypes(items)
                }
            }
        }

        // Builds the type tree: items are grouped by parent_id, each group is attached
        // to its parent's childs, and the root group (parent_id == 0) is returned.
        internal fun parse(jArr: JSONArray?) : ArrayList<MFailureType>? {
            jArr ?: return null
            val items = ArrayList<MFailureType>()
            val count = jArr.length()
            for (i in 0..< count) {
                val jItem = jArr.getJSONObject(i)
                // Entries without id or name are dropped, so any children pointing at them end up
                // in a group no item claims and are unreachable from the result.
                if (jItem.isNull("id") || jItem.isNull("name")) continue
                val item = MFailureType()
                item.id = jItem.getLong("id")
                item.name = jItem.getString("name")
                if (!jItem.isNull("type")) item.type = jItem.getInt("type")
                if (!jItem.isNull("parent_id")) item.parent_id = jItem.getLong("parent_id")
                items.add(item)
            }

            val map = HashMap<Long, ArrayList<MFailureType>>()
            for (item in items) {
                if (!map.containsKey(item.parent_id)) {
                    map[item.parent_id] = ArrayList()
                }
                // All siblings share one list object, so after the loop each item's rangeItems
                // holds its whole group, itself included.
                item.rangeItems = map[item.parent_id]
                map[item.parent_id]?.add(item)
            }
            for (parentId in map.keys) {
                if (parentId == 0L) continue
                for(item in items) {
                    // Linear search per group; with duplicate ids only the first match receives
                    // the children.
                    if (item.id == parentId) {
                        map[parentId]?.let { item.childs.addAll(it) }
                        break
                    }
                }
            }

            // Example: {1, parent 0}, {2, parent 1}, {3, parent 1} gives groups 0:[1] and 1:[2,3],
            // item 1 gets childs [2,3] and [1] is returned; with no parent_id 0 group the result
            // is null.
            return map[0L]
        }

    }

    interface IFailureType {
        fun onFailureTypes(items: ArrayList<MFailureType>?)
    }

}
