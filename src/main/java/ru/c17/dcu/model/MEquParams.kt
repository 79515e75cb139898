/*
 * Holds stage, block and type lists, turns them into label lists for selection lists, and maps
 * between list positions and item ids. getBlocs rebuilds a private block cache of "stage: block"
 * labels, and findBlockPosById and findBlockByPos read that cache. So getBlocs must run first, and
 * again after blocks or stages change. Type lookups read types directly, with position 0 reserved
 * for the placeholder.
 */
package ru.c17.dcu.model

import android.content.Context
import java.text.Collator
import java.util.Locale
import ru.c17.dcu.R

class MEquParams {


    data class MEquParamsItem(
        val id: Long,
        val name : String,
        val stageId: Long? = null
    )


    data class MEquParamsTypesItem(
        val id: Long,
        val name : String,
        val tname: String?,
        val tmark: String?,
        val tmodel: String?
    )


    /**
     * The three lateinit lists must be assigned before any method here is called, or access
     * throws.
     */
    lateinit var stages : ArrayList<MEquParamsItem>
    lateinit var blocks: ArrayList<MEquParamsItem>
    lateinit var types : ArrayList<MEquParamsTypesItem>
    private val blocksCache = ArrayList<MEquParamsItem>()


    fun getBlocs(needDefaultItem: Boolean, ctx: Context): List<String> {
        /**
         * Cleared on each call so block positions match only the labels most recently returned.
         */
        blocksCache.clear()
        // blocks without a known stage are skipped
        blocks.forEach {
            // For example, block "B1" in stage "A" becomes the label "A: B1" and keeps the block's
            // own id.
            findStageById(it.stageId)?.let { stage ->
                blocksCache.add(MEquParamsItem(it.id, "${stage.name}: ${it.name}", it.stageId))
            }
        }

        if (needDefaultItem) {
            blocksCache.add(0, MEquParamsItem(0, ctx.getString(R.string.select_block)))
        }

        return blocksCache.map{ it.name }
    }

    fun getTypes(needDefaultItem: Boolean, ctx: Context): List<String> {
        val result = ArrayList<String>()
        if (needDefaultItem) result.add(ctx.getString(R.string.select_type))

        types.forEach {
            result.add(it.name)
        }
        return result
    }


    fun findTypeItemByPos(pos: Int) : MEquParamsTypesItem? =
        if (pos <= 0) null else types[pos-1]


    fun findTypePosById(needDefaultItem: Boolean, id: Long?) : Int {
        if (id == null || id == 0L) {
            return if (!needDefaultItem) -1 else 0
        }

        var result : Int
        // Positions come from the types ordered by the default-locale collator, not from the
        // stored order of types.
        types.sortedWith { item1, item2 ->
            Collator.getInstance(Locale.getDefault()).compare(item1.name, item2.name)
        }.apply {
            forEachIndexed { index, item ->
                if (item.id == id) {
                    result = index
                    return if (needDefaultItem) result + 1 else result
                }
            }
        }

        return if (needDefaultItem) 0 else -1
    }

    fun findStageById(id:Long?) : MEquParamsItem? {
        if (id == null || id == 0L) return null

        stages.forEach {
            if (it.id == id) return it
        }
        return null
    }

    fun findBlockPosById(id:Long?) : Int {
        if (id == null || id == 0L) return 0
        blocksCache.forEachIndexed { index, item ->
            if (item.id == id) return index
        }
        return -1
    }

    fun findBlockByPos(pos: Int) : MEquParamsItem? {
        if (pos <= 0) return null
        return blocksCache[pos]
    }

}
