/*
 * Draws each screen under a transparent status bar and chooses light or dark icons by flipping one
 * system UI flag. fitStatusBar and setStatusBarDarkText keep every other flag already set, so they
 * can be called in either order.
 */
package unnamed

import android.app.Activity
import android.graphics.Color
import android.view.View

/**
 * Lays the screens under a transparent status bar and pads their top bar by its height.
 */
object StatusBarUtils {

    fun fitStatusBar(activity: Activity, topView: View?) {
        val window = activity.window
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        topView ?: return
        // This is the platform's own dimension; if it is missing, the padding becomes 0.
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        val height = if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
        // Replaces the top padding instead of adding to it, so a second call does not double it.
        topView.setPadding(topView.paddingLeft, height, topView.paddingRight, topView.paddingBottom)
    }

    fun setTitleBar(activity: Activity, topView: View?) {
        fitStatusBar(activity, topView)
    }

    /** Dark status-bar icons on a light top bar when dark is true. */
    fun setStatusBarDarkText(activity: Activity, dark: Boolean) {
        val decorView = activity.window.decorView
        val flags = decorView.systemUiVisibility
        decorView.systemUiVisibility = if (dark) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Clears only the light bit.
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    fun setStatusBarMode(activity: Activity, dark: Boolean) {
        setStatusBarDarkText(activity, dark)
    }
}
