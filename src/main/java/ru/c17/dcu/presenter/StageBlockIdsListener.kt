/*
 * Replaces the presenter's stage block ids with the loaded ones; clearing first keeps ids from
 * earlier loads out.
 */
package ru.c17.dcu.presenter

import ru.c17.dcu.dc.DcBlock

/**
 * Обработчик загрузки блоков этапов
 */
class StageBlockIdsListener(private val presenter: RootPresenter) : DcBlock.IBlockStageLoad {
    override fun onBlockStageLoad(ids: ArrayList<Long>) {
        presenter.stageBlockIds.clear()
        presenter.stageBlockIds.addAll(ids)
    }
}
