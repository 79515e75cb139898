/*
 * Fetches block records from the server API and hands the results to listener callbacks. Each
 * loader runs on an IO coroutine in the caller's scope: it makes a GET request with the shared API
 * headers, converts the returned array to MBlock objects through parseBlocks, and may mark the
 * locally selected block or group blocks by stage. Results are delivered from a child coroutine on
 * the Main dispatcher, so listeners run on the UI thread. Cancelling the returned Job before
 * delivery also cancels the callback.
 */
package ru.c17.dcu.dc

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import ru.ixdaza.core_settings.LocalSettings
import ru.c17.dcu.model.MBlock
import ru.c17.dcu.model.MStage
import ru.c17.dcu.utils.StringLoader

class DcBlock : DcApi() {
    companion object {
        /**
         * Gets the blocks at /blocks/{id} and flags the one whose id matches the block id saved in
         * LocalSettings, so at most that id is marked selected.
         */
        fun loadBlocksWithMenId(s: CoroutineScope,
                                id: Long, listener: IBlockLoad): Job = s.launch(Dispatchers.IO) {
            val blockUrl = "${api()}/blocks/$id"
            val req = StringLoader.getRequest(blockUrl, headers())
            Log.e(">>>", "${blockUrl}   $req")
            val arr = parseBlocks(dataArr(req))
            val blockId = LocalSettings.DcSettings.getSelectedBlockId()
            arr.forEach {
                it.selected = it.id == blockId
            }
            // This is launched as a child of the IO job, so it is cancelled together with the Job
            // returned to the caller.
            launch(Dispatchers.Main) {
                listener.onBlockLoad(arr)
            }
        }

        /**
         * Gets every block and groups the blocks into stages by st_id. As with
         * loadBlocksWithMenId, the saved selected block is marked before grouping.
         */
        fun loadStages(s: CoroutineScope, listener: IStagesLoad): Job = s.launch(Dispatchers.IO) {
            val url = "${api()}/block"
            val req = StringLoader.getRequest(url, headers())
            Log.e(">>>Block", "${url}   $req")
            val arr = parseBlocks(dataArr(req))
            val blockId = LocalSettings.DcSettings.getSelectedBlockId()
            arr.forEach {
                it.selected = it.id == blockId
            }
            val stages = HashMap<Long, MStage>()
            // The first block seen for a stage builds that stage through createStage, and later
            // blocks with the same st_id are appended to its blocks list. For example, blocks A(st
            // 5), B(st 5), C(st 7) create stage 5 from A, add B to it, then create stage 7 from C.
            arr.forEach {
                if (!stages.containsKey(it.st_id)) {
                    stages[it.st_id] = it.createStage()
                } else {
                    stages[it.st_id]?.blocks?.add(it)
                }
            }
            // The stages come out in HashMap iteration order, not in the order the server returned
            // them.
            val stagesArr = ArrayList(stages.values)
            launch(Dispatchers.Main) {
                listener.onStagesLoad(stagesArr)
            }
        }

        // Reports the ids of all blocks that share the stage of block bid
        fun loadBlockInStage(s: CoroutineScope, bid: Long, listener: IBlockStageLoad): Job =
            s.launch(Dispatchers.IO) {
                val url = "${api()}/block"
                val req = StringLoader.getRequest(url, headers())
                Log.e(">>>BlockInStage", "${url}   $req")
                val blocks = parseBlocks(dataArr(req))
                // If no block has id bid, stageId stays 0, so only blocks whose st_id is 0 are
                // reported. If there are none, the list is empty.
                var stageId = 0L
                for (b in blocks) {
                    if (b.id == bid) {
                        stageId = b.st_id
                        break
                    }
                }
                // For example, with blocks 1(st 5), 2(st 5) and 3(st 7) and bid 2, stageId becomes
                // 5 and the result is [1, 2].
                val res = ArrayList<Long>()
                blocks.forEach {
                    if (it.st_id == stageId) {
                        res.add(it.id)
                    }
                }
                launch(Dispatchers.Main) {
                    listener.onBlockStageLoad(res)
                }
            }

        /**
         * Looks up a single block by id. The result is still a list, and it is empty when the
         * response holds no block that can be parsed.
         */
        fun loadBlock(s: CoroutineScope, id: Long, listener: IBlockLoad): Job =
            s.launch(Dispatchers.IO) {
                val url = "${api()}/block-id/$id"
                val req = StringLoader.getRequest(url, headers())
                Log.e(">>>BlockId", "${url}   $req")
                val arr = parseBlocks(dataArr(req))
                launch(Dispatchers.Main) {
                    listener.onBlockLoad(arr)
                }
            }

        /**
         * Same as loadBlock, but the block is looked up through a cell id at /block-by-cid.
         */
        fun loadBlockByCellId(s: CoroutineScope, id: Long, listener: IBlockLoad): Job =
            s.launch(Dispatchers.IO) {

                val url = "${api()}/block-by-cid/$id"
                val req = StringLoader.getRequest(url, headers())
                Log.e(">>>BlockByCid", "${url}   $req")
                val arr = parseBlocks(dataArr(req))
                launch(Dispatchers.Main) {
                    listener.onBlockLoad(arr)
                }
            }

        /**
         * A null array gives an empty list. Each element is parsed on its own, so one bad element
         * is skipped and the rest are still returned.
         */
        private fun parseBlocks(jArr: JSONArray?): ArrayList<MBlock> {
            val arr = ArrayList<MBlock>()
            if (jArr == null) return arr
            for (i in 0 until jArr.length()) {
                try {
                    val b = jArr.getJSONObject(i)
                    val bx = MBlock()
                    // These eight keys are required. If one is missing or has the wrong type,
                    // getLong, getInt or getString throws JSONException and the whole element is
                    // dropped.
                    bx.st_id = b.getLong("st_id")
                    bx.id = b.getLong("id")
                    bx.cell_count = b.getInt("cell_count")
                    bx.btype = b.getInt("btype")
                    bx.description = b.getString("description")
                    bx.name = b.getString("name")
                    bx.created_at = b.getString("created_at")
                    bx.updated_at = b.getString("updated_at")
                    // The optional keys use isNull, which is true both for an absent key and for a
                    // JSON null. In either case the MBlock default is kept. The integer flags map
                    // 1 to true and any other number to false. A non-numeric value still throws,
                    // and the element is dropped.
                    if (!b.isNull("apk_updates")) {
                        bx.checkAppUpdEnable = (1 == b.getInt("apk_updates"))
                    }
                    if (!b.isNull("used")) bx.used = b.getBoolean("used")
                    if (!b.isNull("sname"))
                        bx.sname = b.getString("sname")
                    if (!b.isNull("adr")) bx.adr = b.getString("adr")
                    if (!b.isNull("pin")) bx.pin = b.getString("pin")
                    if (!b.isNull("show_win_sel_sizes"))
                        bx.show_win_sel_sizes =
                            (1 == b.getInt("show_win_sel_sizes"))
                    if (!b.isNull("time_ret"))
                        bx.time_ret = (1 == b.getInt("time_ret"))
                    if (!b.isNull("orion_lab_encode"))
                        bx.orion_lab_encode =
                            (1 == b.getInt("orion_lab_encode"))
                    if (!b.isNull("encode_alg"))
                        bx.encode_alg = b.getInt("encode_alg")
                    if (!b.isNull("ret_any_cell"))
                        bx.ret_any_cell =
                            (1 == b.getInt("ret_any_cell"))
                    if (!b.isNull("ret_without_label"))
                        bx.ret_without_label =
                            (1 == b.getInt("ret_without_label"))
                    if (!b.isNull("anonymous_issuing"))
                        bx.anonymous_issuing =
                            (1 == b.getInt("anonymous_issuing"))
                    if (!b.isNull("work_rest")) {
                        // The raw work_rest string is passed to MBlock.initWorkRest to be
                        // interpreted there.
                        val workRest = b.getString("work_rest")
                        bx.initWorkRest(workRest)
                    }
                    if (!b.isNull("select_equ")) {
                        bx.selectEquOneType = (1 == b.getInt("select_equ"))
                    }
                    if (!b.isNull("qr")) {
                        bx.qr = b.getString("qr")
                    }
                    if (!b.isNull("open_confirm")) {
                        bx.open_confirm = (1 == b.getInt("open_confirm"))
                    }
                    if (!b.isNull("open_confirm_timer")) {
                        bx.open_confirm_timer = b.getInt("open_confirm_timer")
                    }
                    if (!b.isNull("custom_return")) {
                        bx.custom_return = (1 == b.getInt("custom_return"))
                    }
                    arr.add(bx)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            return arr
        }

    }

    interface IOneBlockLoad {
        fun onBlockLoad(block: MBlock?)
    }

    /**
     * The loaders call these listener interfaces from the Main dispatcher.
     */
    interface IBlockLoad {
        fun onBlockLoad(blocks: ArrayList<MBlock>)
    }

    interface IBlockStageLoad {
        fun onBlockStageLoad(ids: ArrayList<Long>)
    }

    interface IStagesLoad {
        fun onStagesLoad(stages: ArrayList<MStage>)
    }
}
