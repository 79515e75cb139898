/*
 * Runs the commands from a remote-control answer in list order against the root presenter. Several
 * commands can arrive together, and each runs in turn, so "unlock" followed by "home" both apply.
 */
package ru.c17.dcu.presenter

import kotlin.jvm.internal.Ref
import ru.c17.dcu.dc.DcLog
import ru.c17.dcu.dc.DcRemote
import ru.c17.dcu.dc.DcSystemLog
import ru.c17.dcu.model.MCell

/**
 * Обработчик ответов от удаленного управления
 */
class RemoteLoadListener(
    private val presenter: RootPresenter,
    private val id: String,
    private val isRequestInProgress: Ref.BooleanRef
) : DcRemote.IComRemoteLoad {
    override fun onComRemoteLoad(items: ArrayList<String>) {
        // Cleared first, so a command that throws cannot leave it set. The commands run on Main,
        // where the next request is made, so none starts before they end.
        isRequestInProgress.element = false
        for (item in items) {
            // Command strings that match no branch are ignored.
            when (item) {
                "log" -> {
                    // Uploads the system log data with normal importance under this listener's id;
                    // id must be numeric text, since toLong throws otherwise.
                    DcLog.uploadLog(
                        presenter.s,
                        id.toLong(),
                        0L,
                        0L,
                        0L,
                        0L,
                        MCell.IMPORTANCE_NORMAL,
                        DcSystemLog.getLogData(),
                        "",
                        "",
                        "",
                        ""
                    )
                }
                "cd-update" -> {
                    // Reloads the custom project data.
                    presenter.updateCustomProjectData()
                }
                "block-update" -> {
                    // Reloads the current block.
                    presenter.updateCurrentBlock()
                }
                "home" -> {
                    presenter.showScreen("default", null)
                }
                "kill" -> {
                    // "kill" unlocks before closing the view, while "unlock" only changes the lock
                    // state and leaves the view open.
                    presenter.changeLockState(false)
                    presenter.view?.close()
                }
                "unlock" -> {
                    presenter.changeLockState(false)
                }
            }
        }
    }
}
