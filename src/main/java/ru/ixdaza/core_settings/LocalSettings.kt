/*
 * Keeps the app's local settings in one private SharedPreferences file and exposes typed getters
 * and setters for them through the nested DcSettings object. init must run first, because every
 * accessor reaches the file through the stored application context. The coroutine-based load and
 * save methods do their work on Dispatchers.IO and then call their listener on Dispatchers.Main.
 * Simple effect toggles and version and URL-list accessors instead read or write synchronously on
 * the caller's thread.
 */
package ru.ixdaza.core_settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the application context is stored, which lives as long as the process, so no Activity is
 * held by this singleton.
 */
@SuppressLint("StaticFieldLeak")
object LocalSettings {
    /**
     * Any accessor used before init throws UninitializedPropertyAccessException, since this
     * lateinit field is still unset.
     */
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Each call asks the context for the file "set.ini" again, and Android returns the same cached
     * instance for a given name, so all accessors share one in-memory view.
     */
    private fun settings(): SharedPreferences {
        return appContext.getSharedPreferences(
            "set.ini",
            Context.MODE_PRIVATE
        )
    }

    /**
     * A fresh editor is made on every call, and its changes reach the file only when that editor's
     * apply or commit runs.
     */
    private fun editor(): SharedPreferences.Editor {
        return settings().edit()
    }

    /**
     * Nested object that forwards to the outer private helpers, so callers outside this file use
     * DcSettings as the only entry point.
     */
    object DcSettings {
        fun settings(): SharedPreferences {
            return LocalSettings.settings()
        }

        fun editor(): SharedPreferences.Editor {
            return LocalSettings.editor()
        }

        /**
         * Missing string keys come back as "" through the default and the elvis, so the listener
         * never gets null here; auto_login defaults to false.
         */
        fun loadAuthCash(s: CoroutineScope, listener: IAuthCash) {
            s.launch(Dispatchers.IO) {
                val cashHost = settings().getString("cash-host", "") ?: ""
                val cashLogin = settings().getString("cash-login", "") ?: ""
                val cashPassword = settings().getString("cash-password", "") ?: ""
                val isEnabledAutoLogin = settings().getBoolean("auto_login", false)

                // Переключение на основной поток
                launch(Dispatchers.Main) {
                    listener.onAuthCash(cashHost, cashLogin, cashPassword, isEnabledAutoLogin)
                }
            }
        }

        // Получение состояния визуальных эффектов
        fun isLedEffectEnabled(): Boolean {
            // Reads synchronously on whatever thread calls it; every effect flag defaults to false
            // until its setter runs.
            return settings().getBoolean("led_effect_enabled", false)
        }


        fun setLedEffectEnabled(enabled: Boolean) {
            // apply updates the in-memory values at once and writes the file in the background, so
            // a later getter already sees the new value.
            editor().putBoolean("led_effect_enabled", enabled).apply()
        }

        fun isSnakeEffectEnabled(): Boolean {
            return settings().getBoolean("snake_effect_enabled", false)
        }

        fun setSnakeEffectEnabled(enabled: Boolean) {
            editor().putBoolean("snake_effect_enabled", enabled).apply()
        }

        fun isSystemLogsEnabled(): Boolean {
            return settings().getBoolean("system_logs_enabled", false)
        }

        fun setSystemLogsEnabled(enabled: Boolean) {
            editor().putBoolean("system_logs_enabled", enabled).apply()
        }

        // Эффект тетриса
        fun isTetrisEffectEnabled(): Boolean {
            return settings().getBoolean("tetris_effect_enabled", false)
        }

        fun setTetrisEffectEnabled(enabled: Boolean) {
            editor().putBoolean("tetris_effect_enabled", enabled).apply()
        }

        // Эффект лося
        fun isElkTreeEffectEnabled(): Boolean {
            return settings().getBoolean("elk_effect_enabled", false)
        }

        fun setElkEffectEnabled(enabled: Boolean) {
            editor().putBoolean("elk_effect_enabled", enabled).apply()
        }

        fun isRussiaEffectEnabled(): Boolean {
            return settings().getBoolean("russia_effect_enabled", false)
        }

        fun setRussiaEffectEnabled(enabled: Boolean) {
            editor().putBoolean("russia_effect_enabled", enabled).apply()
        }

        /**
         * auto_login is always set to true together with the three strings, so a later
         * loadAuthCash reports auto-login as enabled.
         */
        fun saveAuthCash(
            s: CoroutineScope,
            cashHost: String,
            cashLogin: String,
            cashPassword: String,
            listener: ISettingsAction?
        ) {
            s.launch(Dispatchers.IO) {
                editor().apply {
                    putString("cash-host", cashHost)
                    putString("cash-login", cashLogin)
                    putString("cash-password", cashPassword)
                    putBoolean("auto_login", true)
                }.commit()

                // The listener runs only after commit has returned; commit's boolean result is
                // ignored.
                launch(Dispatchers.Main) {
                    listener?.onAction()
                }
            }
        }

        interface IAuthCash {
            fun onAuthCash(
                cashHost: String,
                cashLogin: String,
                cashPassword: String,
                isEnabledAutoLogin: Boolean
            )
        }

        fun loadAuthData(s: CoroutineScope, listener: IAuthData) {
            s.launch(Dispatchers.IO) {
                // Unlike loadAuthCash, missing keys here give null, so the listener must handle a
                // null token or host.
                val token = settings().getString("token", null)
                val host = settings().getString("host", null)

                launch(Dispatchers.Main) {
                    listener.onAuthData(token, host)
                }
            }
        }

        fun saveAuthData(s: CoroutineScope, token: String, host: String, listener: ISettingsAction) {
            s.launch(Dispatchers.IO) {
                editor().apply {
                    putString("token", token)
                    putString("host", host)
                }.commit()

                launch(Dispatchers.Main) {
                    listener.onAction()
                }
            }
        }

        interface IAuthData {
            fun onAuthData(token: String?, host: String?)
        }

        interface ISettingsAction {
            fun onAction()
        }

        interface ISettingsBool {
            fun onBool(data: Boolean)
        }

        /**
         * The array is positional, and loadSettingsData and saveSettingsData must agree on what
         * each of the 12 indices holds.
         */
        interface ISettingsData {
            fun onSettingsData(data: Array<Any?>)
        }

        /**
         * With an empty file the listener gets [null, null, true, false, 50, false, "99998",
         * false, 500, false, false, 45000], in index order 0 to 11.
         */
        fun loadSettingsData(s: CoroutineScope, listener: ISettingsData) {
            s.launch(Dispatchers.IO) {
                val data = arrayOfNulls<Any>(12)

                // Получение данных с дефолтными значениями
                data[0] = settings().getString("block", null)
                data[1] = settings().getString("block-name", null)
                data[2] = settings().getBoolean("ret-to-any", true)
                data[3] = settings().getBoolean("show-size-filter", false)
                // Index 5 is filled before index 4, but only the index matters, and it matches the
                // keys saveSettingsData writes.
                data[5] = settings().getBoolean("lock-screen", false)
                data[4] = settings().getInt("brightness", 50)
                data[6] = settings().getString("pin", "99998")
                data[7] = settings().getBoolean("en-temp-re", false)
                data[8] = settings().getInt("open-state-offset", 500)
                data[9] = settings().getBoolean("use-orion-encode", false)
                data[10] = settings().getBoolean("cut-6-bytes", false)
                data[11] = settings().getInt("returnToDefaultPeriod", 45000)

                launch(Dispatchers.Main) {
                    listener.onSettingsData(data)
                }
            }
        }

        /**
         * A null array removes all twelve keys, so the next loadSettingsData returns the defaults.
         * Otherwise each slot is cast to its stored type, and an Int slot holding a Boolean, or a
         * null pin, throws inside the coroutine before commit, leaving the file unchanged.
         */
        fun saveSettingsData(s: CoroutineScope, data: Array<Any?>?, listener: ISettingsAction) {
            s.launch(Dispatchers.IO) {
                editor().apply {
                    if (data != null) {
                        putString("block", data[0] as String?)
                        putString("block-name", data[1] as String?)
                        putBoolean("ret-to-any", data[2] as Boolean)
                        putBoolean("show-size-filter", data[3] as Boolean)
                        putInt("brightness", data[4] as Int)
                        putBoolean("lock-screen", data[5] as Boolean)
                        putString("pin", data[6] as String)
                        putBoolean("en-temp-re", data[7] as Boolean)
                        putInt("open-state-offset", data[8] as Int)
                        putBoolean("use-orion-encode", data[9] as Boolean)
                        putBoolean("cut-6-bytes", data[10] as Boolean)
                        putInt("returnToDefaultPeriod", data[11] as Int)
                    } else {
                        remove("block")
                        remove("block-name")
                        remove("ret-to-any")
                        remove("show-size-filter")
                        remove("brightness")
                        remove("lock-screen")
                        remove("pin")
                        remove("en-temp-re")
                        remove("open-state-offset")
                        remove("use-orion-encode")
                        remove("cut-6-bytes")
                        remove("returnToDefaultPeriod")
                    }
                }.commit()

                launch(Dispatchers.Main) {
                    listener.onAction()
                }
            }
        }

        /**
         * Writes only the "lock-screen" key, which is index 5 of the settings array, without
         * touching the other entries.
         */
        fun saveLockScreenState(
            s: CoroutineScope,
            state: Boolean,
            listener: ISettingsAction? = null
        ) {
            s.launch(Dispatchers.IO) {
                editor().putBoolean("lock-screen", state).commit()
                launch(Dispatchers.Main) {
                    listener?.onAction()
                }
            }
        }

        fun saveDiagnosticData(s: CoroutineScope, isDiagnostic: Boolean, listener: ISettingsAction?) {
            s.launch(Dispatchers.IO) {
                editor().putBoolean("is-diagnostic", isDiagnostic).commit()

                launch(Dispatchers.Main) {
                    listener?.onAction()
                }
            }
        }

        /**
         * Re-read from the preferences on every access rather than cached.
         */
        val diagnosticData: Boolean
            get() = settings().getBoolean("is-diagnostic", false)

        fun getVersion(): Long {
            return settings().getLong("ver", 0)
        }

        /**
         * The save time is stored in seconds, while URL-item timestamps use milliseconds.
         */
        fun setVersion(ver: Long) {
            editor().apply {
                putLong("ver", ver)
                putLong("ver-time", System.currentTimeMillis() / 1000)
            }.commit()
        }

        /**
         * When no version was ever saved, this falls back to the current time, so it reads as if
         * it had just been saved.
         */
        val versionSaveTime: Long
            get() = settings().getLong("ver-time", System.currentTimeMillis() / 1000)

        /**
         * The JSON is parsed anew on each access, so callers get a fresh array. Timestamps added
         * to old entries exist only in that copy until something writes the array back.
         */
        val savedUrlItems: JSONArray
            get() {
                val json = settings().getString("url-items", "[]") ?: "[]"
                val arr = JSONArray(json)
                val currentTime = System.currentTimeMillis()
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    if (!item.has("timestamp")) {
                        item.put("timestamp", currentTime)
                    }
                }
                return arr
            }

        /**
         * Locks on DcSettings so two in-process callers cannot both read the list and then
         * overwrite each other's added item.
         */
        @Synchronized
        fun addSavedUrlItem(o: JSONObject) {
            val arr = savedUrlItems
            if (!o.has("timestamp")) {
                o.put("timestamp", System.currentTimeMillis())
            }
            arr.put(o)

            // Оставляем последние 500 записей
            while (arr.length() > 500) {
                arr.remove(0) // Удаляем самые старые (первые в массиве)
            }

            // Дополнительная проверка по общему размеру строки (примерно 1МБ)
            while (arr.toString().length > 1_000_000 && arr.length() > 1) {
                arr.remove(0)
            }

            setSavedUrlItems(arr)
        }

        @Synchronized
        fun setSavedUrlItems(arr: JSONArray) {
            // commit blocks until the file is written, and it runs on the caller's thread.
            editor().putString("url-items", arr.toString()).commit()
        }

        /**
         * Reads the diagnosticData getter on IO, so the disk read stays off the main thread.
         */
        fun loadDiagnosticData(s: CoroutineScope, listener: ISettingsBool) {
            s.launch(Dispatchers.IO) {
                val diagnosticData = diagnosticData

                launch(Dispatchers.Main) {
                    listener.onBool(diagnosticData)
                }
            }
        }

        /**
         * The id is stored as a string: a missing key parses the default "0" to 0, and non-numeric
         * text is caught and also gives 0.
         */
        fun getSelectedBlockId(): Long {
            return try {
                settings().getString("block", "0")?.toLong() ?: 0L
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                0L
            }
        }

        /**
         * Checks only that the key exists, so an id that getSelectedBlockId would turn into 0
         * still counts as selected; saveSettingsData with null removes the key.
         */
        fun checkIfBlockIsSelected(): Boolean {
            return settings().contains("block")
        }

        /**
         * Writes the same "block" and "block-name" keys as indices 0 and 1 of the settings array,
         * with the id stored as text so getSelectedBlockId can parse it.
         */
        fun saveSelectedBlock(
            s: CoroutineScope,
            bid: Long,
            blockName: String,
            listener: ISettingsAction?
        ) {
            s.launch(Dispatchers.IO) {
                editor().apply {
                    putString("block", bid.toString())
                    putString("block-name", blockName)
                }.commit()

                launch(Dispatchers.Main) {
                    listener?.onAction()
                }
            }
        }
    }
}
