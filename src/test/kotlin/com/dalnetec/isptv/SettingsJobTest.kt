package com.dalnetec.isptv

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import com.dalnetec.isptv.ui.settings.SettingsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsJobTest : AppTest() {
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun pin(index: Int, value: String) = compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(value)

    @Test fun pinOpensTheChecklistWhoseSavedCategoriesHomeNoLongerShows() {
        signIn()
        launch("settings")
        click("Ocultar canales")
        pin(0, "1234")
        click("Aceptar")
        compose.waitForText("PIN incorrecto")
        pin(0, "0000")
        click("Aceptar")
        compose.waitForText("☐ Deportes")
        assertEquals("☐ Bloquear TODAS", compose.onAllNodesWithText("☐", substring = true)[0].fetchSemanticsNode().config
            .let { it[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text })
        click("☐ Deportes")
        click("☐ Bloquear TODAS")
        compose.waitForText("☐ Deportes")
        click("☐ Deportes")
        compose.waitForText("☐ Bloquear TODAS")
        click("Guardar")
        compose.waitForText("Categorías actualizadas")
        assertEquals(setOf("2"), runBlocking { app.sessionStore.hiddenLive.first() })
        compose.runOnUiThread { nav.navigate("home") }
        compose.waitForText("Noticias 24")
        compose.onAllNodesWithText("Deportes").assertCountEquals(0)
    }

    @Test fun changePinRejectsAWrongCurrentPinAndANewOneThatIsNotFourDigits() {
        launch("settings")
        click("Cambiar PIN")
        pin(0, "1111")
        pin(1, "4321")
        click("Cambiar")
        compose.waitForText("PIN actual incorrecto")
        pin(0, "0000")
        pin(1, "12a4")
        click("Cambiar")
        compose.waitForText("El nuevo PIN debe ser de 4 dígitos")
        pin(1, "4321")
        click("Cambiar")
        compose.waitForText("PIN actualizado")
        assertEquals("4321", runBlocking { app.sessionStore.lockPin.first() })
    }

    @Test fun marginFormatAndPlayerApplyAndLogoutReturnsToLogin() {
        signIn()
        launch("settings")
        compose.waitForText("Ocultar canales")
        val left = compose.onNodeWithText("Ocultar canales").getBoundsInRoot().left
        click("Margen de pantalla")
        click("○ 10%")
        compose.waitForText("Interfaz reducida 10%")
        compose.waitFor { compose.onNodeWithText("Ocultar canales").getBoundsInRoot().left > left + 40.dp }
        click("Formato de stream")
        click("○ M3U8 (HLS)")
        click("Reproductor")
        click("○ VLC")
        compose.waitForText("Los canales y películas se abrirán en VLC")
        compose.runOnUiThread { nav.navigate("live/101/1") }
        compose.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("org.videolan.vlc" to server.url + "live/demo/demo/101.m3u8", intent.`package` to intent.dataString)
        compose.waitForText("Cerrar sesión")
        click("Cerrar sesión")
        click("Sí")
        compose.waitForText("Código de activación")
        assertEquals(listOf("123456"), server.logouts)
        assertTrue(runBlocking { app.sessionStore.user.first() }.isEmpty())
    }

    @Test fun legacyHlsAndIsmFormatsReadAsM3u8() {
        for ((stored, shown) in listOf("hls" to "m3u8", "ism" to "m3u8")) {
            runBlocking { app.sessionStore.setStreamFormat(stored) }
            val vm = SettingsViewModel(app.sessionStore, app.brandingRepository, app.homeRepository, app.contentRepository)
            idleUntil { vm.streamFormat != "hls" }
            assertEquals(shown, vm.streamFormat)
        }
    }
}
