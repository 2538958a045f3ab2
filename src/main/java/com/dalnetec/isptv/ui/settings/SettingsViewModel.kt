/*
 * Holds the settings screen's state as Compose state and writes every change through SessionStore.
 * On creation it reads the saved stream format, sort, player type and screen margin once. Each
 * setter then updates the state at once, persists the value in a coroutine and sets a confirmation
 * message. Editing hidden categories is gated by the PIN: once submitPin succeeds, choosing a hide
 * option loads the server's categories into a checklist, which is toggled in memory and written
 * only by saveChecklist. Logout clears the session and caches, then emits a one-shot navigation
 * event on nav.
 */
package com.dalnetec.isptv.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.BuildConfig
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.xtream.XtreamClient
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val session: SessionStore,
    private val brandingRepository: BrandingRepository,
    private val homeRepository: HomeRepository,
    private val contentRepository: ContentRepository,
    private val defaultScreenMargin: Int = 0
) : ViewModel() {

    /** Opción seleccionada del menú. */
    var selected: String by mutableStateOf("")
        private set

    /**
     * Once true, it stays true for the life of this ViewModel, since nothing here resets it, so
     * later hide options load without asking for the PIN again.
     */
    var pinVerified: Boolean by mutableStateOf(false)
        private set
    var pinError: String by mutableStateOf("")

    var streamFormat: String by mutableStateOf("hls")
        private set
    var sort: String by mutableStateOf("auto")
        private set
    /** "internal" = reproductor integrado; "vlc" = VLC. */
    var playerType: String by mutableStateOf("internal")
        private set
    /** Reducción de la interfaz en porcentaje; 0 = pantalla completa. */
    var screenMargin: Int by mutableStateOf(defaultScreenMargin)
        private set
    /**
     * Rebuilt by loadChecklist: always the "all" entry first, then one entry per category with a
     * non-blank id.
     */
    var checklist: List<HideEntry> by mutableStateOf(emptyList())
    var checklistType: String by mutableStateOf("")
    var checklistLoading: Boolean by mutableStateOf(false)

    var showLogoutConfirm: Boolean by mutableStateOf(false)
    var message: String by mutableStateOf("")

    val appVersion: String = BuildConfig.VERSION_NAME

    /**
     * Each stored value is read once with first(), so later changes made elsewhere in the store
     * are not observed here; until this coroutine runs, the fields keep their declared defaults.
     */
    init {
        viewModelScope.launch {
            // A stored "hls" or "ism" is shown as "m3u8"; any other value passes through
            // unchanged, e.g. "ts" stays "ts".
            streamFormat = session.streamFormat.first().let {
                when (it) {
                    "hls" -> "m3u8"
                    "ism" -> "m3u8"
                    else -> it
                }
            }
            sort = session.sort.first()
            playerType = session.playerType.first()
            // A null raw margin means none was saved, so the constructor default applies.
            screenMargin = session.screenMarginRaw.first() ?: defaultScreenMargin
        }
    }

    /**
     * Clears the previous option's error and message. For a hide option, the list loads now only
     * if the PIN was already accepted; otherwise submitPin loads it after verification.
     */
    fun select(id: String) {
        selected = id
        pinError = ""
        message = ""
        hiddenTypeOf(id)?.let { type ->
            // Si ya está verificado para ajustes, carga la lista al entrar a la opción.
            if (pinVerified) loadChecklist(type)
        }
    }

    private fun hiddenTypeOf(id: String): String? = when (id) {
        "hide_movies" -> "movies"
        "hide_series" -> "series"
        "hide_live" -> "live"
        else -> null
    }

    fun submitPin(pin: String) {
        viewModelScope.launch {
            // A blank stored PIN falls back to "0000", the same rule used by submitChangePin and
            // checkPin.
            val stored = session.lockPin.first().ifBlank { "0000" }
            if (pin == stored) {
                pinVerified = true
                pinError = ""
                // Loads the checklist for the option chosen before the PIN was entered, if that
                // option is a hide option.
                hiddenTypeOf(selected)?.let { loadChecklist(it) }
            } else {
                pinError = "PIN incorrecto"
            }
        }
    }

    fun submitChangePin(current: String, newPin: String) {
        viewModelScope.launch {
            val stored = session.lockPin.first().ifBlank { "0000" }
            when {
                current != stored -> pinError = "PIN actual incorrecto"
                // The new PIN must be four characters that parse as an Int.
                newPin.length != 4 || newPin.toIntOrNull() == null ->
                    pinError = "El nuevo PIN debe ser de 4 dígitos"
                else -> {
                    session.setLockPin(newPin)
                    pinError = ""
                    message = "PIN actualizado"
                }
            }
        }
    }

    /**
     * Answers through the callback instead of state, so callers can check the PIN without touching
     * pinVerified or pinError.
     */
    fun checkPin(pin: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val stored = session.lockPin.first().ifBlank { "0000" }
            onResult(pin == stored)
        }
    }

    /**
     * Writes newPin without comparing a current PIN or checking its format.
     */
    fun savePin(newPin: String) {
        viewModelScope.launch {
            session.setLockPin(newPin)
            pinError = ""
            message = "PIN actualizado"
        }
    }

    /**
     * The flags are set before launching, so the UI shows loading for the right type immediately.
     */
    private fun loadChecklist(type: String) {
        checklistType = type
        checklistLoading = true
        viewModelScope.launch {
            val url = session.serverUrl.first()
            val user = session.user.first()
            val pass = session.pass.first()
            val action = when (type) {
                "live" -> "get_live_categories"
                "movies" -> "get_vod_categories"
                else -> "get_series_categories"
            }
            // Any failure of the request yields an empty list, leaving only the "all" entry.
            val cats = runCatching {
                XtreamClient.api(url).categories(user, pass, action)
            }.getOrDefault(emptyList())
            val hidden = when (type) {
                "live" -> session.hiddenLive.first()
                "movies" -> session.hiddenMovies.first()
                else -> session.hiddenSeries.first()
            }
            checklist = buildList {
                add(HideEntry("all", "Bloquear TODAS", "all" in hidden))
                cats.forEach { c ->
                    if (c.categoryId.isNotBlank()) {
                        add(HideEntry(c.categoryId, c.categoryName, c.categoryId in hidden))
                    }
                }
            }.distinctBy { it.id }
            checklistLoading = false
        }
    }

    /**
     * Changes only the in-memory list. Example: with all=false, 5=true, 7=false, toggling "all"
     * gives all=true, 5=false, 7=false; toggling "7" afterwards gives 7=true and all=false.
     * Unhiding an entry leaves the others unchanged.
     */
    fun toggleChecklistEntry(id: String) {
        val entry = checklist.firstOrNull { it.id == id } ?: return
        val willHide = !entry.hidden
        checklist = checklist.map { e ->
            when {
                e.id == id -> e.copy(hidden = willHide)
                // "TODAS" es excluyente: si se activa, desmarca el resto.
                willHide && id == "all" -> e.copy(hidden = false)
                willHide && e.id == "all" -> e.copy(hidden = false)
                else -> e
            }
        }
    }

    /** Guarda las ocultas (type live/movies/series); TODAS = "all". */
    fun saveChecklist() {
        // Type and ids are captured before the coroutine starts, so toggles made while saving
        // don't change what is written.
        val type = checklistType
        val hidden = checklist.filter { it.hidden }.map { it.id }
        viewModelScope.launch {
            session.setHidden(type, hidden)
            // Both repositories are invalidated so their next load applies the new hidden set.
            homeRepository.invalidate()
            contentRepository.invalidate()
            message = "Categorías actualizadas"
        }
    }

    /**
     * The state changes at once, and the write follows asynchronously; only the content repository
     * is invalidated here, not home.
     */
    fun setSortValue(value: String) {
        sort = value
        viewModelScope.launch {
            session.setSort(value)
            contentRepository.invalidate()
            message = "Orden actualizado"
        }
    }

    fun setStreamFormatValue(value: String) {
        streamFormat = value
        viewModelScope.launch {
            session.setStreamFormat(value)
            message = "Formato actualizado"
        }
    }

    fun setPlayerTypeValue(value: String) {
        playerType = value
        viewModelScope.launch {
            session.setPlayerType(value)
            message = if (value == "vlc")
                "Los canales y películas se abrirán en VLC"
            else
                "Reproductor interno activado"
        }
    }

    fun setScreenMarginValue(value: Int) {
        screenMargin = value
        viewModelScope.launch {
            session.setScreenMargin(value)
            message = if (value == 0) "Pantalla completa activada"
            else "Interfaz reducida $value% — ajusta hasta ver el menú completo"
        }
    }

    /** Solicita logout al servidor y limpia la sesión local. */
    fun logout() {
        viewModelScope.launch {
            val code = session.activationCode.first()
            if (code.isNotBlank()) {
                // A failed remote logout is ignored, so the local session is still cleared.
                runCatching { brandingRepository.api.logout(AppConfig.apiKey, code) }
            }
            session.clearSession()
            homeRepository.invalidate()
            contentRepository.invalidate()
            // Sent last, so navigation to login happens only after the session and caches are
            // cleared.
            _nav.send(SettingsNav.ToLogin)
        }
    }

    /**
     * Buffered so send doesn't suspend while nothing collects; receiveAsFlow delivers each event
     * once, to a single collector.
     */
    private val _nav = Channel<SettingsNav>(Channel.BUFFERED)
    val nav: Flow<SettingsNav> = _nav.receiveAsFlow()
}
