/*
 * Turns parcel JSON into MParcels objects; parseParcels applies parseParcel to each array element
 * and keeps only the non-null results.
 */
package ru.c17.dcu.dc

import org.json.JSONArray
import org.json.JSONObject
import ru.c17.dcu.model.MParcels

class DcParcel {
	companion object {
		fun parseParcel(jObj : JSONObject): MParcels? {
			var p : MParcels? = null
			// An object missing id, cid or uid yields null, but uid_to and state are still read
			// with getters and throw JSONException if absent.
			if(!jObj.isNull("id") && !jObj.isNull("cid") && !jObj.isNull("uid")) {
				val c = MParcels()
				c.id = jObj.getLong("id")
				c.cid = jObj.getLong("cid")
				c.uid = jObj.getLong("uid")
				c.uid_to = jObj.getLong("uid_to")
				c.state = jObj.getInt("state")
				p = c
			}
			return p
		}

		fun parseParcels(jArr : JSONArray): ArrayList<MParcels> {
			var res = ArrayList<MParcels>()

			val len = jArr.length()
			for (i in 0 until len) {
				val itm: JSONObject = jArr.getJSONObject(i)
				val c = parseParcel(itm)
				if(c !== null) res.add(c)
			}
			return res
		}
	}
}
