/*
 * Adapts a list of equipment type items to a String ArrayAdapter for a spinner, with an optional
 * placeholder row in front. getCount, getItem, getView, getDropDownView and getSelectedItem all
 * shift the position by one when needDefaultItem is set. Because of that shared shift, a given
 * spinner row maps to the same item in every method.
 */
package ru.c17.dcu.view.fragments.admin

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import ru.c17.dcu.R
import ru.c17.dcu.model.MEquParams

// When needDefaultItem is set, position 0 holds the "select type" placeholder and items start at 1
class CustomSpinnerAdapter(context: Context, private val items: List<MEquParams.MEquParamsTypesItem>, val needDefaultItem : Boolean
) : ArrayAdapter<String>(context, R.layout.item_spinner2) {

    /**
     * The base ArrayAdapter list stays empty, so the count comes only from items plus the optional
     * placeholder; with three items and the placeholder this returns 4.
     */
    override fun getCount(): Int {
        return items.size + if (needDefaultItem) 1 else 0
    }

    override fun getItem(position: Int): String {
        // Positions outside the shifted range fall through to an empty string; for a real item,
        // tname is shown when present, otherwise name.
        val adjustedPosition = if (needDefaultItem) position - 1 else position
        return when {
            needDefaultItem && position == 0 -> context.getString(R.string.select_equ_type)
            adjustedPosition >= 0 && adjustedPosition < items.size -> items[adjustedPosition].tname ?: items[adjustedPosition].name
            else -> ""
        }!!
    }

    private var isSelectionMade = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast needs item_spinner2 to inflate to a TextView; the closed spinner text set below
        // prefers tname over name, matching getItem.
        val view = super.getView(position, convertView, parent) as TextView
        val adjustedPosition = if (needDefaultItem) position - 1 else position
        view.text = (if (position == 0 && needDefaultItem) {
            context.getString(R.string.select_equ_type)
        } else if (adjustedPosition >= 0 && adjustedPosition < items.size) {
            items[adjustedPosition].tname ?: items[adjustedPosition].name
        } else
            "")!!

        return view
    }

    /**
     * Returns null for the placeholder row or an out-of-range position; for example, position 0
     * with the placeholder gives index -1 and so null.
     */
    fun getSelectedItem(position: Int): MEquParams.MEquParamsTypesItem? {
        val adjustedPosition = if (needDefaultItem) position - 1 else position
        return if (adjustedPosition >= 0 && adjustedPosition < items.size) {
            items[adjustedPosition]
        } else {
            null
        }
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        val adjustedPosition = if (needDefaultItem) position - 1 else position

        // The open list shows name only, while the closed view and getItem prefer tname.
        if (position == 0 && needDefaultItem) {
            (view as? TextView)?.text = context.getString(R.string.select_equ_type)
        } else if (adjustedPosition >= 0 && adjustedPosition < items.size) {
            (view as? TextView)?.text = items[adjustedPosition].name
        }

        return view
    }

    fun onItemSelected() {
        isSelectionMade = true
        notifyDataSetChanged()
    }
}
