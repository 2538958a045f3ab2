package com.dalnetec.isptv.data.content

import com.dalnetec.isptv.data.prefs.SessionStore
import kotlinx.coroutines.flow.first

/** Movie and episode stream URLs of the stored account, kept until [invalidate]. */
class ContentRepository(private val session: SessionStore) {
    private var account: Triple<String, String, String>? = null

    fun invalidate() {
        account = null
    }

    private suspend fun streamUrl(kind: String, id: String, ext: String): String {
        val (url, user, pass) = account
            ?: Triple(session.serverUrl.first(), session.user.first(), session.pass.first()).also { account = it }
        return "${url.trimEnd('/')}/$kind/$user/$pass/$id.$ext"
    }

    suspend fun movieUrl(id: String, ext: String): String = streamUrl("movie", id, ext)

    suspend fun episodeUrl(id: String, ext: String): String = streamUrl("series", id, ext)
}
