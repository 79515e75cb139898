/*
 * Binds MCell entries to table rows showing a cell's position, door state, size or lock state, and
 * contents, or a formatted charge report for battery blocks. The mode flags are fixed when the
 * adapter is built and passed into each holder: init sets which views appear for that mode, and
 * onBind fills them for each cell. updateByCell patches the door and battery fields of one cell in
 * place and refreshes its row, while setItems swaps the whole list. Clicks on a row or its edit
 * icon go to one shared listener, which can read the cell from the view tag set in onBind.
 */
package ru.c17.dcu.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.util.Locale
import ru.c17.dcu.R
import ru.c17.dcu.app.app
import ru.c17.dcu.app.str
import ru.c17.dcu.model.MCell

/**
 * items is a var so that setItems can replace the list reference, and the adapter always reads
 * from whichever list was set last.
 */
class CellAdapter(
    private var items: List<MCell>,
    private val listener: View.OnClickListener,
    private val modeIsLock: Boolean,
    private val modeIsBusy: Boolean,
    private val modeIsNotWorking: Boolean,
    private val modeIsFree:Boolean,
    private val modeIsAcb:Boolean,
    private val asTypeView: Boolean,
    private val isAcbBlock:Boolean = false,
    private val isOpenedFromBusyScreen: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cell, parent, false)
        return ItemViewHolder(
            view,
            listener,
            modeIsLock,
            modeIsBusy,
            modeIsNotWorking,
            modeIsFree,
            modeIsAcb,
            asTypeView,
            isAcbBlock,
            isOpenedFromBusyScreen
            )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder as ItemViewHolder).onBind(item)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Finds the first cell with the same id, copies only dst and battery onto it and refreshes
     * that one row. Other fields of the given cell are ignored, and an id that is not in the list
     * changes nothing. Because the stored MCell object itself is changed, the caller's list sees
     * the new values too.
     */
    fun updateByCell(cell: MCell) {
        for (i in items.indices) {
            if (items[i].id == cell.id) {
                items[i].dst = cell.dst

                items[i].battery = cell.battery

                notifyItemChanged(i)

                break
            }
        }
    }

    /**
     * Stores the given list without copying it and redraws every row, since no per-item difference
     * is computed.
     */
    fun setItems(newItems: List<MCell>) {
        this.items = newItems
        notifyDataSetChanged()
    }

    /**
     * Each holder keeps the flags it was created with, so the visibility set up in init matches
     * the adapter that built it; modeIsBusy is used only inside init.
     */
    class ItemViewHolder(
        mainView: View,
        private val listener: View.OnClickListener,
        private val modeIsLock: Boolean,
        modeIsBusy: Boolean,
        private val modeIsNotWorking: Boolean,
        private val modeIsFree: Boolean,
        private val modeIsAcb: Boolean,
        private val asTypeView: Boolean,
        private val isAcbBlock: Boolean,
        private val isOpenedFromBusyScreen: Boolean
    ) : RecyclerView.ViewHolder(mainView) {
        private val styleGray2 = itemView.resources.getColor(
            R.color.styleGray2, null
        )
        private val styleTintBlue = itemView.resources.getColor(
            R.color.styleTintBlue, null
        )
        private val tvCellItemCellSize = itemView.findViewById<TextView>(R.id.tvCellItemCellSize)
        private val tvCellItemDes = itemView.findViewById<TextView>(R.id.tvCellItemDes)
        private val tvCellNumber = itemView.findViewById<TextView>(R.id.tvCellNumber)
        private val tvCellOpenStatus = itemView.findViewById<TextView>(R.id.tvCellOpenStatus)
        private val ivCellEditEquipment = itemView.findViewById<ImageView>(R.id.ivCellEditEquipment)
        private val ivCellEditImg = itemView.findViewById<ImageView>(R.id.ivCellEditImg)

        init {
            itemView.setOnClickListener(listener)
            ivCellEditEquipment.setOnClickListener(listener)

            // The edit icon exists only in busy or not-working mode, though it is wired to the
            // listener in every mode.
            if (modeIsBusy || modeIsNotWorking) {
                ivCellEditEquipment.visibility = View.VISIBLE
            } else {
                ivCellEditEquipment.visibility = View.GONE
            }

            val height = itemView.resources.getDimension(R.dimen.pad340).toInt()

            // Replaces the inflater's layout params with TableRow params that use the pad340
            // dimension as the fixed row height.
            itemView.layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                height
            )

            tvCellNumber.visibility = if (asTypeView) View.GONE else View.VISIBLE

            tvCellOpenStatus.visibility = if (asTypeView) View.GONE else View.VISIBLE

            // The size or lock label appears only in lock mode and only when rows are not shown as
            // a type view.
            tvCellItemCellSize.visibility =
                if ( !asTypeView && modeIsLock ) View.VISIBLE else View.GONE
        }

        @SuppressLint("SetTextI18n")
        fun onBind(item: MCell) {
            // Both click targets carry the cell, so the shared listener can tell which cell was
            // tapped from either view.
            ivCellEditEquipment.tag = item
            itemView.tag = item

            // The image is loaded only for equipment with a non-empty img. Otherwise the view is
            // hidden, so a recycled holder does not keep showing the previous cell's picture.
            if ( item.equipment != null && item.equipment?.img != null && item.equipment?.img!!.isNotEmpty() ) {
                ivCellEditImg.visibility = View.VISIBLE
                Glide.with(ivCellEditImg.context).load(item.equipment?.img).into(ivCellEditImg)
            } else {
                ivCellEditImg.visibility = View.GONE
            }

            tvCellNumber.text = "${item.block_pos}"

            // Any dst value other than DST_OPEN or DST_CLOSE, including an unknown code, gets the
            // error text and background.
            when (item.dst) {
                MCell.DST_OPEN -> {
                    tvCellOpenStatus.text = R.string.cell_open_status_open.str()
                    tvCellOpenStatus.setTextColor(styleTintBlue)

                    tvCellOpenStatus.setBackgroundResource(R.drawable.style_bcgr6)
                }
                MCell.DST_CLOSE -> {
                    tvCellOpenStatus.text = R.string.cell_open_status_close.str()
                    tvCellOpenStatus.setTextColor(styleGray2)

                    tvCellOpenStatus.setBackgroundResource(R.drawable.style_bcgr5)
                }
                else -> {
                    tvCellOpenStatus.text = R.string.cell_open_status_error.str()
                    tvCellOpenStatus.setTextColor(styleGray2)

                    tvCellOpenStatus.setBackgroundResource(R.drawable.style_bcgr2)
                }
            }

            // In lock mode the label shows the is_lock state; in every other mode it shows
            // getCellSizeStr.
            if (modeIsLock) {
                tvCellItemCellSize.text =
                    (if (item.is_lock) R.string.cell_is_lock else R.string.cell_is_unlock).str()
            } else {
                tvCellItemCellSize.text = item.getCellSizeStr()
            }

            // The description is chosen in priority order: the fixed ACB text in ACB mode, then
            // the battery report for ACB blocks, then the normal contents text.
            if (modeIsAcb) {
                tvCellItemDes.text = itemView.context.getString(R.string.cell_acb)
            } else if (isAcbBlock) {
                // status is null when the cell has no battery. Both null and any unlisted status
                // fall through to the cell_empty text.
                val status = item.battery?.batteryStatus
                val tvStatus = when {
                    status == MCell.BAT_STATUS_CELL_EMPTY -> itemView.context.getString(R.string.cell_empty)

                    status == MCell.BAT_STATUS_CELL_INIT_FAIL -> itemView.context.getString(R.string.cell_init_error)
                    status == MCell.BAT_STATUS_CELL_PRECHARGE -> itemView.context.getString(R.string.cell_precharge)
                    status == MCell.BAT_STATUS_CELL_FAST_CHARGE -> itemView.context.getString(R.string.cell_fast_charge)
                    status == MCell.BAT_STATUS_CELL_FULLY_CHARGED -> itemView.context.getString(R.string.cell_fully_charged)
                    status == MCell.BAT_STATUS_CELL_ERR_TEMP -> itemView.context.getString(R.string.cell_temp_error)
                    else -> itemView.context.getString(R.string.cell_empty)
                }

                // The status line gets bold 20sp spans with exclusive bounds, so text appended
                // after it does not pick up the bold style or the larger size.
                val span = SpannableStringBuilder()
                val begin = span.length
                span.append(tvStatus)
                val end = span.length
                span.setSpan(
                    StyleSpan(Typeface.BOLD),
                    begin,
                    end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                span.setSpan(AbsoluteSizeSpan(20, true), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


                // A missing battery gives a null status, which is not equal to
                // BAT_STATUS_CELL_EMPTY, so this block still runs. The battery lines are then
                // skipped by appendInfo, but the temperature line still shows 0.0 because of the
                // fallback below.
                if (item.battery?.batteryStatus != MCell.BAT_STATUS_CELL_EMPTY) {
                    // Raw temperature may come in tenths of kelvin, kelvin or tenths of a degree
                    val tempC = item.battery?.temperature?.toDouble()?.let {
                        // Worked values: 2981 goes to 298.1 − 273.15 ≈ 24.95; 298 goes to 24.85;
                        // 150 goes to 15.0; and 25 stays 25.
                        return@let when {
                            it > 2000 -> it / 10 - 273.15
                            it > 200 -> it - 273.15
                            it > 80 -> it / 10
                            else -> it
                        }
                    } ?: 0.0

                    // Uses the device locale, so the single decimal may be printed with a comma
                    // instead of a dot.
                    val tempStr = String.format(Locale.getDefault(), "%.1f", tempC)


                    // Converts millivolts to a stepped percentage. For example, 3800 mV is 3.8 V,
                    // which is below 3.85 but at least 3.75, so it gives 50; any value under 3500
                    // mV gives 0.
                    fun voltageToPercent(mv: Int): Int {
                        val v = mv.toDouble() / 1000.0   // перевод в вольты

                        return when {
                            v >= 4.20 -> 100
                            v >= 3.85 -> 75
                            v >= 3.75 -> 50
                            v >= 3.70 -> 40
                            v >= 3.60 -> 25
                            v >= 3.50 -> 15
                            else -> 0
                        }
                    }


                    // Skips a null value entirely, so no empty label is shown. Otherwise it
                    // appends a new line "label: value" and sizes only that line at 18sp.
                    fun appendInfo(
                        span: SpannableStringBuilder,
                        context: Context,
                        resId: Int,
                        value: Any?
                    ) {
                        value?.let {
                            val from = span.length
                            val text = "\n${context.getString(resId)}: $it"
                            span.append(text)
                            val to = span.length

                            span.setSpan(
                                AbsoluteSizeSpan(18, true),
                                from,
                                to,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }

                    // Lines are appended in a fixed order: percent, serial, temperature, voltage,
                    // current.
                    appendInfo(
                        span,
                        itemView.context,
                        R.string.battery_percent,
                        item.battery?.let { "${voltageToPercent(it.voltage)} %" }
                    )

                    appendInfo(
                        span,
                        itemView.context,
                        R.string.serial_number,
                        item.battery?.serial
                    )

                    appendInfo(
                        span,
                        itemView.context,
                        R.string.temperature,
                        "$tempStr °C"
                    )

                    appendInfo(
                        span,
                        itemView.context,
                        R.string.bat_voltage,
                        item.battery?.let { "${it.voltage} mV" }
                    )

                    appendInfo(
                        span,
                        itemView.context,
                        R.string.current,
                        item.battery?.let { "${it.currentCurrent} mA" }
                    )
                }

                tvCellItemDes.text = span
                // Returning here skips the busy-screen handling at the end of onBind and the
                // clickable and alpha reset below. ACB-block rows therefore keep whatever state
                // the holder last had.
                return
            } else {
                // A recycled holder may still be dimmed and unclickable from a reserved item.
                itemView.isClickable = true
                itemView.alpha = 1f
                if (item.product != null) {
                    // If no user is current, currentMen?.id is null, so any product whose uid is
                    // not null counts as not yours.
                    val notYours = item.product?.uid != app().rootPresenter.currentMen?.id

                    val des = if (notYours) R.string.not_your_item.str() else ""

                    tvCellItemDes.text = R.string.products.str() + des

                } else if (item.hasParcel()) {
                    // A parcel counts as not yours whenever the current user has no parcels or
                    // there is no current user; the user's parcels are not matched against this
                    // cell.
                    val notYours = app().rootPresenter.currentMen?.parcels.isNullOrEmpty()

                    val des = if (notYours) R.string.not_your_item.str() else ""

                    tvCellItemDes.text = R.string.has_parcel.str() + des

                } else if (item.isBusy()) {
                    tvCellItemDes.text = R.string.is_busy.str()

                } else if (item.equipment != null && ( item.equipment == null || item.men == null )) {
                    // Not-working mode uses the short not-working text. Otherwise the full text is
                    // used in normal rows and the short text in type-view rows.
                    val equStr: String? = if (modeIsNotWorking)
                        item.equipment?.toLiteStrNotWorking() else {
                        if (!asTypeView) item.equipment?.toStr() else item.equipment?.toLiteStr()
                    }

                    tvCellItemDes.text = equStr

                } else {
                    // A cell whose equipment is reserved by a person is shown as reserved, with
                    // the equipment and the person's name. In free mode that row is also dimmed
                    // and made unclickable.
                    if (modeIsFree && item.equipment != null && item.men != null) {
                        tvCellItemDes.text = "${R.string.reserve.str()}: ${item.equipment?.tname} ${item.equipment?.tmodel} ${R.string.take2.str()} ${item.men?.msurname} ${item.men?.mname}"
                        itemView.isClickable = false
                        itemView.alpha = 0.5f
                    } else {
                        // A closed cell in an ACB block, as seen through the root presenter's
                        // current block, is shown as busy rather than empty.
                        if (item.dst == MCell.DST_CLOSE && app().rootPresenter.currentBlock?.isAcbBlock() == true) {
                            tvCellItemDes.text = R.string.is_busy.str()
                        } else {
                            tvCellItemDes.text = R.string.cell_is_empty.str()
                            itemView.isClickable = true
                            itemView.alpha = 1f
                        }
                    }
                }
            }


          // On the busy screen, non-working equipment is dimmed and both click targets are
          // detached. Working equipment, or none, restores them, because recycled holders may
          // still carry a detached state.
          if ( isOpenedFromBusyScreen ) {
              // A null is_work, which includes having no equipment, is treated the same as
              // working, so the row stays fully visible and clickable.
              when(item.equipment?.is_work){
                  false -> {
                      itemView.alpha = 0.5f
                      itemView.setOnClickListener(null)
                      ivCellEditEquipment.setOnClickListener(null)
                  }
                  true, null -> {
                      itemView.alpha = 1f
                      itemView.setOnClickListener(listener)
                      ivCellEditEquipment.setOnClickListener(listener)
                  }
              }
          }
        }
    }
}

/**
 * Resolves a string resource id through the app's str helper, so the bind code can write
 * R.string.x.str().
 */
private fun Int.str() = str(this)
