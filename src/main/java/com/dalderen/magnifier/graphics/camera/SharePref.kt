package com.dalderen.magnifier.graphics.camera

import android.content.Context

/** Keeps the chosen overlay across restarts. */
class SharePref(context: Context) {
    private val prefs = context.getSharedPreferences("overlay", Context.MODE_PRIVATE)

    /** The chosen overlay's drawable id, 0 when none is chosen. */
    var currentId: Int
        get() = prefs.getInt("currentId", 0)
        set(value) = prefs.edit().putInt("currentId", value).apply()
}
