/*
 * Persists the IPTV account, user settings, watch history and playback positions in one
 * Preferences DataStore file named "session". Settings are exposed as Flows with defaults filled
 * in, and each setter writes one key. The account is read and written as one snapshot through the
 * four account keys. Watch history is kept as one comma-joined string per kind.
 */
package com.dalnetec.isptv.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The account, the user's settings and playback memory, in DataStore preferences. */
class SessionStore(context: Context) {
    /**
     * File work runs on an IO scope with a SupervisorJob that this class never cancels. DataStore
     * allows only one active instance per file, which is why App keeps a single SessionStore.
     */
    private val store = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) {
        context.preferencesDataStoreFile("session")
    }
    /**
     * Order matters: account() destructures the first three keys, and saveAccount zips its values
     * in this same order.
     */
    private val accountKeys = listOf("server_url", "user", "pass", "activation_code").map { stringPreferencesKey(it) }

    private fun text(name: String, default: String = ""): Flow<String> =
        store.data.map { it[stringPreferencesKey(name)] ?: default }

    private fun ids(name: String): Flow<Set<String>> = store.data.map { it[stringSetPreferencesKey(name)].orEmpty() }

    private suspend fun <T> put(key: Preferences.Key<T>, value: T) {
        store.edit { it[key] = value }
    }

    val playerType = text("player_type", "internal")
    val streamFormat = text("stream_format", "ts")
    val sort = text("sort", "auto")
    /**
     * No default here: null means no margin was ever saved.
     */
    val screenMarginRaw: Flow<Int?> = store.data.map { it[intPreferencesKey("screen_margin")] }
    val lockPin = text("lock_pin")
    val serverUrl = text("server_url")
    val user = text("user")
    val pass = text("pass")
    val activationCode = text("activation_code")
    val hiddenLive = ids("hidden_live")
    val hiddenMovies = ids("hidden_movies")
    val hiddenSeries = ids("hidden_series")

    suspend fun setLockPin(pin: String) = put(stringPreferencesKey("lock_pin"), pin)
    /**
     * Example: setHidden("live", ids) writes hidden_live, which hiddenLive reads. toSet drops
     * duplicate ids.
     */
    suspend fun setHidden(type: String, ids: List<String>) = put(stringSetPreferencesKey("hidden_$type"), ids.toSet())
    suspend fun setSort(value: String) = put(stringPreferencesKey("sort"), value)
    suspend fun setStreamFormat(value: String) = put(stringPreferencesKey("stream_format"), value)
    suspend fun setPlayerType(value: String) = put(stringPreferencesKey("player_type"), value)
    suspend fun setScreenMargin(value: Int) = put(intPreferencesKey("screen_margin"), value)

    /** The stored IPTV account: server URL, user and password, read at once ("" when none). */
    suspend fun account(): Triple<String, String, String> = store.data.first().let { prefs ->
        val (url, user, pass) = accountKeys.map { prefs[it].orEmpty() }
        Triple(url, user, pass)
    }

    suspend fun saveAccount(serverUrl: String, user: String, pass: String, code: String) {
        // All four keys are written in one edit, so readers never see half of an account.
        store.edit { prefs -> accountKeys.zip(listOf(serverUrl, user, pass, code)).forEach { (k, v) -> prefs[k] = v } }
    }

    suspend fun clearSession() {
        // Removes only the four account keys; settings, history and positions stay.
        store.edit { prefs -> accountKeys.forEach { prefs.remove(it) } }
    }

    /** Ids watched, newest first; kind is "movies" or "series". */
    fun watchHistory(kind: String): Flow<List<String>> =
        text("history_$kind").map { s -> s.split(',').filter { it.isNotBlank() } }

    suspend fun addToWatchHistory(kind: String, id: String) {
        val key = stringPreferencesKey("history_$kind")
        // Moves id to the front: any earlier copy is removed, then the list is capped at 100.
        // Example: "b,a" plus a gives "a,b".
        store.edit { prefs ->
            val old = prefs[key].orEmpty().split(',').filter { it.isNotBlank() && it != id }
            prefs[key] = (listOf(id) + old).take(100).joinToString(",")
        }
    }

    /**
     * Returns 0 when nothing was saved under this key.
     */
    suspend fun getPosition(key: String): Long = store.data.first()[longPreferencesKey("pos_$key")] ?: 0L

    suspend fun savePosition(key: String, ms: Long) = put(longPreferencesKey("pos_$key"), ms)
}
