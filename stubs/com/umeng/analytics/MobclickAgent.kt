// Stand-in for the Umeng analytics SDK's page collection switch (an analytics service, not rebuilt).
package com.umeng.analytics

object MobclickAgent {

    /**
     * Only AUTO; Umeng's enum has more modes.
     */
    enum class PageMode { AUTO }

    @JvmStatic
    var pageMode: PageMode? = null
        private set

    @JvmStatic
    fun setPageCollectionMode(mode: PageMode) {
        pageMode = mode
    }
}
