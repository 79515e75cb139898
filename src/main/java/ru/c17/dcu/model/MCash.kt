/*
 * Caches men, their owned equipment, failure types and cells in memory. Owned equipment lists are
 * keyed by the man's label, so lookups by equipment label scan every list. Adding owned equipment
 * only works for a man who was first stored with setMen, and findMenLabelByEquLabel likewise
 * reports only owners present in the men cache.
 */
package ru.c17.dcu.model

class MCash {

    private val menCash = hashMapOf<String, MMan>()
    private val equCash = hashMapOf<String, ArrayList<MEquipment>>()
    private val ftCash = arrayListOf<MFailureType>()
    private val acbCash = hashMapOf<String, MCell>()

    fun updateFailureType(data: ArrayList<MFailureType>) {
        // Refills the existing list in place, so a list already handed out by getFailureType sees
        // the new contents.
        ftCash.apply {
            clear()
            addAll(data)
        }
    }

    fun getFailureType() = ftCash

    fun setMen(men: MMan) {
        menCash[men.mlabel] = men
    }

    fun getMen(label: String) = menCash[label]

    /**
     * The list object itself is stored, so later removals or additions here also change the
     * caller's list.
     */
    fun setOwnedEquList(menLabel: String, equList: ArrayList<MEquipment>) {
        equCash[menLabel] = equList
    }

    fun findEquByLabels(menLab: String, equLab: String): MEquipment? {
        equCash[menLab]?.let {
            if (it.isNotEmpty()) {
                for (eq in it) {
                    if (eq.label == equLab)
                        return eq
                }
            }
        }
        return null
    }

    /**
     * Search order follows HashMap iteration, so when more than one man holds the same label,
     * which match is returned is unspecified.
     */
    fun findEquByLabel(equLab: String): MEquipment? {
        equCash.forEach{
            it.value.forEach { eq ->
                if (eq.label == equLab) {
                    return eq
                }
            }
        }
        return null
    }

    fun findMenLabelByEquLabel(label: String): String? {
        var res: String? = null
        for (entry in equCash) {
            if (entry.value.any{it.label == label}) {
                res = entry.key
                break
            }
        }
        // An owner found among the equipment lists is ignored unless that man is also in menCash.
        return if (res != null && menCash.containsKey(res)) res else null
    }

    fun getOwnedEquList(label: String) = equCash[label]

    fun removeFromOwnedByLabel(equLab: String) {
        val menLabel = findMenLabelByEquLabel(equLab)
        menLabel?.let {
            equCash[it]?.let {list ->
                for (eq in list) {
                    if (eq.label == equLab) {
                        // Breaking right after remove() avoids continuing to iterate over a list
                        // that was just modified.
                        list.remove(eq)
                        break
                    }
                }
            }
        }
    }

    /**
     * Any existing entry with the same label is replaced, so the item ends up last and appears
     * only once.
     */
    fun addOwnedEqu(menLab: String, equ: MEquipment) {
        if (menCash.containsKey(menLab)) {
            if (!equCash.containsKey(menLab))
                equCash[menLab] = arrayListOf()
            equCash[menLab]?.let {
                val inList = it.firstOrNull{itEq -> itEq.label == equ.label }
                if (inList != null) {
                    it.remove(inList)
                }
                it.add(equ)
            }
        }
    }

    /**
     * Men come first, followed by every owned equipment item.
     */
    fun getDebugItems(): ArrayList<Any> {
        val result = arrayListOf<Any>()
        result.addAll(menCash.values)
        equCash.forEach { result.addAll(it.value) }

        return result
    }

}
