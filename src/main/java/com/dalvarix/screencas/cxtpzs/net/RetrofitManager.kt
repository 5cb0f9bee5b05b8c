/*
 * Hands out Retrofit service implementations by API type through one lazily created manager. Each
 * create call builds a new Retrofit with Gson conversion on the base URL for that type.
 */
package com.dalvarix.screencas.cxtpzs.net

import com.dalvarix.screencas.cxtpzs.R
import com.dalvarix.screencas.cxtpzs.app.AppContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitManager private constructor() {

    fun <T> create(type: Int, service: Class<T>): T {
        return Retrofit.Builder()
            .baseUrl(baseUrl(type))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
    }

    /** Type 1 is the app's API; the system property api.base.url overrides its resource. */
    private fun baseUrl(type: Int): String = when (type) {
        // Retrofit's builder requires either value to end with '/', so that relative paths such as
        // api/agreement/list resolve under it.
        1 -> System.getProperty("api.base.url")
            ?: AppContext.get().getString(R.string.api_base_url)
        else -> throw IllegalArgumentException("Unknown API type $type")
    }

    companion object {
        val instance: RetrofitManager by lazy { RetrofitManager() }
    }
}
