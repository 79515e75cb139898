/*
 * Shows MEquipment rows in a RecyclerView, each with a text line from toStrInfo, an image and an
 * optional return icon. Every holder shares one click listener, and onBind stores the bound item
 * in view tags so that the listener can tell which row was clicked. The extFunc flag decides
 * whether the return icon is shown and tagged.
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

/**
 * The items list is read by position on every bind; the list only reflects changes after the
 * caller notifies the adapter.
 */
class EquAdapter(
    private val items: ArrayList<MEquipment>,
    private val extFunc: Boolean,
    private val listener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(extFunc, LayoutInflater.from(parent.context).inflate(R.layout.item_equ, parent, false), listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemViewHolder).onBind(items.get(position))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ItemViewHolder(private val extFunc: Boolean,
                         mainView: View, listener : View.OnClickListener
    ) : RecyclerView.ViewHolder(mainView) {

        private val tvCellItemDes      : TextView  = itemView.findViewById(R.id.tvCellItemDes)
        private val ivEquReturn        : ImageView = itemView.findViewById(R.id.ivEquReturn)
        private val ivCellItemImg      : ImageView = itemView.findViewById(R.id.ivCellItemImg)

        /**
         * Listeners and icon visibility depend only on constructor values, so they are set once
         * per holder and survive recycling.
         */
        init {
            itemView.setOnClickListener(listener)
            ivEquReturn.visibility = (if (extFunc) View.VISIBLE else View.GONE)
            ivEquReturn.setOnClickListener(listener)
            tvCellItemDes.setOnClickListener(listener)
        }

        fun onBind(item : MEquipment) {
            tvCellItemDes.text = item.toStrInfo()
            // The listener receives the clicked View, so each clickable view carries the item in
            // its tag; a recycled row would otherwise expose the previous item.
            itemView.tag = item
            tvCellItemDes.tag = item
            // An empty img string falls back to the bundled cons drawable; loading in both
            // branches also replaces the previous item's image in a recycled holder.
            if (item.img.length>0)
                Glide.with(ivCellItemImg.context).load(item.img).into(ivCellItemImg)
            else
                Glide.with(ivCellItemImg.context).load(R.drawable.cons).into(ivCellItemImg)
            // The icon is tagged only when extFunc makes it visible.
            if (extFunc) ivEquReturn.tag = item
        }
    }
}
