/*
 * Process-wide list of ping traces, wrapped for synchronized access across threads.
 */
package ru.c17.dcu.model

import java.util.Collections

object NetMetrics {
    val traces: MutableList<PingTrace> = Collections.synchronizedList(ArrayList())
}
