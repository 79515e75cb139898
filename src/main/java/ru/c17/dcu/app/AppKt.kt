/*
 * Provides process-wide helpers built on the App instance. Any of them throws
 * IllegalStateException if it is called before App.onCreate has stored that instance.
 */
package ru.c17.dcu.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import ru.ixdaza.core_settings.LocalSettings
import ru.ixdaza.core_settings.LocalSettings.DcSettings

internal fun app(): App = App.instance ?: throw IllegalStateException("App.instance is null")

internal fun str(id: Int): String = app().getString(id)

/**
 * The string names the preferences file on disk, so changing it would point at a different, empty
 * file.
 */
internal fun cache(): SharedPreferences = app().getSharedPreferences("cashed", Context.MODE_PRIVATE)

/**
 * Each call returns a new editor, and its changes are only saved by apply or commit.
 */
internal fun editorCache(): SharedPreferences.Editor = cache().edit()

/**
 * A resource id gives a short toast, while a plain string gives a long one.
 */
internal fun toast(id: Int) = Toast.makeText(app(), id, Toast.LENGTH_SHORT).show()

internal fun toast(text: String) = Toast.makeText(app(), text, Toast.LENGTH_LONG).show()

/**
 * Disables all five effect flags, so no effect is still on from an earlier run.
 */
internal fun resetEffectsOnLaunch() {
    DcSettings.setSnakeEffectEnabled(false)
    DcSettings.setLedEffectEnabled(false)
    DcSettings.setRussiaEffectEnabled(false)
    DcSettings.setTetrisEffectEnabled(false)
    DcSettings.setElkEffectEnabled(false)
}

internal fun settings(): SharedPreferences = LocalSettings.DcSettings.settings()

internal fun editor(): SharedPreferences.Editor = LocalSettings.DcSettings.editor()
