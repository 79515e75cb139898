/*
 * Sends log entries to the server and builds HTML anchor strings that point at event pages. The
 * upload runs on the IO dispatcher: it builds a JSON body, can stamp it with server time, and
 * posts it with the shared headers. A reply without the exact text "data":true counts as a
 * failure. On failure the entry is rewritten and saved locally for a later resend. After that the
 * optional listener is called on the Main dispatcher.
 */
package ru.c17.dcu.dc

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.ixdaza.core_settings.LocalSettings
import ru.c17.dcu.app.app
import ru.c17.dcu.utils.StringLoader

class DcLog: DcApi() {
    
    /**
     * The callback gets true only when the server reply holds "data":true, and it always runs on
     * the Main dispatcher.
     */
    interface ILogUpload {
        fun onLogUpload(res: Boolean)
    }
    
    companion object {
        /**
         * For example, label "A", bid 3 and mid 7 give <a href="/events/3/7">A</a>.
         */
        fun toMenLinkLabel(label: String, bid: Long, mid: Long): String {
            return "<a href=\"/events/$bid/$mid\">$label</a>"
        }
    
        fun toEquLabel(label: String, eid: Long): String {
            return "<a href=\"/events/$eid\">$label</a>"
        }
    
        fun toCellLink(label: String, cid: Long): String {
            return "<a href=\"/events-cell/$cid\">$label</a>"
        }
        
        /**
         * The serial is used twice, as the path segment and as the visible link text.
         */
        fun toSerialLink(serial: String): String {
            return "<a href=\"/events-ser/$serial\">$serial</a>"
        }
        fun toInvNumLink(num: String): String {
            return "<a href=\"/events-inv/$num\">$num</a>"
        }
        
        
        /**
         * When addTime is true, created_at is set only if getServerTime returns non-null;
         * otherwise the field is left out and no error is raised.
         */
        fun uploadLog(scope: CoroutineScope, bid: Long, mid: Long, tid: Long, eid: Long, cid: Long, ltp: Int, text: String, estat_des: String, estat_color: String, estat_des_old: String, estat_color_old: String, listener: ILogUpload? = null, addTime: Boolean = true) {
            scope.launch(Dispatchers.IO) {
                val url  = api()+"/log"
                val data = JSONObject().apply {
                    put("bid"            , bid)
                    put("mid"            , mid)
                    put("tid"            , tid)
                    put("eid"            , eid)
                    put("cid"            , cid)
                    put("ltp"            , ltp)
                    put("body"           , text)
                    put("estat_des"      , estat_des)
                    put("estat_color"    , estat_color)
                    put("estat_des_old"  , estat_des_old)
                    put("estat_color_old", estat_color_old)
                    if(addTime){
                        val st = app().rootPresenter.getServerTime()
                        if(st!=null){
                            put("created_at", st)
                        }
                    }
                }
                val response = StringLoader.postRequest(url, data.toString(), headers())
                // A null response fails, and so does any reply without this exact substring; a
                // reply with "data": true, which has a space, also counts as a failure.
                val res = response?.contains("\"data\":true")==true
                Log.d(">>>uploadLog", data.toString())
                Log.d(">>>uploadLog", res.toString())
                Log.d(">>>uploadLog", response.toString())
              
                // failed uploads are kept locally to be resent later
                if(!res){
                    // The prefix and the target URL are added only after the request has gone, so
                    // the saved copy is not the same as the body that was posted.
                    data.put("body", CASH_PREFIX+data.getString("body"))
                    data.put(CASH_URL_KEY, url)
                    LocalSettings.DcSettings.addSavedUrlItem(data)
                }
                
                // This is launched inside the IO coroutine, so the listener runs only after any
                // failed entry has been saved.
                launch(Dispatchers.Main){
                    listener?.onLogUpload(res)
                }
            }
        }
    
        /**
         * GlobalScope means the upload is not cancelled with the caller's lifecycle, and addTime
         * keeps its default of true.
         */
        fun uploadLog(bid: Long, mid: Long, tid: Long, eid: Long, cid: Long, ltp: Int, text: String, estat_des: String, estat_color: String, estat_des_old: String, estat_color_old: String, listener: ILogUpload? = null) {
            uploadLog(GlobalScope, bid, mid, tid, eid, cid, ltp, text, estat_des, estat_color, estat_des_old, estat_color_old, listener)
        }
        
    }
}
