/*
 * Keeps name-to-id maps for equipment types and states and builds picker lists whose first entry
 * is a localized prompt. getTypeId and getStateId map a picked position back to an id: position 0
 * is the prompt and gives 0, and position n gives the id of key n-1.
 */
package ru.c17.dcu.model

import android.content.Context
import ru.c17.dcu.R
import java.util.ArrayList
import java.util.HashMap

class MEquFilter {
    val types = HashMap<String,Long>()
    val states = HashMap<String,Long>()
    /**
     * Relies on types.keys iterating in the same order as in getTypes, so the map must not change
     * between the two calls. Example: a single key "A" with id 5 gives 5 for position 1 and 0 for
     * position 2.
     */
    fun getTypeId(pos: Int):Long = if(pos==0) 0L else types.keys.elementAtOrNull(pos-1)?.let{types[it]}?:0L

    fun getStateId(pos: Int):Long = if(pos==0) 0L else states.keys.elementAtOrNull(pos-1)?.let{states[it]}?:0L

    var typeParams = ArrayList<MEquParams.MEquParamsTypesItem>()

    fun getTypes (ctx:Context): List<String> {
        val keys = ArrayList<String>(types.keys)
        keys.add(0,ctx.getString(R.string.select_equ_type))
        return keys
    }
    fun getStates (ctx:Context): List<String> {
        val keys = ArrayList<String>(states.keys)
        keys.add(0,ctx.getString(R.string.select_equ_status))
        return keys
    }
    /**
     * Position 0 holds the R.string.no text and position 1 the is_label text.
     */
    fun getLabels (ctx:Context): List<String> = ArrayList<String>().also { a ->
        a.add(ctx.getString(R.string.no))
        a.add(ctx.getString(R.string.is_label))
    }
}
