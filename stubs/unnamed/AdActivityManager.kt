// Stand-in for the ad SDKs' activity handling (ad services, not rebuilt): it keeps the last ad
// activity that was resumed.
package unnamed

import android.app.Activity

class AdActivityManager private constructor() {

    var resumedActivity: Activity? = null
        private set

    fun onAdActivityResumed(activity: Activity) {
        resumedActivity = activity
    }

    companion object {
        private val instance = AdActivityManager()

        @JvmStatic
        fun getInstance(): AdActivityManager = instance
    }
}
