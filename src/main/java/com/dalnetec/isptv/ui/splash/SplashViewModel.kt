package com.dalnetec.isptv.ui.splash

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnetec.isptv.BuildConfig
import com.dalnetec.isptv.data.auth.AuthRepository
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.panel.OtaInfo
import com.dalnetec.isptv.update.OtaChecker
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Splash: carga branding, ofrece la OTA, muestra el vídeo de intro y hace el auto-login.
 * Emite un SplashNav cuando termina para que el host navegue.
 */
class SplashViewModel(
    private val brandingRepository: BrandingRepository,
    private val authRepository: AuthRepository,
) : ViewModel() {

    var uiState: SplashUiState by mutableStateOf(SplashUiState.Loading)
        private set

    /** Actualización OTA ofrecida antes del login (null = ninguna / ya omitida). */
    var ota: OtaInfo? by mutableStateOf(null)
        private set
    var otaDownloading by mutableStateOf(false)
        private set
    var otaProgress by mutableIntStateOf(0)
        private set
    var otaError by mutableStateOf("")
        private set

    private val otaChecker = OtaChecker(brandingRepository.api)

    /* Canal de eventos de navegación de un solo disparo. */
    private val _nav = Channel<SplashNav>(Channel.BUFFERED)
    /**
     * A buffered channel keeps navigation events until they are collected, and each event reaches
     * only one collector.
     */
    val nav: Flow<SplashNav> = _nav.receiveAsFlow()

    private var introDone = false

    init {
        start()
    }

    fun retry() = start()

    private fun start() {
        uiState = SplashUiState.Loading
        introDone = false
        viewModelScope.launch {
            // 1) Branding (sin él no hay intro ni login): si falla, se muestra el error.
            val config = try {
                brandingRepository.load()
            } catch (t: Throwable) {
                uiState = SplashUiState.Error(
                    "No se pudo conectar con el panel.\nVerifica tu conexión a internet.",
                )
                return@launch
            }

            launch { brandingRepository.observeBranding() }

            // 2) Config Android (OTA). Independiente del login: si hay versión nueva, pedimos
            //    actualizar y NO continuamos hasta que se omita o se instale. Si falla, seguimos.
            val androidConfig = try {
                brandingRepository.loadAndroidConfig()
            } catch (t: Throwable) {
                null
            }
            val info = androidConfig?.ota
            // An update is offered only when its versionCode is above BuildConfig.VERSION_CODE and its
            // URL is not blank; anything else clears the offer and the flow continues.
            ota = if (info != null && info.versionCode > BuildConfig.VERSION_CODE && info.url.isNotBlank()) info else null
            // With an offer pending, the state stays Loading; the flow resumes only through
            // skipOta.
            if (ota != null) return@launch

            // 3) Sin OTA (o omitida): continuar al video de intro / login.
            proceedAfterOta(config)
        }
    }

    private suspend fun proceedAfterOta(cfg: BrandingConfig) {
        if (cfg.introEnabled && cfg.introVideo.isNotBlank()) {
            uiState = SplashUiState.Intro(cfg.introVideo)
        } else {
            continueAfterIntro(cfg)
        }
    }

    /** Omitir la actualización y seguir con el flujo normal. */
    fun skipOta() {
        // The cached branding is required; if it is null, the offer stays set and nothing moves
        // on.
        val cfg = brandingRepository.branding.value ?: return
        ota = null
        viewModelScope.launch {
            proceedAfterOta(cfg)
        }
    }

    /** Descarga el APK de la OTA y abre el instalador del sistema. */
    fun startOtaDownload(context: Context) {
        val info = ota ?: return
        // Repeated taps during a download are ignored.
        if (otaDownloading) return
        otaDownloading = true
        otaError = ""
        viewModelScope.launch {
            runCatching {
                val app = context.applicationContext
                val file = otaChecker.download(app, info) { otaProgress = it }
                otaChecker.install(context, file)
            }.onFailure { otaError = "No se pudo descargar la actualización" }
            // runCatching absorbs failures, so the flag is always cleared and another attempt is
            // possible.
            otaDownloading = false
        }
    }

    fun onIntroDone() {
        // Intro completion may be reported more than once; only the first call continues. start()
        // resets the flag.
        if (introDone) return
        introDone = true
        val cfg = brandingRepository.branding.value ?: return
        uiState = SplashUiState.Loading
        viewModelScope.launch {
            continueAfterIntro(cfg)
        }
    }

    private suspend fun continueAfterIntro(cfg: BrandingConfig) {
        // Any result other than LoggedIn goes to login. A status matching "Active" in any letter
        // case goes home; any other status goes to the warning screen.
        when (val result = authRepository.autoLogin(cfg)) {
            is AuthRepository.AuthResult.LoggedIn ->
                _nav.send(
                    if (result.status.equals("Active", ignoreCase = true)) SplashNav.ToHome
                    else SplashNav.ToWarning(result.status),
                )
            else -> _nav.send(SplashNav.ToLogin)
        }
    }
}
