/*
 * Shows a mixed list of MMan and MEquipment entries, each row with a description and its label.
 * Taps on either text view are forwarded with callOnClick to the row, so the one listener always
 * receives itemView. onBind sets that view's tag to the label string rather than to the object.
 * Any other item type gets placeholder text.
 */
package ru.c17.dcu.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.c17.dcu.R
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.model.MMan

class LabelDebugAdapter(
    private val items: ArrayList<Any>,
    private val listener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_label_debug, parent, false), listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemViewHolder).onBind(items.get(position))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ItemViewHolder(
        mainView: View,
        listener: View.OnClickListener
    ) : RecyclerView.ViewHolder(mainView) {

        private val tvItemDes: TextView = itemView.findViewById(R.id.tvItemDes)
        private val tvItemLabel: TextView = itemView.findViewById(R.id.tvItemLabel)

        init {
            itemView.setOnClickListener(listener)
            // Forwarding means the listener is always called with itemView and reads the row's
            // tag; otherwise it would get an untagged text view.
            tvItemDes.setOnClickListener { itemView.callOnClick() }
            tvItemLabel.setOnClickListener { itemView.callOnClick() }

        }

        fun onBind(item: Any) {
            when (item) {
                is MMan -> {
                    // Surname, name and patronymic are joined by single spaces, so an empty part
                    // leaves a double space.
                    tvItemDes.text = "${item.msurname} ${item.mname} ${item.mpatronymic}"
                    tvItemLabel.text = item.mlabel
                    // The tag holds the label string, not the MMan, so the listener only sees the
                    // label.
                    itemView.tag = item.mlabel
                }
                is MEquipment -> {
                    tvItemDes.text = "${item.tname} ${item.tmodel} ${item.ser_num} ${item.inv_num}"
                    tvItemLabel.text = item.label
                    // As with MMan, the tag is the label string rather than the equipment object.
                    itemView.tag = item.label
                }
                else -> {
                    tvItemDes.text = "???"
                    tvItemLabel.text = "???"
                    // The placeholder also becomes the tag, so the listener receives "???" in
                    // place of a label.
                    itemView.tag = "???"
                }
            }
        }
    }
}
