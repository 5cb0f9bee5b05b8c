package com.dalvarix.screencas.cxtpzs.bean

/**
 * One wallpaper of a category: its type, its index in the category and its picture's URL.
 */
data class WallPaperBean(
    val type: Int,
    val index: Int,
    val name: String,
    val url: String?,
    val isDownloaded: Boolean
) : java.io.Serializable
