/*
 * Decides whether an action is locked at a given moment. actionType picks the rule, and every
 * time-based rule checks the inclusive window tStart..tEnd; any actionType other than 0 to 4 never
 * locks.
 */
package ru.c17.dcu.data.model

data class MWorkRest(var actionType: Int, var tStart:Long, var tEnd: Long) {

    private fun inTime(time: Long): Boolean {
        return time in tStart..tEnd;
    }

    /**
     * Type 0 locks anything inside the window, 1 only take actions, 2 only non-take actions and 4
     * only temporary returns. For example, with tStart=100, tEnd=200, time=200, type 1 and
     * isTakeAction true, the result is true because the range includes its end.
     */
    fun isLockByTime(isTakeAction: Boolean, isTempReturn:Boolean, time: Long): Boolean {
        var mResult = false;
        when (actionType) {
            0 -> { mResult = inTime(time);  }
            1 -> {
                if (isTakeAction && inTime(time)) {
                    mResult = true;
                }
            }
            2 -> {
                if (!isTakeAction && inTime(time)) {
                    mResult = true;
                }
            }
            3 -> { mResult = true; } // locked regardless of time
            4 -> {
                if (isTempReturn && inTime(time)) {
                    mResult = true;
                }
            }
        }
        return mResult;
    }

}
