package ru.c17.dcu.presenter

import android.os.Handler
import android.os.Looper
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import ru.c17.dcu.R
import ru.c17.dcu.app.str
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.model.MCell
import ru.c17.dcu.utils.CellOpenCallback
import ru.c17.dcu.view.fragments.worker.ITakeItemWorker

class TakeItemWorkerPresenter(val scope: CoroutineScope) : AbstractPresenter(scope), IScanner, IPresenter {

    private var view: ITakeItemWorker? = null
    private var block_pos: Int? = null
    private var hasOpenedCell: Boolean = false

    override fun take(v: Any) {
        this.view=v as ITakeItemWorker
        rootPresenter.setScanner(this)
        val params=rootPresenter.params["take-item-close"] as Array<*>
        //0 string
        //1 block_pos (int)
        //2 cell id (long), booked for the quick reopen
        //3..5 flags (boolean)
        block_pos=params[1] as Int
        view?.setText(params[0] as String)
        view?.hideBackButton(rootPresenter.isDiagnosticMode)
        val cellId=params[2] as Long
        val isQuickOpen=params[3] as Boolean
        val isOwnItem=params[4] as Boolean
        val allCellsAreClosed=params[5] as Boolean
        val isProductBlock=rootPresenter.currentBlock?.isProductBlock() ?: false

        // The take time is recorded only when all three flags are false and the block is not a
        // product block. Otherwise it is removed only when isQuickOpen is true. If only isOwnItem
        // or allCellsAreClosed is set, the stored time is left as it is.
        if (!isQuickOpen && !allCellsAreClosed && !isOwnItem && !isProductBlock) {
            rootPresenter.addCurrentMenToTakeTimeRepository(cellId)
        } else {
            if (isQuickOpen) {
                rootPresenter.removeCurrentMenToTakeTimeRepository()
            }
        }
    }

    override fun remove() {
        rootPresenter.removeScanner(this)
        view=null
        // Resetting the flag lets the next take() open a cell again.
        hasOpenedCell=false
    }

    override fun onChangeCellStates() {
        // block_pos is set in take(), so this throws if cell states change before take() has run.
        val cell= rootPresenter.findCellByBlockPos(block_pos!!)
        val isClosed=cell!=null && cell.isClosed()
        if (isClosed) {
            rootPresenter.showScreen("default", null)
        }
    }

    private fun tryOpenLatestBusyAcbCell(skipCellId: Long? = null) {
        // 1) Вывод ячеек (если включён фильтр по организации)
        val allCells: ArrayList<MCell> = ArrayList(rootPresenter.cells!!)
        // With the org filter on and no current man, no cell matches and nothing is opened.
        val cellsToSearch: List<MCell> = if (rootPresenter.customProjectData.isEnableOrgsFilterMode()) {
            allCells.filter { cell ->
                rootPresenter.currentMen?.let { men ->
                    cell.org_id == men.org_id
                } ?: false
            }
        } else {
            allCells
        }

        // 2) Формат даты: "yyyy-MM-dd HH:mm:ss"
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        // 3) Флаг: если ячейка уже открыта функцией — выходим

        if (hasOpenedCell) return
        // The flag is set before any cell is chosen, so a call that finds no cell still blocks
        // later calls until remove() clears it.
        hasOpenedCell = true

        // 4) Фильтрация пустых и заданной ячейки, которую пропускаем
        val filtered = cellsToSearch.filter { cell ->
            !cell.loaded_at.isNullOrBlank() && (skipCellId == null || cell.id != skipCellId)
        }

        // 5) Поиск ячейки с самой ранней loaded_at
        val latestCell = filtered.minByOrNull { cell ->
            try {
                // Every timestamp is read in the same UTC zone, so the order between cells does
                // not depend on the device time zone.
                LocalDateTime.parse(cell.loaded_at, formatter)
                    .atZone(ZoneOffset.UTC)
                    .toInstant()
                    .toEpochMilli()
            } catch (_: Exception) {
                // An unparsable loaded_at becomes 0, which sorts before every real timestamp, so
                // such a cell is picked first.
                0L
            }
        } ?: return

        // 6) Открываем эту ячейку, результат обрабатывается в колбеке
        rootPresenter.openCell(
            latestCell.block_pos,
            object : CellOpenCallback(latestCell.block_pos, s) {
                override fun onCellOpen(res: Boolean, msg: String?) {
                    val ltp: Int = MCell.TAKE_ACB_WORKER
                    val str_d = str(R.string.took_acb)
                    var estat_color = MCell.getColorFromState(latestCell.cb_state)
                    var estat_des = MCell.getDescriptionFromState(latestCell.cb_state)
                    var estat_color_old = MCell.getColorFromState(3)
                    var estat_des_old = MCell.getDescriptionFromState(3)
                    val toastStr = str(R.string.take_acb)
                        .replace("\$\$", latestCell.block_pos.toString())
                    view?.setText(toastStr)

                    uploadLogOpenCellAcbMode(latestCell, str_d, estat_des, estat_color, estat_des_old, estat_color_old, ltp)

                    // Если ячейка не закрыта, через 3 секунды возвращаемся на главный экран
                    if (!latestCell.isClosed()) {
                        // The post goes to the main looper whatever thread runs the callback. It
                        // uses latestCell.isClosed as it stands when the callback fires.
                        Handler(Looper.getMainLooper()).postDelayed({
                            rootPresenter.showScreen("default", null)
                        }, 3000)
                    }
                }
            }
        )
    }

    fun uploadLogOpenCellAcbMode(
        cell: MCell, openText: String, estat_des: String, estat_color: String,
        estat_des_old: String, estat_color_old: String, ltp: Int
    ) {
        // -1 is logged as the man id when no one is current.
        val menId = rootPresenter.currentMen?.id ?: -1L
        val text = (rootPresenter.currentMen?.rname ?: "???") + " " + (rootPresenter.currentMen?.mname
            ?: "???") + " " + (rootPresenter.currentMen?.msurname
            ?: "???") + " " + str(R.string.label2) + ": " + DcLog.toMenLinkLabel(
            rootPresenter.currentMen?.mlabel ?: "???",
            cell.block,
            menId
        ) + " " + DcLog.toCellLink(
            str(R.string.cell) + ": " + cell.block_pos, cell.id
        ) + " " + openText

        DcLog.uploadLog(
            rootPresenter.s, cell.block,
            menId,
            0,
            0,
            cell.id,
            ltp,
            text,
            estat_des,
            estat_color,
            estat_des_old,
            estat_color_old,
            null
        )
    }

    override fun onClick(id: Int, tag: Any?) {
        when(id) {
            R.id.fabGetItemAndCloseCellExit->{
                rootPresenter.showScreen("default", null)
            }

        }
    }

    override fun drop() {}
}
