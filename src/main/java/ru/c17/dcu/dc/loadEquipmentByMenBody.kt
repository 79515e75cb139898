/*
 * Fetches the equipment for user uid, logs the raw response and passes the parsed list, unsorted,
 * to the listener on the main thread.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import ru.c17.dcu.utils.LogBuffer
import ru.c17.dcu.utils.StringLoader

internal suspend fun loadEquipmentByMenBody(uid: Long, listener:DcEqu.IEquipmentsLoad) = coroutineScope {
    val res=StringLoader.getRequest(DcApi.api()+"/equipment-by-man/$uid",DcApi.headers())
    val j= DcCell.parseEquipment(DcApi.dataArr(res))
    LogBuffer.add("loadEquipmentByMen","$res")
    launch(Dispatchers.Main) { listener.onEquipmentsLoad(j) }
}
