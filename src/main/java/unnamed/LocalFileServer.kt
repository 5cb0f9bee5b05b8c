/*
 * Answers every request path with the same file, typed by the extension of its name and sized from
 * its current length.
 */
package unnamed

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

/**
 * Serves one local file on the given port, on all interfaces, so that a TV can fetch it.
 */
class LocalFileServer(port: Int, private val file: File) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): Response {
        // A HEAD answer gives the file's length with no body (NanoHTTPD would send the body).
        val body = if (session.method == Method.HEAD) ByteArray(0).inputStream() else FileInputStream(file)
        // For example, my clip.mp4 holding the text clip is sent as video/mp4 with length 4.
        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.name), body, file.length())
    }
}
