/*
 * Sends the user from the given activity to the platform's cast settings screen.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.provider.Settings

object MirrorHelper {

    /** Opens the system's cast (wireless display) settings. */
    fun startMirror(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_CAST_SETTINGS))
    }
}
