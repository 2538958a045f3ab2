/*
 * Renders the splash as one of three states from SplashViewModel, and a pending update (ota) is
 * shown in place of any of them. The view model emits SplashNav events, and the screen maps each
 * one to a route and navigates with goFresh, which clears the back stack. The login screen also
 * uses route and goFresh to enter home or the warning screen.
 */
package com.dalnetec.isptv.ui.splash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.ui.theme.CenteredScreen

/**
 * Loading lasts until the view model decides. Error offers a retry, and Intro plays a video URL
 * and then reports onIntroDone.
 */
sealed interface SplashUiState {
    data object Loading : SplashUiState
    data class Error(val message: String) : SplashUiState
    data class Intro(val url: String) : SplashUiState
}

sealed interface SplashNav {
    data object ToHome : SplashNav
    data object ToLogin : SplashNav
    /**
     * The status becomes part of the warning route as its last path segment.
     */
    data class ToWarning(val status: String) : SplashNav
}

/** Route of a [SplashNav]; [SplashNav.ToWarning] carries the account status. */
fun SplashNav.route(): String = when (this) {
    SplashNav.ToHome -> "home"
    SplashNav.ToLogin -> "login"
    is SplashNav.ToWarning -> "warning/$status"
}

/** Leaves for [route], taking every screen below it off the back stack. */
fun NavController.goFresh(route: String) = navigate(route) { popUpTo(0) { inclusive = true } }

@Composable
fun SplashScreen(navController: NavController) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    val vm = viewModel<SplashViewModel>(
        factory = viewModelFactory { initializer { SplashViewModel(app.brandingRepository, app.authRepository) } },
    )
    // Every nav event replaces the whole stack, so Back from home or login never returns to the
    // splash.
    LaunchedEffect(vm) { vm.nav.collect { navController.goFresh(it.route()) } }

    val ota = vm.ota
    // While ota is set, the update prompt replaces the splash states, and the early return below
    // skips them.
    if (ota != null) {
        CenteredScreen {
            Text("Nueva versión disponible (${ota.versionCode})", color = Color.White)
            if (vm.otaDownloading) {
                // otaProgress is a percentage, so 45 fills 0.45 of the bar.
                LinearProgressIndicator(
                    progress = { vm.otaProgress / 100f },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    color = Color(0xFFF6D400),
                )
                Text("${vm.otaProgress}%", color = Color.White)
            }
            if (vm.otaError.isNotBlank()) Text(vm.otaError, color = Color(0xFFFF6B6B))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The composable's context is handed to the view model for the download.
                Button(onClick = { vm.startOtaDownload(context) }) { Text("Actualizar") }
                Button(onClick = { vm.skipOta() }) { Text("Omitir") }
            }
        }
        return
    }
    // The state is read into a val so that each branch gets it smart-cast to its own type.
    when (val state = vm.uiState) {
        is SplashUiState.Intro -> IntroPlayer(state.url) { vm.onIntroDone() }
        is SplashUiState.Error -> CenteredScreen {
            Text(state.message, color = Color(0xFFFF6B6B))
            Button(onClick = { vm.retry() }, modifier = Modifier.padding(16.dp)) { Text("Reintentar") }
        }
        SplashUiState.Loading -> CenteredScreen {
            Text("Cargando...", color = Color.White)
        }
    }
}
