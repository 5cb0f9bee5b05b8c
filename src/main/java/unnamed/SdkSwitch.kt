/*
 * Reads build-time switches: the sdk_switch bool resource, looked up on every call, and a channel
 * name from the app's manifest meta-data.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import com.dalvarix.screencas.cxtpzs.R
import com.dalvarix.screencas.cxtpzs.app.AppContext

/** Whether the third-party SDKs start (the bool resource sdk_switch). */
object SdkSwitch {

    fun isEnabled(): Boolean {
        return AppContext.get().resources.getBoolean(R.bool.sdk_switch)
    }
}

object ChannelUtils {

    /** The manifest's UMENG_CHANNEL meta-data. */
    @JvmStatic
    fun getChannel(context: Context): String? {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // Null when the app has no meta-data or no such key.
        return info.metaData?.getString("UMENG_CHANNEL")
    }
}
