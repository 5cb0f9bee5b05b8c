/*
 * Keeps one waiting action per request code between requestPermissions and the answer. Only
 * permissions not yet granted are requested. The action runs once: immediately if nothing is
 * missing, or later when every requested permission is granted.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

/**
 * Runs an action once the permissions are held, asking the user for them first when needed.
 * BaseActivity hands the user's answer to onRequestPermissionsResult.
 */
object PermissionHelper {

    private val pending = mutableMapOf<Int, () -> Unit>()

    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int, onGranted: () -> Unit) {
        val missing = permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            onGranted()
        } else {
            // A second request with the same code replaces the waiting action.
            pending[requestCode] = onGranted
            activity.requestPermissions(missing.toTypedArray(), requestCode)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // The action is removed first, so a denial or an empty answer drops it for good.
        val onGranted = pending.remove(requestCode) ?: return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onGranted()
        }
    }

    /** What saving a picture to the gallery needs on this Android version. */
    @JvmStatic
    fun getStoragePermissions(): Array<String> {
        // On SDK 33 and above this is one media permission; below that, it is read and write
        // storage.
        return if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }
}
