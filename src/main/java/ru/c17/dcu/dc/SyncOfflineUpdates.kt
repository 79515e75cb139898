package ru.c17.dcu.dc

import org.json.JSONObject
import ru.c17.dcu.utils.OfflineCache
import ru.c17.dcu.utils.StringLoader

// Send one pending offline lock update; drop it from the cache once the server confirms
fun syncOfflineUpdates(id: Long, isLock: Boolean) {
  val url: String = DcApi.api() + "/cell-lock"
  val root = JSONObject()
  root.put("id", id)
  root.put("is_lock", isLock)

  try {
    val res = StringLoader.postRequest(url, root.toString(), DcApi.headers())
    // A missing reply, one without a literal "data":true, or a thrown error all leave the update
    // cached.
    if (res != null && res.contains("\"data\":true")) {
      OfflineCache.removeUpdate(id)
    }
  } catch (e: Exception) {}
}
