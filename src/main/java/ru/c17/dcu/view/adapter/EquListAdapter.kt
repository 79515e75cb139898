/*
 * Lists MEquipment rows with a summary from toLstInfo, an old state text, an image, and edit and
 * show icons. One listener, given at construction, is set once per holder on the row, the text and
 * both icons. onBind copies the bound item into the tag of each of those views, so the listener
 * gets the item from whatever was clicked. Items come from a read-only List that is read by
 * position.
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

class EquListAdapter(
    private val items: List<MEquipment>,
    private val listener : View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_equ_lst, parent, false), listener)
    }

    /**
     * The cast holds because only ItemViewHolder is created above.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemViewHolder).onBind(items.get(position))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ItemViewHolder(
        mainView : View,
        listener : View.OnClickListener
    ) : RecyclerView.ViewHolder(mainView) {

        private val tvCellItemDes      : TextView  = itemView.findViewById(R.id.tvCellItemDes)
        private val tvCellItemState    : TextView  = itemView.findViewById(R.id.tvCellItemState)
        private val ivCellItemImg      : ImageView = itemView.findViewById(R.id.ivCellItemImg)
        private val ivCellItemEdit   : ImageView = itemView.findViewById(R.id.ivCellItemEdit)
        private val ivCellItemShow   : ImageView = itemView.findViewById(R.id.ivCellItemShow)

        init {
            itemView.setOnClickListener(listener)
            tvCellItemDes.setOnClickListener(listener)
            ivCellItemEdit.setOnClickListener(listener)
            ivCellItemShow.setOnClickListener(listener)
        }

        fun onBind(item : MEquipment) {
            tvCellItemDes.text    = item.toLstInfo()
            // This is written on every bind so that a recycled row never keeps the previous item's
            // state text.
            tvCellItemState.text  = item.estat_des_old
            // There are four tags, one for each view that gets the listener in init. A clickable
            // view added later needs its own tag here, or the listener would see a stale item.
            itemView.tag = item
            ivCellItemEdit.tag = item
            ivCellItemShow.tag = item
            tvCellItemDes.tag = item
            // An empty img string falls back to the cons drawable; loading in both cases replaces
            // a recycled row's image.
            if (item.img.length>0)
                Glide.with(ivCellItemImg.context).load(item.img).into(ivCellItemImg)
            else
                Glide.with(ivCellItemImg.context).load(R.drawable.cons).into(ivCellItemImg)
        }
    }
}
