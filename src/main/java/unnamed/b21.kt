package unnamed

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

/**
 * Serves one local file on the given port, on all interfaces, so that a TV can fetch it.
 */
class b21(port: Int, private val file: File) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): Response {
        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.name), FileInputStream(file), file.length())
    }
}
