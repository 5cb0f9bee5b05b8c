// Stand-in for Tencent's MMKV (its storage is native code, which the JVM can't load): only initialize().
package com.tencent.mmkv

import android.content.Context
import java.io.File

object MMKV {

    /** Prepares the storage folder and returns its path. */
    @JvmStatic
    fun initialize(context: Context): String {
        // Loads no native library, unlike MMKV.
        val dir = File(context.filesDir, "mmkv")
        dir.mkdirs()
        return dir.absolutePath
    }
}
