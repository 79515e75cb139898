package ru.c17.dcu.dc

// A null message means the update succeeded
fun reportAcbMessage(listener: DcCell.IAcbUpdate, msg: String?) {
  // Any non-null message is reported as a failure, carrying that text.
  listener.onAcbUpdate(msg == null, msg)
}
