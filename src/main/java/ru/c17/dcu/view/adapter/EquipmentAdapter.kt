/*
 * Lists MEquipment rows using toConsStr for the text, on the item_equ layout with the return icon
 * always hidden. onCreateViewHolder passes the adapter itself instead of the listener, and each
 * holder reads adapter.listener once in init. This is allowed because a nested class may read the
 * outer class's private members. onBind tags the row and the text with the item so that the
 * listener can find it.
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
import ru.c17.dcu.model.MEquipment

class EquipmentAdapter(
    private val items: List<MEquipment>,
    private val listener : View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_equ, parent, false), this)
    }

    /**
     * The cast holds because onCreateViewHolder only creates ItemViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemViewHolder).onBind(items.get(position))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ItemViewHolder(
        mainView: View, val adapter: EquipmentAdapter
    ) : RecyclerView.ViewHolder(mainView) {

        private val tvCellItemDes      : TextView  = itemView.findViewById(R.id.tvCellItemDes)
        private val ivEquReturn        : ImageView = itemView.findViewById(R.id.ivEquReturn)
        private val ivCellItemImg      : ImageView = itemView.findViewById(R.id.ivCellItemImg)

        init {
            itemView.setOnClickListener(adapter.listener)
            // The icon is hidden when the holder is created, and onBind never shows it again.
            ivEquReturn.visibility = View.GONE
            ivEquReturn.setOnClickListener(adapter.listener)
            tvCellItemDes.setOnClickListener(adapter.listener)
        }

        fun onBind(item : MEquipment) {
            val s = item.toConsStr()
            tvCellItemDes.text = s
            tvCellItemDes.tag = item
            itemView.tag = item
            val img = item.img
            // An empty img string loads the bundled cons drawable; loading in both branches
            // replaces a recycled row's image.
            if (img.length>0)
                Glide.with(ivCellItemImg.context).load(img).into(ivCellItemImg)
            else
                Glide.with(ivCellItemImg.context).load(R.drawable.cons).into(ivCellItemImg)
        }
    }
}
