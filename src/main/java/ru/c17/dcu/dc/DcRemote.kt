/*
 * Loads the comment strings for a given bid from the server and hands them to a listener on the
 * main thread. The response goes through dataArr and then toComList, so a null array gives an
 * empty list.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import ru.c17.dcu.utils.StringLoader

class DcRemote : DcApi() {

    interface IComRemoteLoad {
        fun onComRemoteLoad(items: ArrayList<String>)
    }

    companion object {

        fun loadComm(s: CoroutineScope, bid: String, listener: IComRemoteLoad): Job {
            return s.launch(Dispatchers.IO) {
                val url = api() + "/and-com/$bid"
                val str = StringLoader.getRequest(url, headers())
                val arr = toComList(dataArr(str))
                launch(Dispatchers.Main) {
                    listener.onComRemoteLoad(arr)
                }
            }
        }

        // newest comment first: each entry is inserted at the head of the list
        internal fun toComList(jArr: JSONArray?): ArrayList<String> {
            val arr = ArrayList<String>()
            if (jArr != null) {
                for (i in 0 until jArr.length()) {
                    val it = jArr.getJSONObject(i)
                    if (!it.isNull("com")) {
                        // Entries without "com" are skipped, and because each string goes in at
                        // index 0, the array [a, b, c] becomes [c, b, a].
                        arr.add(0, it.getString("com"))
                    }
                }
            }
            return arr
        }
    }

}
