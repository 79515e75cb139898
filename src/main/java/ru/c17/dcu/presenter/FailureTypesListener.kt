/*
 * Hands loaded failure types to the presenter's data cache; a null or empty answer leaves the
 * cached types as they were.
 */
package ru.c17.dcu.presenter

import ru.c17.dcu.dc.DcFailureType
import ru.c17.dcu.model.MFailureType

/**
 * Обработчик получения типов отказов
 */
class FailureTypesListener(
    private val presenter: RootPresenter
) : DcFailureType.IFailureType {
    override fun onFailureTypes(items: ArrayList<MFailureType>?) {
        if (items != null && items.isNotEmpty()) {
            presenter.dataCash.updateFailureType(items)
        }
    }
}
