/*
 * Lists MCell entries with their equipment description and image; isTypeMode drops the
 * cell-position line, so the same adapter serves both plain type lists and per-cell listings. Each
 * holder wires the row, the return icon and the description to the single listener given to the
 * adapter. onBind tags the row and the description with the item, so the listener can tell which
 * cell was clicked whichever of the two it receives.
 */
package ru.c17.dcu.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.model.MCell

// умеет и ведомости, и отдельные типы
class TypeAdapter(private val items: List<MCell>, private val isTypeMode: Boolean,
                  private val listener: View.OnClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The holder keeps the adapter to reach its listener and isTypeMode.
     */
    class ItemViewHolder(mainView: View, val adapter: TypeAdapter) : RecyclerView.ViewHolder(mainView) {

        private val tvCellItemDes: TextView = itemView.findViewById(R.id.tvCellItemDes)
        private val ivEquReturn: ImageView = itemView.findViewById(R.id.ivEquReturn)
        private val ivCellItemImg: ImageView = itemView.findViewById(R.id.ivCellItemImg)

        init {
            // глобального обработчика полного ряда
            itemView.setOnClickListener(adapter.listener)
            // кнопка возврата скрыта
            ivEquReturn.visibility = View.GONE
            // onBind does not change this icon's visibility, yet it still forwards clicks to the
            // listener.
            ivEquReturn.setOnClickListener(adapter.listener)

            tvCellItemDes.setOnClickListener(adapter.listener)
        }

        // биндим экран используя модельку
        fun onBind(item: MCell) {
            val equipment = item.equipment
            // With no equipment only the text is replaced; the tags and image stay as an earlier
            // bind of this reused holder left them.
            if (equipment != null) {
                // In cell mode the text starts with the localized cell label and position, e.g.
                // block_pos 5 gives the label, ": 5" and a line break before the description; in
                // type mode the prefix is empty.
                val cellLine = if (adapter.isTypeMode) "" else str(R.string.cell) + ": ${item.block_pos}\n"
                tvCellItemDes.text = cellLine + item.equipment?.toConsStr()
                tvCellItemDes.tag = item // чтоб можно было вытащить в слушателе
                itemView.tag = item // чтоб можно было вытащить в слушателе

                val img = equipment.img
                // An empty image string loads the bundled placeholder drawable instead; Glide
                // fills the view asynchronously.
                if (img.isNotEmpty()) {
                    Glide.with(ivCellItemImg.context)
                        .load(img)
                        .into(ivCellItemImg)
                } else {
                    Glide.with(ivCellItemImg.context) // показываю заглушку
                        .load(R.drawable.cons)
                        .into(ivCellItemImg)
                }
            }
            else tvCellItemDes.text = "item.equipment == null ? FUCK!!!"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_equ, parent, false)
        return ItemViewHolder(v, this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemViewHolder).onBind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
