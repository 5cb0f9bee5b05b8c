/*
 * Lists media by walking the whole shared storage tree, skipping folders whose names start with a
 * dot. It keeps files whose lowercased extension is in the set for that kind. Photos and videos
 * come back as VideoPhotoBean tagged TYPE_PHOTO or TYPE_VIDEO, and music comes back as AudioBean.
 * One instance is shared by every caller.
 */
package unnamed

import android.content.Context
import android.os.Environment
import java.io.File

/** A photo (type 1) or a video (type 2). */
data class VideoPhotoBean(val path: String, val name: String, val type: Int)

data class AudioBean(val path: String, val name: String)

/**
 * Finds the videos, photos and music in shared storage by their file extensions. The scans read
 * the whole storage, so callers run them off the main thread.
 */
class FileManager private constructor() {

    fun getVideos(): List<VideoPhotoBean> = scan(VIDEO).map { VideoPhotoBean(it.absolutePath, it.name, TYPE_VIDEO) }

    fun getPhotos(): List<VideoPhotoBean> = scan(PHOTO).map { VideoPhotoBean(it.absolutePath, it.name, TYPE_PHOTO) }

    fun getMusics(): List<AudioBean> = scan(AUDIO).map { AudioBean(it.absolutePath, it.name) }

    /**
     * Returns false when the file is already gone or cannot be removed.
     */
    fun deleteVideoPhoto(bean: VideoPhotoBean): Boolean = File(bean.path).delete()

    fun deleteAudio(bean: AudioBean): Boolean = File(bean.path).delete()

    /** Files under shared storage with one of the extensions, hidden folders left out, by name. */
    private fun scan(extensions: Set<String>): List<File> {
        // Lowercasing makes CLIP.MP4 match, while a name without a dot has an empty extension and
        // never matches. The sort puts the files from all folders into one order, ignoring case.
        return Environment.getExternalStorageDirectory().walkTopDown()
            .onEnter { !it.name.startsWith(".") }
            .filter { it.isFile && it.extension.lowercase() in extensions }
            .sortedBy { it.name.lowercase() }
            .toList()
    }

    companion object {
        const val TYPE_PHOTO = 1
        const val TYPE_VIDEO = 2
        private val VIDEO = setOf("mp4", "mkv", "avi", "mov", "3gp", "flv", "wmv", "webm", "m4v")
        private val PHOTO = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
        private val AUDIO = setOf("mp3", "wav", "aac", "flac", "ogg", "m4a", "wma", "amr", "opus")
        private val instance = FileManager()

        @JvmStatic
        fun getInstance(context: Context): FileManager = instance
    }
}
