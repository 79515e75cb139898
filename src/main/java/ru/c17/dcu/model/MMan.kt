/*
 * Models a user with role flags, name fields and equipment lists, and decides what equipment they
 * may take. Role checks come from perm_index and the two admin flags. canHaveEqu and canHaveType
 * combine those roles with the item limit, the etypes and allowedEtypes filters, and the pending
 * time-return map equTimeRet. canHaveEqu also writes disableByPrioritet onto the item it checks,
 * so call it before reading that flag.
 */
package ru.c17.dcu.model

import ru.c17.dcu.R
import ru.c17.dcu.app.str

class MMan {

    var id: Long = 0
    var is_admin = false
    var is_local_admin = false
    var can_dia = 0
    var qrMan: String? = null
    var mbu_bind = false
    var rid: Long = 0
    var rname: String = ""
    var mname: String = ""
    var msurname: String = ""
    var mpatronymic: String = ""
    var en_items: String = ""
    var created_at: String = ""
    var updated_at: String = ""
    var etypes: ArrayList<Long> = ArrayList()
    var parcels: ArrayList<MParcels>? = null

    var rigits: ArrayList<MEquipment>? = null
    var equ: ArrayList<MEquipment>? = null

    var equOnHand: ArrayList<MEquipment>? = null

    var allowedEtypes: Map<Long, Int>? = null

    var equTimeRet: HashMap<Long, MEquipment> = HashMap()
    var products: ArrayList<MProduct>? = null
    var selectedInAdapter = false

    var org_id = 0
    var more_one_type = false
    var mbu_bid: Int? = null
    var role_lim_items = 1
    var report_defects = true

    /**
     * Always false when allowedEtypes is null; otherwise true if any owned item has a strictly
     * lower priority, e.g. checked priority 3 with an owned item of priority 1 gives true.
     */
    private fun hasOwnedItemsWithLessPrioritet(checkedTypePrioritet: Int, ownedItems: ArrayList<MEquipment>): Boolean {
        if (allowedEtypes == null)
            return false

        return ownedItems.find { it.priority < checkedTypePrioritet } != null
    }

    data class CheckCanHaveRes(val res: Boolean, val idDescription: Int? = null)

    fun canHaveEqu(checkedEqu: MEquipment, ownedItems: ArrayList<MEquipment>): CheckCanHaveRes {
        /**
         * Reset first so a flag left by an earlier check does not carry over; it is set again only
         * in the allowedEtypes branch.
         */
        checkedEqu.disableByPrioritet = false
        if (isAdmin() || isMaster() || equTimeRet.keys.contains(checkedEqu.id)) //админу и мастеру можно взять все что угодно
            return CheckCanHaveRes(true)

        /**
         * The limit counts owned plus pending time-return items: with role_lim_items 1 and one
         * owned item, 1 + 0 >= 1 denies with the time_return_not_complete text.
         */
        if (ownedItems.size + equTimeRet.keys.size >= role_lim_items)
            return CheckCanHaveRes(false, R.string.time_return_not_complete)

        if (!etypes.contains(checkedEqu.tid))
            return CheckCanHaveRes(false)

        allowedEtypes?.let {
            if (!it.keys.contains(checkedEqu.tid))
                return CheckCanHaveRes(false)
            // Consumables are never flagged; the flag marks the item but does not change the
            // result returned here.
            checkedEqu.disableByPrioritet = !checkedEqu.is_cons && hasOwnedItemsWithLessPrioritet(checkedEqu.priority, ownedItems)
        }

        if (more_one_type)
            return CheckCanHaveRes(true)

        /**
         * Without more_one_type, a type already owned or awaiting time return blocks a second item
         * of it.
         */
        return if (ownedItems.find { it.tid == checkedEqu.tid } != null)
            CheckCanHaveRes(false)
        else
            CheckCanHaveRes(equTimeRet.values.find { it.tid == checkedEqu.tid } == null)
    }

    fun isAdmin(): Boolean = perm_index == ROLE_ADMIN_INDEX
            || is_local_admin
            || perm_index == ROLE_IT_MEN_INDEX || is_admin

    fun isLocalLockedAdmin() = perm_index == ROLE_LOCAL_ADMIN_INDEX && !is_local_admin //cameist

    fun isMaster() = perm_index == ROLE_BOX_MANAGER_INDEX

    fun canUseDiagnostic() = can_dia == 1

    fun isRigidEqu(equ: MEquipment): Boolean {
        rigits?.forEach {
            if (it.id == equ.id)
                return true
        }
        return false
    }

    /**
     * False if any cell holds equipment of type tid, with empty cells skipped; without
     * more_one_type, a pending time-return item of that type also blocks.
     */
    fun canHaveType(tid: Long, cellLst: ArrayList<MCell>): Boolean {
        var canHave = true
        cellLst.forEach {
            val eq = it.equipment
            if (eq == null)
                return@forEach
            if (eq.tid == tid) {
                canHave = false
                return@forEach
            }
        }
        return if (canHave && !more_one_type) equTimeRet.values.find { it.tid == tid } == null else canHave
    }

    var perm_index = 0

    fun toStr(): String {
        var str = ""
        str = "${rname}\n\n"
        str += "$mname $msurname $mpatronymic\n"
        str += str(R.string.label) + " : $mlabel\n\n"
        str += str(if (isAdmin()) R.string.admin else R.string.not_admin) + "; "
        str += str(if (isMaster()) R.string.master else R.string.not_master)
        return str
    }

    var mlabel: String = ""

    fun getProductsCellIds(): Array<Long> {
        return Array(products?.size ?: 0) { i: Int -> products?.get(i)?.cid ?: 0 }
    }

    companion object {
        const val ROLE_SCLAD_MEN_INDEX = -1 //обычний
        const val ROLE_BOX_MANAGER_INDEX = -2 //мастер
        const val ROLE_IT_MEN_INDEX = -3 //ит
        const val ROLE_ADMIN_INDEX = -4 //админ
        const val ROLE_SECURE_INDEX = -5
        const val ROLE_LOCAL_ADMIN_INDEX = -6 //камеист
    }
}
