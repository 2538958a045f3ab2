package com.dalnetec.isptv.data.panel

import com.dalnetec.isptv.AppConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/** The operator's look, sent by the panel. */
data class BrandingConfig(
    val introEnabled: Boolean = false,
    val introVideo: String = "",
    val playerBg: String = "",
    val offlineImage: String = "",
)

/** An app update offered by the panel. */
data class OtaInfo(val versionCode: Int = 0, val url: String = "")

data class AndroidConfig(val ota: OtaInfo? = null)

/** An activation code's IPTV account, or the panel's [error]. */
data class Activation(
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val error: String = "",
)

/** The operator's panel. */
interface PanelApi {
    @GET("panel/branding")
    suspend fun branding(@Query("api_key") apiKey: String): BrandingConfig

    @GET("panel/android")
    suspend fun androidConfig(@Query("api_key") apiKey: String): AndroidConfig

    @GET("panel/activate")
    suspend fun activate(@Query("api_key") apiKey: String, @Query("code") code: String): Response<Activation>

    @GET("panel/logout")
    suspend fun logout(@Query("api_key") apiKey: String, @Query("code") code: String): Response<Unit>

    @Streaming
    @GET
    suspend fun download(@Url url: String): ResponseBody
}

class BrandingRepository(val api: PanelApi) {
    private val _branding = MutableStateFlow<BrandingConfig?>(null)

    /** The last branding loaded; null until the first load. */
    val branding: StateFlow<BrandingConfig?> = _branding.asStateFlow()

    suspend fun load(): BrandingConfig = api.branding(AppConfig.apiKey).also { _branding.value = it }

    /** Reloads the branding every few minutes while the caller's scope lives. */
    suspend fun observeBranding() {
        while (true) {
            delay(5 * 60_000L)
            runCatching { load() }
        }
    }

    suspend fun loadAndroidConfig(): AndroidConfig = api.androidConfig(AppConfig.apiKey)
}
