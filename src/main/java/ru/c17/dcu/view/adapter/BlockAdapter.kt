/*
 * Shows a list of MBlock entries with each one's name, its coloured status text and a mark on the
 * selected entry, and keeps at most one entry selected. Every holder shares the adapter's list. A
 * row click reads the MBlock that onBind stored in the row's tag, marks it selected and clears the
 * flag on every other selected entry. It then refreshes each changed row and only after that
 * reports the block to the listener.
 */
package ru.c17.dcu.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.model.MBlock

class BlockAdapter(
    private val items: ArrayList<MBlock>,
    private val listener: IBlockClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_block, parent, false)
        return ItemViewHolder(this, items, view, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder as ItemViewHolder).onBind(item)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Holds the same list instance as the adapter, so the selection flags set here are the ones
     * onBindViewHolder reads when it redraws the refreshed rows.
     */
    class ItemViewHolder(
        adapter: BlockAdapter,
        val items: ArrayList<MBlock>,
        mainView: View,
        listener: IBlockClickListener
    ) : RecyclerView.ViewHolder(mainView) {

        private val tvBlockName: TextView = itemView.findViewById(R.id.tvBlockName)
        private val tvBlockStatus: TextView = itemView.findViewById(R.id.tvBlockStatus)
        private val ivBlockSelectedStatus: ImageView =
            itemView.findViewById(R.id.ivBlockSelectedStatus)

        init {
            itemView.setOnClickListener {
                // The tag is set only in onBind, so this cast depends on the row having been bound
                // before it is clicked.
                val block = it.tag as MBlock

                for (i in 0 until items.size) {
                    // Matching uses ==, so MBlock's equals decides which row is the clicked one.
                    // The clicked row is refreshed even if it was already selected, while the
                    // other rows are refreshed only when their flag actually changes.
                    if (block == items[i]) {
                        block.selected = true
                        adapter.notifyItemChanged(i)
                    } else if (items[i].selected) {
                        items[i].selected = false
                        adapter.notifyItemChanged(i)
                    }
                }

                listener.onBlockClick(block)
            }
        }

        fun onBind(item: MBlock) {
            tvBlockName.text = item.name
            tvBlockStatus.text = str(item.status())
            tvBlockStatus.setTextColor(item.statusColor())

            itemView.tag = item
            ivBlockSelectedStatus.visibility = if (item.selected) View.VISIBLE else View.GONE
        }
    }

    interface IBlockClickListener {
        fun onBlockClick(b: MBlock)
    }
}
