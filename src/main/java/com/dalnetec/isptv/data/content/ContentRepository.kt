/*
 * Builds movie and episode stream URLs as server/kind/user/pass/id.ext. The account is read once
 * from SessionStore and reused until invalidate clears it.
 */
package com.dalnetec.isptv.data.content

import com.dalnetec.isptv.data.prefs.SessionStore

/** Movie and episode stream URLs of the stored account, kept until [invalidate]. */
class ContentRepository(private val session: SessionStore) {
    private var account: Triple<String, String, String>? = null

    fun invalidate() {
        account = null
    }

    private suspend fun streamUrl(kind: String, id: String, ext: String): String {
        val (url, user, pass) = account ?: session.account().also { account = it }
        return "${url.trimEnd('/')}/$kind/$user/$pass/$id.$ext"
    }

    suspend fun movieUrl(id: String, ext: String): String = streamUrl("movie", id, ext)

    suspend fun episodeUrl(id: String, ext: String): String = streamUrl("series", id, ext)
}
