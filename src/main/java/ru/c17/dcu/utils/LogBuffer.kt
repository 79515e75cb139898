/*
 * Keeps recent log lines in memory as one timestamped text, only while system logs are enabled in
 * settings.
 */
package ru.c17.dcu.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.ixdaza.core_settings.LocalSettings

object LogBuffer {
    private const val MAX_SIZE = 20000
    private val logs = StringBuilder()
    private val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    // Called from the UI, IO and board threads alike.
    @Synchronized
    fun add(tag: String, message: String) {
        if (!LocalSettings.DcSettings.isSystemLogsEnabled()) return
        // sdf is shared and not thread-safe, which @Synchronized covers.
        val time = sdf.format(Date())
        val entry = "$time | $tag | $message\n"
        logs.append(entry)
        // Past 20000 characters the oldest 6666 are dropped, possibly mid-entry; at 20050, 13384
        // remain.
        if (logs.length > MAX_SIZE) {
            logs.delete(0, 6666)
        }
    }

    @Synchronized
    fun get(): String = logs.toString()

    @Synchronized
    fun clear() {
        logs.clear()
    }
}
