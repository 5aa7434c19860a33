/*
 * Forwards debug messages to Log.d; a null message throws NullPointerException.
 */
package com.soltavik.compass.utils

import android.util.Log

object DLog {

    @JvmStatic
    fun d(tag: String?, s: String?) {
        Log.d(tag, s!!)
    }
}
