/*
 * Lists MFailureType entries, one text block each, and adds a second line with the number of child
 * entries when there are any. The shared listener is attached to each row, and the bound item is
 * stored in the row tag, so a click delivers the MFailureType through the view. items is public,
 * so callers can read or change the list directly.
 */
package ru.c17.dcu.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.model.MFailureType

class FailureTypeAdapter(
    val items: ArrayList<MFailureType>,
    private val listener : View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_error, parent, false), listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemViewHolder).onBind(items.get(position))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ItemViewHolder(
        mainView: View, listener : View.OnClickListener
    ) : RecyclerView.ViewHolder(mainView) {
        private val tvText  : TextView  = itemView.findViewById(R.id.tvText)

        init {
            itemView.setOnClickListener(listener)
        }

        fun onBind(item: MFailureType) {
            // With two children, the text is the name, a newline, then has_subitems_error with
            // every "##" replaced by "2"; with no children, it is the name alone.
            val s = if (item.childs.isEmpty()) item.name
            else item.name + "\n" + str(R.string.has_subitems_error).replace("##", item.childs.size.toString())

            tvText.text = s

            itemView.tag = item
        }
    }
}
