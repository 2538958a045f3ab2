/*
 * Defines the JSON models and Retrofit calls for a player_api.php IPTV server, plus the list of
 * URL forms to try for a live stream. Gson maps the server's snake_case field names through
 * SerializedName. Each call to XtreamClient.api builds a new Retrofit service, and all of them
 * share the one OkHttp client.
 */
package com.dalnetec.isptv.data.xtream

import com.dalnetec.isptv.data.httpService
import com.google.gson.annotations.SerializedName
import retrofit2.http.GET
import retrofit2.http.Query

data class XtreamCategory(
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("category_name") val categoryName: String = "",
)

data class XtreamStream(
    @SerializedName("stream_id") val streamId: String = "",
    val name: String = "",
    @SerializedName("stream_icon") val streamIcon: String? = null,
)

/**
 * AuthRepository treats only auth == 1 as a valid login.
 */
data class XtreamUserInfo(val auth: Int = 0, val status: String = "")

data class XtreamAccount(@SerializedName("user_info") val userInfo: XtreamUserInfo? = null)

/** One programme; the title is base64, as the protocol sends it. */
data class XtreamEpgListing(
    val title: String = "",
    @SerializedName("start_timestamp") val start: String = "",
    @SerializedName("stop_timestamp") val stop: String = "",
)

data class XtreamEpg(@SerializedName("epg_listings") val listings: List<XtreamEpgListing> = emptyList())

/** The IPTV server's `player_api.php`. */
interface XtreamApi {
    @GET("player_api.php")
    suspend fun account(@Query("username") user: String, @Query("password") pass: String): XtreamAccount

    /**
     * action chooses which list comes back; HomeRepository passes get_live_categories, for
     * example.
     */
    @GET("player_api.php")
    suspend fun categories(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String,
    ): List<XtreamCategory>

    @GET("player_api.php?action=get_live_streams")
    suspend fun liveStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("category_id") categoryId: String,
    ): List<XtreamStream>

    @GET("player_api.php?action=get_short_epg")
    suspend fun shortEpg(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("stream_id") streamId: String,
        @Query("limit") limit: Int,
    ): XtreamEpg
}

object XtreamClient {
    fun api(url: String): XtreamApi = httpService(url)
}

object StreamUrls {
    /**
     * The forms of a live stream: `.ts` first, or `.m3u8` first when [preferTs] is false; unless
     * [vlcOnly], the URL as given closes the list. A blank URL has none.
     */
    fun liveFallbacks(url: String, preferTs: Boolean = true, vlcOnly: Boolean = false): List<String> {
        if (url.isBlank()) return emptyList()
        // Example: "h/live/u/p/5.ts" with preferTs false gives [h/live/u/p/5.m3u8,
        // h/live/u/p/5.ts], and distinct then drops the appended original because it equals the
        // .ts form.
        val base = url.removeSuffix(".ts").removeSuffix(".m3u8")
        val forms = listOf("$base.ts", "$base.m3u8").let { if (preferTs) it else it.reversed() }
        // The original URL survives as a third entry only when it ends in neither suffix.
        return (if (vlcOnly) forms else forms + url).distinct()
    }
}
