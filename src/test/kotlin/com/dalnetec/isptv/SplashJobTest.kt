package com.dalnetec.isptv

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.dalnetec.isptv.ui.splash.SplashNav
import com.dalnetec.isptv.ui.splash.SplashUiState
import com.dalnetec.isptv.ui.splash.SplashViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashJobTest : AppTest() {

    @Test fun offerSkippedThenIntroSkippedThenActiveAccountGoesHome() {
        server.data.getAsJsonArray("accounts")[0].asJsonObject.addProperty("status", "active")
        signIn()
        launch()
        compose.waitForText("Nueva versión disponible (23)")
        compose.onNodeWithText("Omitir").performClick()
        compose.waitForText("Skip intro")
        compose.onNodeWithText("Skip intro").performClick()
        compose.waitForText("Noticias")
        assertEquals("home", nav.currentDestination?.route)
    }

    @Test fun versionCode22IsNotOfferedAndTheIntroEndLeadsAnExpiredAccountToTheWarning() {
        otaVersion(22)
        signIn("expired")
        launch()
        compose.waitForText("Skip intro")
        compose.waitFor { "/media/intro" in server.requests }
        compose.waitFor {
            playFor(1)
            compose.onAllNodesWithText("Estado: Expired").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun panelDownShowsTheErrorAndRetryGoesOnOnceItIsUp() {
        val port = server.url.substringAfterLast(':').trimEnd('/').toInt()
        server.stop()
        launch()
        compose.waitForText("No se pudo conectar con el panel.")
        server = startStub(port)
        otaVersion(22)
        server.data.getAsJsonObject("branding").addProperty("introEnabled", false)
        compose.onNodeWithText("Reintentar").performClick()
        compose.waitForText("Código de activación")
    }

    @Test fun updateDownloadsWithProgressAndOpensTheInstallerOrShowsTheError() {
        launch()
        compose.waitForText("Nueva versión disponible")
        compose.onNodeWithText("Actualizar").performClick()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(262144L, app.cacheDir.resolve("update.apk").length())

        server.data.getAsJsonObject("ota").addProperty("size", -1)
        compose.onNodeWithText("Actualizar").performClick()
        compose.waitForText("No se pudo descargar la actualización")
    }

    @Test fun loginNeedsACodeShowsThePanelsErrorAndGoesHomeWithAGoodOne() {
        otaVersion(22)
        server.data.getAsJsonObject("branding").addProperty("introEnabled", false)
        launch()
        compose.waitForText("Código de activación")
        compose.onNodeWithText("Activar").performClick()
        compose.waitForText("Introduce el código de activación")
        assertTrue(server.requests.none { it.endsWith("activate") })
        compose.onNode(hasSetTextAction()).performTextReplacement("999999")
        compose.onNodeWithText("Activar").performClick()
        compose.waitForText("Código de activación no válido")
        compose.onNode(hasSetTextAction()).performTextReplacement("123456")
        compose.onNodeWithText("Activar").performClick()
        compose.waitForText("Noticias")
    }

    @Test fun introDoneReportedTwiceContinuesOnce() {
        otaVersion(22)
        val vm = SplashViewModel(app.brandingRepository, app.authRepository)
        idleUntil { vm.uiState is SplashUiState.Intro }
        vm.onIntroDone()
        vm.onIntroDone()
        val events = mutableListOf<SplashNav>()
        CoroutineScope(Dispatchers.Main).launch { vm.nav.toList(events) }
        idleUntil { events.isNotEmpty() }
        playFor(2)
        assertEquals(listOf<SplashNav>(SplashNav.ToLogin), events)
    }
}
