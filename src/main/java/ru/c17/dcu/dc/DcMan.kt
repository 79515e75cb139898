/*
 * Fetches a person record from the server, parses it into MMan and updates a person-to-block link.
 * The two network functions launch on Dispatchers.IO inside the caller's scope and return the Job.
 * The load path fetches the record, reduces the response to a JSONObject, passes it through
 * parseMan and hands the result to an IMenLoad callback on Dispatchers.Main. parseMan reads
 * required fields with throwing getters and optional ones only when present. It delegates nested
 * equipment, products and parcels to other parsers.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.c17.dcu.model.MMan
import ru.c17.dcu.utils.StringLoader

class DcMan : DcApi() {
	companion object {
		/**
		 * The callback runs in a child coroutine on Dispatchers.Main, so cancelling the returned
		 * Job first means it is never called; it receives null whenever parseMan yields null.
		 */
		fun loadMenById(s: CoroutineScope, id: Long, listener: IMenLoad): Job {
			return s.launch(Dispatchers.IO) {
				val url = "${api()}/man-by-id/$id"
				val sl = StringLoader.getRequest(url, headers())
				val obj = dataObj(sl)
				val men = parseMan(obj)
				launch(Dispatchers.Main) {
					listener.onMenLoad(men)
				}
			}
		}
		
		/**
		 * Sends a body such as {"mid":5,"bid":9,"state":1} to bind, or state 0 to unbind; the
		 * response is ignored and no callback reports the outcome.
		 */
		fun updateMenBlockLink(s: CoroutineScope, mid: Long, bid: Long, isBind: Boolean): Job {
			return s.launch(Dispatchers.IO) {
				val url = "${api()}/men-block-use-state"
				val json = JSONObject().apply {
					this.put("mid", mid).put("bid", bid)
					this.put("state", if (isBind) 1 else 0)
				}.toString()
				StringLoader.postRequest(url, json, headers())
			}
		}
		
		// "#"-separated ids, empty parts are skipped
		private fun etypesToList(etypes: String?): ArrayList<Long> {
			val res = ArrayList<Long>()
			if (etypes.isNullOrEmpty()) {
			
			} else {
				val each = etypes.split("#")
				// A non-numeric part makes toLong throw NumberFormatException, which the
				// JSONException handler in parseMan does not catch.
				for (it in each) if (it.isNotEmpty()) res.add(it.toLong())
			}
			return res
		}
		
		fun parseMan(jObj: JSONObject?): MMan? {
			// Null input returns null without logging anything.
			jObj ?: return null
			var men: MMan?
			try {
				men = MMan().apply {
					id = jObj.getLong("id")
					created_at = jObj.getString("created_at")
					updated_at = jObj.getString("updated_at")
					rid = jObj.getLong("rid")
					// A missing org_id becomes 0.
					org_id = jObj.optInt("org_id", 0)
					mlabel = jObj.getString("mlabel")
					if (!jObj.isNull("rname")) rname = jObj.getString("rname")
					if (!jObj.isNull("is_admin")) is_admin = jObj.getInt("is_admin") == 1
					
					if (!jObj.isNull("mbu_bind")) mbu_bind = jObj.getInt("mbu_bind") == 1
					if (!jObj.isNull("mbu_bid")) mbu_bid = jObj.getInt("mbu_bid")
					// Any nonzero value counts as true here, whereas is_admin, mbu_bind and
					// more_one_type need exactly 1.
					if (!jObj.isNull("report_defects")) report_defects = jObj.getInt("report_defects") != 0
					mname = jObj.getString("mname")
					msurname = jObj.getString("msurname")
					mpatronymic = jObj.getString("mpatronymic")
					if (!jObj.isNull("en_items")) en_items = jObj.getString("en_items")
					if (!jObj.isNull("etypes")) etypes = etypesToList(jObj.getString("etypes"))
					if (!jObj.isNull("perm_index")) perm_index = jObj.getInt("perm_index")
					if (!jObj.isNull("is_local_admin")) is_local_admin = jObj.getBoolean("is_local_admin")
					if (!jObj.isNull("can_dia")) can_dia = jObj.getInt("can_dia")
					if (!jObj.isNull("role_lim_items")) role_lim_items = jObj.getInt("role_lim_items")
					if (!jObj.isNull("rigits")) {
						rigits = ArrayList()
						val jArr: JSONArray = jObj.getJSONArray("rigits")
						val len = jArr.length()
						for (i in 0 until len) {
							val itm = jArr.getJSONObject(i)
							val eq = DcEqu.parseEquipment(itm)
							// Entries the equipment parser returns as null are skipped.
							if (rigits != null && eq != null) rigits?.add(eq)
						}
					}
					if (!jObj.isNull("equTimeRet")) {
						val jArr: JSONArray = jObj.getJSONArray("equTimeRet")
						val len = jArr.length()
						for (i in 0 until len) {
							val itm = jArr.getJSONObject(i)
							val eq = DcEqu.parseEquipment(itm)
							// Keyed by equipment id, so a later entry with the same id replaces an
							// earlier one.
							eq?.let { this.equTimeRet.put(eq.id, eq) }
						}
					}
					if (!jObj.isNull("products")) {
						val pArr = jObj.getJSONArray("products")
						products = DcProduct.parseProducts(pArr)
					}
					if (!jObj.isNull("parcels")) {
						val pcArr = jObj.getJSONArray("parcels")
						parcels = DcParcel.parseParcels(pcArr)
					}
					if (!jObj.isNull("more_one_type")) {
						more_one_type = jObj.getInt("more_one_type") == 1
					}
					if (!jObj.isNull("qr")) {
						qrMan = jObj.getString("qr")
					}
					if (!jObj.isNull("allowed_etypes")) {
						val map = HashMap<Long, Int>()
						val aArr = jObj.getJSONArray("allowed_etypes")
						val sz = aArr.length()
						for (i in 0 until sz) {
							val obj = aArr.getJSONObject(i)
							// Entries lacking id or priority are skipped; a repeated id keeps the
							// last priority.
							if (!obj.isNull("id") && !obj.isNull("priority")) {
								map[obj.getLong("id")] = obj.getInt("priority")
							}
						}
						allowedEtypes = map
					}
					if (!jObj.isNull("equOnHand")) {
						equOnHand = ArrayList()
						val jArr: JSONArray = jObj.getJSONArray("equOnHand")
						val len = jArr.length()
						for (i in 0 until len) {
							val itm = jArr.getJSONObject(i)
							val eq = DcEqu.parseEquipment(itm)
							if (equOnHand != null && eq != null) equOnHand?.add(eq)
						}
					}
				}
			} catch (ex: JSONException) {
				ex.printStackTrace()
				men = null
			}
			return men
		}
	}
	
	interface IMenLoad {
		fun onMenLoad(men: MMan?)
	}
}
