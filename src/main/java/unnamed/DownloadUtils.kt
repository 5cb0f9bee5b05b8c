/*
 * Downloads URLs into the app's download folder, on one background thread per call. The file name
 * comes from the URL, so isDownloaded and getLocalPath find a finished file without stored state.
 * Data is written to a .part file and renamed when complete, so a partial download never counts as
 * downloaded. The listener hears each stage.
 */
package unnamed

import com.dalvarix.screencas.cxtpzs.app.AppContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class DownloadTask(val url: String) {
    /** Percent done. */
    var progress = 0f
}

/**
 * startDownload calls onAlreadyDownload and onPrepare on the caller's thread, and calls onStart,
 * onDownloading, onError and onCompleted on its download thread.
 */
interface DownloadListener {
    fun onPrepare(task: DownloadTask?)
    fun onStart(task: DownloadTask?)
    fun onDownloading(task: DownloadTask?)
    fun onPause(task: DownloadTask?)
    fun onCancel(task: DownloadTask?)
    fun onError(task: DownloadTask?, error: Int)
    fun onCompleted(task: DownloadTask?)
    fun onAlreadyDownload()
}

/**
 * Downloads a file over HTTP, off the main thread, into an app file named from its URL.
 */
object DownloadUtils {

    @JvmStatic
    fun getLocalPath(url: String): String {
        val dir = File(AppContext.get().filesDir, "download")
        return File(dir, url.replace(Regex("[^A-Za-z0-9.]+"), "_")).absolutePath
    }

    @JvmStatic
    fun isDownloaded(url: String): Boolean = File(getLocalPath(url)).isFile

    /** error is the HTTP status of a failed answer, or -1 when the download failed. */
    @JvmStatic
    fun startDownload(url: String, listener: DownloadListener) {
        if (isDownloaded(url)) {
            listener.onAlreadyDownload()
            return
        }
        val task = DownloadTask(url)
        listener.onPrepare(task)
        Thread {
            val target = File(getLocalPath(url))
            val part = File(target.path + ".part")
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                listener.onStart(task)
                // Reading the status sends the request. A non-200 answer leaves no .part file
                // behind.
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect()
                    listener.onError(task, code)
                    return@Thread
                }
                val total = connection.contentLengthLong
                target.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // Progress is set only when the length is known: 500 of 2000 bytes
                            // gives 25. Without a known length, progress stays 0 until completion
                            // sets 100.
                            if (total > 0) task.progress = done * 100f / total
                            listener.onDownloading(task)
                        }
                    }
                }
                part.renameTo(target)
                task.progress = 100f
                listener.onCompleted(task)
            } catch (e: Exception) {
                // Any failure discards the partial data, so a retry starts over.
                part.delete()
                listener.onError(task, -1)
            }
        }.start()
    }
}
