/*
 * Shows MStage entries as name and address rows with a mark drawn from isSelected(); row clicks go
 * straight to the caller's listener, which can read the stage from the row's tag. After the caller
 * changes a selection, updateSelected clears the selection on other stages and redraws the
 * affected rows.
 */
package ru.c17.dcu.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.c17.dcu.R
import ru.c17.dcu.model.MStage

class StageAdapter(private val items: ArrayList<MStage>, private val listener: View.OnClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ItemViewHolder(mainView: View, listener: View.OnClickListener) : RecyclerView.ViewHolder(mainView) {
        private val tvStageName: TextView = itemView.findViewById(R.id.tvStageName)
        private val tvStageAddress: TextView = itemView.findViewById(R.id.tvStageAddress)
        private val ivStageSelectedStatus: ImageView = itemView.findViewById(R.id.ivStageSelectedStatus)

        init {
            itemView.setOnClickListener(listener)
        }

        fun onBind(item: MStage) {
            tvStageName.text = item.name
            tvStageAddress.text = item.adr
            itemView.tag = item // чтоб можно было вытащить в слушателе

            // The mark is read only at bind time, so a row shows a changed selection only after
            // notifyItemChanged rebinds it.
            val selected = item.isSelected()
            ivStageSelectedStatus.visibility = if (selected) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_stage, parent, false)
        return ItemViewHolder(v, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemViewHolder).onBind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Redraws the stage with id stId and clears the selected flag on the blocks of every other
     * stage; for example, with stages 1 and 2 where stage 2 has one selected block,
     * updateSelected(1) redraws stage 1, unselects that block and redraws stage 2. A stage with
     * several selected blocks gets one notifyItemChanged per block.
     */
    fun updateSelected(stId: Long) {
        for (i in items.indices) {
            val item = items[i]
            if (item.id == stId) {
                notifyItemChanged(i)
            } else {
                // обнуляю все остальные избранные склады
                item.blocks.forEach {
                    if (it.selected) {
                        it.selected = false
                        notifyItemChanged(i)
                    }
                }
            }
        }
    }
}
