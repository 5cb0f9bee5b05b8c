/*
 * Declares the agreement-list request and the classes Gson fills from its JSON answer.
 */
package com.dalvarix.screencas.cxtpzs.api

import retrofit2.http.GET

/**
 * The app's API (RetrofitManager type 1).
 */
interface ApiService {

    /**
     * A relative path, resolved against the base URL that RetrofitManager gives type 1.
     */
    @GET("api/agreement/list")
    suspend fun getAgreement(): AgreementResponse
}

data class AgreementResponse(val code: Int, val data: List<AgreementBean?>?)

/** protocolType 1 is the privacy agreement, 2 the user agreement. */
data class AgreementBean(val protocolType: Int?, val protocolUrl: String?)
