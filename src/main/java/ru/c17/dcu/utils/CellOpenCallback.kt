/*
 * Waits for one numbered cell to report open. Construction starts a timer on the main dispatcher
 * that reports failure once the pause ends. check, fed with cell states, reports success and
 * cancels the timer if the cell shows open first. The job's active state decides which outcome
 * wins, so only the first one is reported.
 */
package ru.c17.dcu.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class CellOpenCallback(val number: Int, s: CoroutineScope) {
    private var pauseMs = 500
    private var job: Job? = null

    init {
        job = s.launch(Dispatchers.Main) {
            // pauseMs is read only when the coroutine first runs, so setPause changes the timeout
            // only if it is called before then.
            delay(pauseMs.toLong())
            onCellOpen(false)
        }
    }

    abstract fun onCellOpen(res: Boolean, msg: String? = null)

    fun setPause(p: Int) {
        pauseMs = p
    }

    fun check(data: Array<Int>) {
        // number is 1-based, so number 3 reads data[2]; the value 1 means open. Reported once.
        if (job?.isActive == true && (number <= data.size) && (data[number - 1] == 1)) {
            job?.cancel()
            onCellOpen(true)
        }
    }
}
