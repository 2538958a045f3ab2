package com.dalnetec.isptv

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeJobTest : AppTest() {

    @Test fun listsVisibleCategoriesPreviewsTheirChannelsAndOpensOne() {
        signIn()
        runBlocking { app.sessionStore.setHidden("live", listOf("3")) }
        launch("home")
        compose.waitForText("Noticias 24")
        compose.onAllNodesWithText("Cine").assertCountEquals(0)
        compose.waitFor { "/live/demo/demo/101.ts" in server.requests }
        compose.onNodeWithText("Deportes").performClick()
        compose.waitForText("Deportes Uno")
        compose.waitFor { "/live/demo/demo/201.ts" in server.requests }
        compose.onAllNodesWithText("Deportes Uno")[0].performClick()
        compose.waitForText("Fútbol en Directo")
        val args = nav.currentBackStackEntry?.arguments
        assertEquals("201" to "2", args?.getString("streamId") to args?.getString("catId"))
    }
}
