/*
 * Passes a screen's top view to unnamed.StatusBarUtils.fitStatusBar for status-bar padding.
 */
package com.dalvarix.screencas.cxtpzs.utils

import android.app.Activity
import android.view.View

object StatusBarUtils {

    fun setup(activity: Activity, topView: View?) {
        unnamed.StatusBarUtils.fitStatusBar(activity, topView)
    }
}
