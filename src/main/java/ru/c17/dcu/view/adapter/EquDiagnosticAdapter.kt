/*
 * Lists MEquipment for diagnostics, each row with a text line, an image and two buttons, return
 * and open, that appear only when the item has an old_cell. Each holder wires itemView and both
 * buttons to one shared listener. onBind puts the item into the tag of each of these views, so the
 * listener can read the item from whichever view was clicked.
 */
package ru.c17.dcu.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.model.MEquipment

class EquDiagnosticAdapter(
    private val items: ArrayList<MEquipment>,
    private val listener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_equ_diagnostic, parent, false), listener)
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

    class ItemViewHolder(mainView: View, listener : View.OnClickListener
    ) : RecyclerView.ViewHolder(mainView) {

        private val tvCellItemDes      : TextView  = itemView.findViewById(R.id.tvCellItemDes)
        private val bEquReturn         : Button    = itemView.findViewById(R.id.bEquReturn)
        private val bEquCellOpen       : Button    = itemView.findViewById(R.id.bEquCellOpen)
        private val ivCellItemImg      : ImageView = itemView.findViewById(R.id.ivCellItemImg)

        init {
            itemView.setOnClickListener(listener)
            bEquCellOpen.setOnClickListener(listener)
            bEquReturn.setOnClickListener(listener)
        }

        fun onBind(item : MEquipment) {
            tvCellItemDes.text = item.toStrInfo()
            itemView.tag = item
            // An empty img string loads the bundled cons drawable instead; loading in both
            // branches overwrites a recycled row's old image.
            if (item.img.length>0) {
                Glide.with(ivCellItemImg.context).load(item.img).into(ivCellItemImg)
            }
            else {
                Glide.with(ivCellItemImg.context).load(R.drawable.cons).into(ivCellItemImg)
            }

            // Both buttons are tagged even when they end up hidden, so the tags never point to a
            // previous row's item.
            bEquReturn.tag = item
            bEquCellOpen.tag = item
            // Visibility is set in both branches because holders are recycled: a row bound after
            // one with an old_cell would otherwise keep visible buttons. INVISIBLE, unlike GONE,
            // keeps the buttons' space, so row height stays the same.
            if (item.old_cell==null) {
                bEquReturn.visibility = View.INVISIBLE
                bEquCellOpen.visibility = View.INVISIBLE
            }
            else {
                bEquReturn.visibility = View.VISIBLE
                bEquCellOpen.visibility = View.VISIBLE

                bEquReturn.text = str(R.string.return_equipment)
                // old_cell was non-null at the check above; the safe call lets this compile where
                // the property cannot be smart-cast. The label is the open string, a space, then
                // the cell's diagnostic name.
                bEquCellOpen.text = str(R.string.open) + " " + item.old_cell?.getDiagnosticName()
            }
        }
    }
}
