/*
 * Takes loaded blocks and, if this request's block id still matches the presenter's, makes the
 * first block current, tells any block listener, records its id with DcApi and refreshes the block
 * name when it changed.
 */
package ru.c17.dcu.presenter

import ru.c17.dcu.dc.DcApi
import ru.c17.dcu.dc.DcBlock
import ru.c17.dcu.model.MBlock

/**
 * Обработчик загрузки блоков
 */
class CurrentBlockListener(
    private val currentBlockId: String,
    private val presenter: RootPresenter
) : DcBlock.IBlockLoad {
    override fun onBlockLoad(blocks: ArrayList<MBlock>) {
        if (blocks.isNotEmpty()) {
            // An answer for a block id the presenter has since moved away from is dropped, so it
            // cannot replace the current block.
            if (currentBlockId == presenter.blockId) {
                presenter.currentBlock = blocks[0]

                // Если задан слушатель загрузки блока, вызываем его
                presenter.getBlockListener?.onBlockLoad(blocks[0])

                // Обновляем состояние
                DcApi.setBlockId(presenter.currentBlock!!.id)

                if (presenter.currentBlock!!.name != presenter.blockStr) {
                    presenter.updateBlockName(presenter.currentBlock!!.id, presenter.currentBlock!!.name)
                }
            }
        }
    }
}
