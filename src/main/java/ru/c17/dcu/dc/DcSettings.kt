/*
 * Stores and reads this app's settings through the key-value store reached by settings() and
 * editor(): the auth token and host, cash credentials, the selected block, device options, the
 * diagnostic flag, the version stamp and a saved list of URL items. Each function that takes a
 * CoroutineScope reads or commits on Dispatchers.IO. It then launches a child on Dispatchers.Main,
 * so the listener runs on the main thread and only after commit() has returned. The other getters
 * and setters run on the caller's thread. loadSettingsData and saveSettingsData exchange one
 * positional array, so their slot order must stay identical.
 */
package ru.c17.dcu.dc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.c17.dcu.app.editor
import ru.c17.dcu.app.settings

/**
 * Holds no instance state: all behavior sits in the companion, and the nested interfaces are the
 * callback shapes through which the async functions deliver results.
 */
class DcSettings {

    interface IAuthData {
        /**
         * loadAuthData reads both keys with a null default, so either argument is null until
         * saveAuthData has run.
         */
        fun onAuthData(token: String?, host: String?)
    }

    interface IAuthCash {
        /**
         * loadAuthCash reads with an empty-string default, so an unsaved value arrives as ""
         * rather than null.
         */
        fun onAuthCash(cashHost: String?, cashLogin: String?, cashPassword: String?)
    }

    interface ISettingsData {
        /**
         * The slot order is block, block-name, ret-to-any, show-size-filter, brightness (Int),
         * lock-screen, pin, en-temp-re, open-state-offset (Int), use-orion-encode, cut-6-bytes,
         * giving 11 slots, indices 0 to 10.
         */
        fun onSettingsData(data: Array<Any?>)
    }

    interface ISettingsAction {
        fun onAction()
    }

    interface ISettingsBool {
        fun onBool(data: Boolean)
    }

    companion object {

        fun loadAuthCash(s: CoroutineScope, listener: IAuthCash) {
            s.launch(Dispatchers.IO) {
                val cashHost = settings().getString("cash-host", "")!!
                val cashLogin = settings().getString("cash-login", "")!!
                val cashPassword = settings().getString("cash-password", "")!!

                // This child coroutine keeps the parent job open until the callback has run; if
                // the scope is cancelled first, the listener may never be called.
                launch(Dispatchers.Main) {
                    listener.onAuthCash(cashHost, cashLogin, cashPassword)
                }
            }
        }

        fun saveAuthCash(
            s: CoroutineScope,
            cashHost: String,
            cashLogin: String,
            cashPassword: String,
            listener: ISettingsAction?
        ) {
            s.launch(Dispatchers.IO) {
                val editor = editor()

                editor.putString("cash-host", cashHost)
                editor.putString("cash-login", cashLogin)
                editor.putString("cash-password", cashPassword)
                // The callback below is launched only after this commit, so the listener sees the
                // values already stored.
                editor.commit()

                launch(Dispatchers.Main) {
                    listener?.onAction()
                }
            }
        }


        fun loadAuthData(s: CoroutineScope, listener: IAuthData) {
            s.launch(Dispatchers.IO) {
                val token = settings().getString("token", null)
                val host = settings().getString("host", null)

                launch(Dispatchers.Main) {
                    listener.onAuthData(token, host)
                }
            }
        }

        fun saveAuthData(
            s: CoroutineScope,
            token: String,
            host: String,
            listener: ISettingsAction
        ) {
            s.launch(Dispatchers.IO) {
                val editor = editor()

                editor.putString("token", token)
                editor.putString("host", host)
                editor.commit()

                launch(Dispatchers.Main) {
                    listener.onAction()
                }
            }
        }


        /**
         * Each key has its own default when unsaved, for example brightness 50 and
         * open-state-offset 500, while block and block-name stay null.
         */
        fun loadSettingsData(s: CoroutineScope, listener: ISettingsData) {
            s.launch(Dispatchers.IO) {
                val block = settings().getString("block", null)
                val blockName = settings().getString("block-name", null)
                val retToAny = settings().getBoolean("ret-to-any", true)
                val showSizeFilter = settings().getBoolean("show-size-filter", false)
                val lockScreen = settings().getBoolean("lock-screen", false)
                val brightness = settings().getInt("brightness", 50)
                val pin = settings().getString("pin", "99998")
                val enTempRe = settings().getBoolean("en-temp-re", false)
                val openStateOffset = settings().getInt("open-state-offset", 500)
                val useOrionEncode = settings().getBoolean("use-orion-encode", false)
                val cut6Bytes = settings().getBoolean("cut-6-bytes", false)

                // This follows the slot order and not the read order above: brightness goes at
                // index 4 and lockScreen at 5, matching the indices that saveSettingsData casts.
                val d = arrayOf<Any?>(
                    block,
                    blockName,
                    retToAny,
                    showSizeFilter,
                    brightness,
                    lockScreen,
                    pin,
                    enTempRe,
                    openStateOffset,
                    useOrionEncode,
                    cut6Bytes
                )

                launch(Dispatchers.Main) {
                    listener.onSettingsData(d)
                }

            }
        }

        /**
         * A null array removes all 11 keys, so the next loadSettingsData returns every default. A
         * shorter array or a wrong type at any slot throws before commit() is reached.
         */
        fun saveSettingsData(s: CoroutineScope, data: Array<Any?>?, listener: ISettingsAction) {
            s.launch(Dispatchers.IO) {
                val editor = editor()

                data?.also {
                    // Only slots 0 and 1 are cast to nullable types; the other casts require
                    // non-null values of the exact boxed type.
                    editor.putString("block", it[0] as String?)
                    editor.putString("block-name", it[1] as String?)
                    editor.putBoolean("ret-to-any", it[2] as Boolean)
                    editor.putBoolean("show-size-filter", it[3] as Boolean)
                    editor.putInt("brightness", it[4] as Int)
                    editor.putBoolean("lock-screen", it[5] as Boolean)
                    editor.putString("pin", it[6] as String)
                    editor.putBoolean("en-temp-re", it[7] as Boolean)
                    editor.putInt("open-state-offset", it[8] as Int)
                    editor.putBoolean("use-orion-encode", it[9] as Boolean)
                    editor.putBoolean("cut-6-bytes", it[10] as Boolean)
                } ?: run {
                    editor.remove("block")
                    editor.remove("block-name")
                    editor.remove("ret-to-any")
                    editor.remove("show-size-filter")
                    editor.remove("brightness")
                    editor.remove("lock-screen")
                    editor.remove("pin")
                    editor.remove("en-temp-re")
                    editor.remove("open-state-offset")
                    editor.remove("use-orion-encode")
                    editor.remove("cut-6-bytes")
                }

                editor.commit()

                launch(Dispatchers.Main) {
                    listener.onAction()
                }
            }
        }

        /**
         * Writes the same "lock-screen" key as slot 5 of the settings array, without touching the
         * other settings.
         */
        fun saveLockScreenState(
            s: CoroutineScope,
            state: Boolean,
            listener: ISettingsAction? = null
        ) {
            s.launch(Dispatchers.IO) {
                val editor = editor()

                editor.putBoolean("lock-screen", state)
                editor.commit()

                launch(Dispatchers.Main) {
                    listener?.onAction()
                }
            }
        }

        fun saveDiagnosticData(s: CoroutineScope, isDiagnostic: Boolean, listener: ISettingsAction?) {
            s.launch(Dispatchers.IO) {
                val editor = editor()
                editor.putBoolean("is-diagnostic", isDiagnostic)
                editor.commit()

                launch(Dispatchers.Main) {
                    listener?.onAction()
                }
            }
        }

        /**
         * Reads synchronously on the caller's thread; loadDiagnosticData wraps it in the
         * IO-then-Main pattern.
         */
        fun getDiagnosticData(): Boolean {
            return settings().getBoolean("is-diagnostic", false)
        }

        /**
         * Runs synchronously. "ver-time" is stored in seconds since the epoch, so a call at
         * 1700000000123 ms stores 1700000000.
         */
        fun setVersion(ver: Long) {
            val editor = editor()
            editor.putLong("ver", ver)
            editor.putLong("ver-time", System.currentTimeMillis() / 1000L)
            editor.commit()
        }

        /**
         * The service menu's password, saved under "admin-password". Until one is saved, the given
         * default is the password.
         */
        fun getAdminPassword(default: Long): Long {
            return settings().getLong("admin-password", default)
        }

        /**
         * Returns 0 when setVersion has never run.
         */
        fun getVersion(): Long {
            return settings().getLong("ver", 0)
        }

        /**
         * With no stored save time, this returns the current time in seconds, so the version
         * appears to have just been saved.
         */
        fun getVersionSaveTime(): Long {
            return settings().getLong("ver-time", System.currentTimeMillis() / 1000L)
        }

        /**
         * Parses the stored JSON, and an unsaved key gives an empty array. Items without
         * "timestamp" get the current time in milliseconds in the returned array only; nothing is
         * written back until setSavedUrlItems. Non-JSON text or a non-object element throws a
         * JSONException.
         */
        fun getSavedUrlItems(): JSONArray {
            val res = JSONArray(settings().getString("url-items", "[]"))
            val t = System.currentTimeMillis()
            (0 until res.length()).forEach {
                val o = res.getJSONObject(it)
                if (!o.has("timestamp")) o.put("timestamp", t)
            }
            return res
        }

        /**
         * The read, append and write form one step that must not interleave, or one of two
         * concurrent adds would be lost. setSavedUrlItems locks the same companion monitor, and
         * the lock is reentrant.
         */
        @Synchronized
        fun addSavedUrlItem(o: JSONObject) {
            val currentItems = getSavedUrlItems()
            // Uses milliseconds, the same unit as the fill-in in getSavedUrlItems, unlike the
            // seconds used for "ver-time".
            if (!o.has("timestamp")) o.put("timestamp", System.currentTimeMillis())
            currentItems.put(o)
            setSavedUrlItems(currentItems)
        }

        /**
         * Replaces the whole stored list with arr. It also holds the companion monitor, so a
         * direct call cannot interleave with an addSavedUrlItem.
         */
        @Synchronized
        fun setSavedUrlItems(arr: JSONArray) {
            editor().also {
                it.putString("url-items", arr.toString())
                it.commit()
            }
        }

        fun loadDiagnosticData(s: CoroutineScope, listener: ISettingsBool) {
            s.launch(Dispatchers.IO) {
                val data = getDiagnosticData()
                launch(Dispatchers.Main) {
                    listener.onBool(data)
                }
            }
        }

        fun getSelectedBlockId(): Long {
            // The stored block is a string, so it is parsed here. "42" yields 42, an unsaved key
            // yields 0 from the "0" default, and "abc" throws NumberFormatException, which is
            // caught and also yields 0.
            return try {
                settings().getString("block", "0")!!.toLong()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                0
            }
        }

        fun checkIfBlockIsSelected(): Boolean {
            // Only checks that the key exists, so this can be true while getSelectedBlockId
            // returns 0 for an unparsable value.
            return settings().contains("block")
        }

        fun saveSelectedBlock(
            s: CoroutineScope,
            bid: Long,
            blockName: String,
            listener: ISettingsAction?
        ) {
            s.launch(Dispatchers.IO) {
                val editor = editor()

                // The id is stored as a string under the same key as settings slot 0, which is why
                // getSelectedBlockId parses it back to a Long.
                editor.putString("block", bid.toString())
                editor.putString("block-name", blockName)
                editor.commit()

                launch(Dispatchers.Main) {
                    listener?.onAction()
                }
            }
        }

    }

}
