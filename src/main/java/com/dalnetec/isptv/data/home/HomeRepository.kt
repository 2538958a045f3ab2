/*
 * Loads live TV data for the stored account from the IPTV server: categories, channels per
 * category with ready-made stream URLs, and now/next programme info. Categories and channels are
 * cached in memory until invalidate, while EPG is fetched fresh on each call. Only uncached loads
 * read the account from SessionStore, so cached lists outlive an account change until invalidate
 * runs.
 */
package com.dalnetec.isptv.data.home

import android.util.Base64
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.xtream.XtreamClient
import com.dalnetec.isptv.data.xtream.XtreamEpgListing
import kotlinx.coroutines.flow.first

data class HomeCategory(val id: String, val name: String)

data class LiveChannel(val id: String, val name: String, val icon: String, val url: String)

/** Now and next of a channel; times in epoch seconds, 0 when unknown. */
data class EpgInfo(
    val title: String = "",
    val start: Long = 0L,
    val stop: Long = 0L,
    val next: String = "",
    val nextStart: Long = 0L,
)

/** Live TV from the stored account's IPTV server, cached until [invalidate]. */
class HomeRepository(private val session: SessionStore) {
    private var categories: List<HomeCategory>? = null
    /**
     * Keyed by category id; each category's list is fetched once and then reused.
     */
    private val channels = mutableMapOf<String, List<LiveChannel>>()

    fun invalidate() {
        categories = null
        channels.clear()
    }

    /** Live categories less those hidden in Settings; "all" hides every one. */
    suspend fun categories(): List<HomeCategory> = categories ?: run {
        val (url, user, pass) = session.account()
        // The hidden set is read only on an uncached load, so categories hidden later disappear
        // only after invalidate.
        val hidden = session.hiddenLive.first()
        XtreamClient.api(url).categories(user, pass, "get_live_categories")
            .filter { "all" !in hidden && it.categoryId !in hidden }
            .map { HomeCategory(it.categoryId, it.categoryName) }
            .also { categories = it }
    }

    suspend fun channels(catId: String): List<LiveChannel> = channels[catId] ?: run {
        val (url, user, pass) = session.account()
        XtreamClient.api(url).liveStreams(user, pass, catId).map {
            LiveChannel(it.streamId, it.name, it.streamIcon.orEmpty(), "${url.trimEnd('/')}/live/$user/$pass/${it.streamId}.ts")
        }.also { channels[catId] = it }
    }

    suspend fun epg(streamId: String): EpgInfo {
        val (url, user, pass) = session.account()
        val listings = XtreamClient.api(url).shortEpg(user, pass, streamId, 2).listings
        // No listing gives an all-default EpgInfo. A missing second listing leaves next empty and
        // nextStart at 0.
        val now = listings.getOrNull(0) ?: return EpgInfo()
        val next = listings.getOrNull(1)
        return EpgInfo(
            title = now.decodedTitle(),
            start = now.start.toLongOrNull() ?: 0L,
            stop = now.stop.toLongOrNull() ?: 0L,
            next = next?.decodedTitle().orEmpty(),
            nextStart = next?.start?.toLongOrNull() ?: 0L,
        )
    }

    /**
     * A title that fails base64 decoding is shown exactly as sent.
     */
    private fun XtreamEpgListing.decodedTitle(): String =
        runCatching { String(Base64.decode(title, Base64.DEFAULT)) }.getOrDefault(title)
}
