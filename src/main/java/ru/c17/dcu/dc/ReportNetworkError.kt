/*
 * Reports a failed Acb update with a fixed no-response message.
 */
package ru.c17.dcu.dc

fun reportNetworkError(listener: DcCell.IAcbUpdate) {
  listener.onAcbUpdate(false, "Network error: server did not respond")
}
