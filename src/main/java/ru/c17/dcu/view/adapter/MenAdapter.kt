/*
 * Shows MMan entries as full-name rows with a selection mark and keeps a single choice: a click on
 * a row sets selectedInAdapter on the matching item, clears it on every other marked item,
 * refreshes just the changed positions and then hands the click to the caller's listener. Each
 * holder finds its item through the row's tag, which onBind sets.
 */
package ru.c17.dcu.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.c17.dcu.R
import ru.c17.dcu.model.MMan

class MenAdapter(private val items: ArrayList<MMan>, private val listener: View.OnClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ItemViewHolder(mainView: View, listener: View.OnClickListener, adapter: MenAdapter) : RecyclerView.ViewHolder(mainView) {

        private val tvMenName: TextView = itemView.findViewById(R.id.tvMenName)
        private val ivMenSelectedStatus: ImageView = itemView.findViewById(R.id.ivMenSelectedStatus)

        init {
            // Items are matched by equality with the tag, so any item equal to the clicked one is
            // marked too; the clicked row is always refreshed, other rows only when their flag
            // goes from true to false.
            itemView.setOnClickListener {
                // отмечаю нажатого, с остальных снимаю отметку
                for (i in 0 until adapter.items.size) {
                    val men = adapter.items[i]
                    if (men == it.tag) {
                        men.selectedInAdapter = true
                        adapter.notifyItemChanged(i)
                    } else {
                        if (men.selectedInAdapter) {
                            men.selectedInAdapter = false
                            adapter.notifyItemChanged(i)
                        }
                    }
                }
                // The caller's listener runs after the flags are updated, so it can read the new
                // choice from the items or from the view's tag.
                listener.onClick(it)
            }
            tvMenName.setOnClickListener {
                // Clicks on the name or the mark are sent to the row, so they run the same
                // selection code with the row view, whose tag holds the item.
                itemView.callOnClick()
            }
            ivMenSelectedStatus.setOnClickListener {
                itemView.callOnClick()
            }
        }

        // биндим экран используя модельку
        fun onBind(item: MMan) {
            tvMenName.text = item.msurname + " " + item.mname + " " + item.mpatronymic
            // The mark is hidden with GONE, not INVISIBLE, so unselected rows take no space for
            // it.
            ivMenSelectedStatus.visibility = if (item.selectedInAdapter) View.VISIBLE else View.GONE
            itemView.tag = item // чтоб можно было вытащить в слушателе
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_men, parent, false)
        return ItemViewHolder(v, listener, this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemViewHolder).onBind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
