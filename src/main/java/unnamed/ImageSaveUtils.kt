/*
 * Writes a bitmap as a full-quality JPEG into the public Pictures folder under a
 * millisecond-stamped name, creating the folder first.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import java.io.File

object ImageSaveUtils {

    /** Saves the picture into the shared Pictures folder and returns its path. */
    @JvmStatic
    fun saveToGallery(bitmap: Bitmap, context: Context): String {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        dir.mkdirs()
        val file = File(dir, "wallpaper_${System.currentTimeMillis()}.jpg")
        // use closes the stream even when compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file.absolutePath
    }
}
