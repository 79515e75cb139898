/*
 * Keeps an in-memory, timestamped text log shared across the process, with both methods
 * synchronized so that adding and reading never interleave.
 */
package ru.c17.dcu.dc

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DcSystemLog {

    companion object {

        private val logData = ArrayList<String>()

        @Synchronized
        fun addStr(str: String) {
            // Once the log holds more than 20000 lines, it is emptied before the new line is
            // added.
            if (logData.size > 20000) {
                logData.clear()
            }
            val sdf = SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.getDefault())
            val d = sdf.format(Date())
            logData.add("$d $str")
        }

        @Synchronized
        fun getLogData(): String {
            var str = ""
            for (it in logData) {
                str += "$it\n"
            }
            return str
        }

    }

}
