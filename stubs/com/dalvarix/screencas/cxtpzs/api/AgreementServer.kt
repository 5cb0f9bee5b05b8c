// Stand-in for the app's API server: answers ApiService's agreement request with the agreements it was given.
package com.dalvarix.screencas.cxtpzs.api

import com.google.gson.Gson
import fi.iki.elonen.NanoHTTPD

/**
 * Serves `GET api/agreement/list` on 127.0.0.1 (a free port) as AgreementResponse(code, agreements).
 * A run points RetrofitManager at [baseUrl] through the system property api.base.url.
 */
class AgreementServer(private val agreements: List<AgreementBean>, private val code: Int = 200) :
    NanoHTTPD("127.0.0.1", 0) {

    val baseUrl: String
        get() = "http://127.0.0.1:$listeningPort/"

    override fun serve(session: IHTTPSession): Response =
        if (session.method == Method.GET && session.uri == "/api/agreement/list") {
            newFixedLengthResponse(Response.Status.OK, "application/json", Gson().toJson(AgreementResponse(code, agreements)))
        } else {
            newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        }
}
