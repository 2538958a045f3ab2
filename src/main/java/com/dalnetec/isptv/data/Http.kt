package com.dalnetec.isptv.data

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal val httpClient = OkHttpClient()

/** A Retrofit service of [T] at [baseUrl], JSON by Gson. */
internal inline fun <reified T> httpService(baseUrl: String): T =
    Retrofit.Builder()
        .baseUrl(baseUrl.trimEnd('/') + "/")
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(T::class.java)
