/*
 * Loads equipment reference lists and the equipment filter from the API on the IO dispatcher and
 * delivers the parsed models to listeners on the main thread. loadEquParams sends three requests
 * in sequence, for types, stages and blocks, and fills one MEquParams; loadEquFilter sends one
 * request and turns the returned object into an MEquFilter. Every parse helper skips entries
 * missing id or name, and parseFilter reuses parseEquParamsTypes for the type array.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.c17.dcu.model.MEquFilter
import ru.c17.dcu.model.MEquParams
import ru.c17.dcu.utils.StringLoader

class DcFilters : DcApi() {

    companion object {

        fun loadEquParams(
            s: CoroutineScope,
            listener: IEquParamsLoad
        ) : Job {
            return s.launch(Dispatchers.IO) {
                val result = MEquParams()

                // The three requests run one after another in the same coroutine; a null array
                // from dataArr becomes an empty list, so the listener always receives a non-null
                // MEquParams.
                val sTypes = StringLoader.getRequest(api() + "/common/list/equ-types", headers())
                val jArrTypes = dataArr(sTypes)
                result.types = parseEquParamsTypes(jArrTypes) ?: ArrayList()

                val sStages = StringLoader.getRequest(api() + "/common/list/stages", headers())
                val jArrStages = dataArr(sStages)
                result.stages = parseEquParams(jArrStages) ?: ArrayList()

                val sBlocks = StringLoader.getRequest(api() + "/common/list/blocks", headers())
                val jArrBlocks = dataArr(sBlocks)
                result.blocks = parseEquParams(jArrBlocks) ?: ArrayList()

                // Child of the IO coroutine, so cancelling the returned Job before this runs also
                // skips the callback.
                launch(Dispatchers.Main) {
                    listener.onEquParams(result)
                }
            }
        }

        fun loadEquFilter(
            s: CoroutineScope,
            listener: IEquFilterLoad
        ) : Job {
            return s.launch(Dispatchers.IO) {
                // The extended query names the equ_types and equ_states arrays that parseFilter
                // reads; the listener receives null when dataObj yields no object.
                val sLoaded = StringLoader.getRequest(
                    api() + "/common/filters?extended=equ_types,equ_states", headers())
                val jObj = dataObj(sLoaded)
                val filter = parseFilter(jObj)
                launch(Dispatchers.Main) {
                    listener.onEquFilter(filter)
                }
            }
        }

        internal fun parseEquParams(jArr: JSONArray?) : ArrayList<MEquParams.MEquParamsItem>? {
            jArr ?: return null
            val result = ArrayList<MEquParams.MEquParamsItem>()
            val count = jArr.length()
            for (i in 0 ..< count) {
                val item = jArr.getJSONObject(i)
                if (item.isNull("id") || item.isNull("name")) continue
                // stage_id is optional; without it the two-argument constructor is used, leaving
                // the stage to that class's default.
                val type = if (item.isNull("stage_id")) {
                    MEquParams.MEquParamsItem(
                        item.getLong("id"), item.getString("name"))
                } else {
                    MEquParams.MEquParamsItem(
                        item.getLong("id"), item.getString("name"), item.getLong("stage_id"))
                }
                result.add(type)
            }
            return result
        }

        internal fun parseEquParamsTypes(jArr: JSONArray?) : ArrayList<MEquParams.MEquParamsTypesItem>? {
            jArr ?: return null
            val result = ArrayList<MEquParams.MEquParamsTypesItem>()
            val count = jArr.length()
            for (i in 0 ..< count) {
                val item = jArr.getJSONObject(i)
                if (item.isNull("id") || item.isNull("name")) continue
                // tname, tmark and tmodel are optional and stay null when absent or JSON null.
                val type = MEquParams.MEquParamsTypesItem(
                    item.getLong("id"),
                    item.getString("name"),
                    if (item.isNull("tname")) null else item.getString("tname"),
                    if (item.isNull("tmark")) null else item.getString("tmark"),
                    if (item.isNull("tmodel")) null else item.getString("tmodel")
                )
                result.add(type)
            }
            return result
        }

        internal fun parseFilter(jObj: JSONObject?) : MEquFilter? {
            jObj ?: return null
            val filter = MEquFilter()
            jObj.apply {
                if (!isNull("equ_types")) {
                    val jArrEquTypes = getJSONArray("equ_types")
                    // The whole array is parsed once here, while the loop below walks it again to
                    // build the name-to-id map.
                    val typeParams = parseEquParamsTypes(jArrEquTypes)
                    for (i in 0 ..< jArrEquTypes.length()) {
                        val jItem = jArrEquTypes.getJSONObject(i)
                        if (jItem.isNull("id") || jItem.isNull("name")) continue
                        // typeParams is only assigned when at least one entry has both id and
                        // name; otherwise the filter keeps its default.
                        if (typeParams != null) {
                            filter.typeParams = typeParams
                        }
                        // Keyed by name: two entries with the same name keep the id of the later
                        // one, e.g. [{id 1, name A}, {id 2, name A}] leaves A mapped to 2.
                        filter.types[jItem.getString("name")] = jItem.getLong("id")
                    }
                }
                if (!isNull("equ_states")) {
                    val jArrEquStates = getJSONArray("equ_states")
                    for (i in 0 ..< jArrEquStates.length()) {
                        val jItem = jArrEquStates.getJSONObject(i)
                        if (jItem.isNull("id") || jItem.isNull("name")) continue
                        // States follow the same name-to-id rule as types, and a missing or null
                        // equ_states leaves states untouched.
                        filter.states[jItem.getString("name")] = jItem.getLong("id")
                    }
                }
            }
            return filter
        }

    }

    interface IEquFilterLoad {
        fun onEquFilter(filter: MEquFilter?)
    }

    interface IEquParamsLoad {
        fun onEquParams(params: MEquParams)
    }

}
