/*
 * Maps alias names onto StatusBarUtils. Both inset methods call fitStatusBar, and both light
 * methods call setStatusBarDarkText, where true means dark icons. instance lets Java code reach
 * the object.
 */
package unnamed

import android.app.Activity
import android.view.View

/** StatusBarUtils under the names that some screens use. */
object StatusBarHelper {

    @JvmField
    val instance = this

    fun applyTopInset(activity: Activity, topView: View?) = StatusBarUtils.fitStatusBar(activity, topView)

    fun fitTopView(activity: Activity, topView: View?) = StatusBarUtils.fitStatusBar(activity, topView)

    fun setLightStatusBar(activity: Activity, dark: Boolean) = StatusBarUtils.setStatusBarDarkText(activity, dark)

    fun setLightMode(activity: Activity, dark: Boolean) = StatusBarUtils.setStatusBarDarkText(activity, dark)
}
