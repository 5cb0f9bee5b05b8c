// Stand-in for the Umeng analytics SDK's set-up calls (an ad and analytics service, not rebuilt): it only
// keeps what it was given.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {

    @JvmStatic
    var channel: String? = null
        private set

    @JvmStatic
    var isInit = false
        private set

    @JvmStatic
    fun preInit(context: Context, appKey: String, channel: String?) {
        this.channel = channel
    }

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String?, deviceType: Int, pushSecret: String) {
        // Ignores appKey, deviceType and pushSecret, which Umeng's init uses to start the SDK.
        preInit(context, appKey, channel)
        isInit = true
    }

    @JvmStatic
    fun setProcessEvent(enabled: Boolean) {
    }
}
