package com.dalnetec.isptv.ui.splash

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalnetec.isptv.player.VlcLivePlayer

/**
 * Plays the intro video full-screen over a black background, with a
 * Skip button in the bottom-end corner. [onDone] runs when the player
 * reports the end, when the user presses back, or when Skip is clicked.
 */
@Composable
fun IntroPlayer(url: String, onDone: () -> Unit) {
    // Remembered so the button's modifier and the LaunchedEffect share one requester. The effect
    // starts after composition, once the requester is attached, which requestFocus needs.
    val skipFocus = remember { FocusRequester() }

    // Back ends the intro.
    BackHandler { onDone() }

    // Auto-focus the Skip button so the D-pad always has a known starting
    // point.
    LaunchedEffect(Unit) { skipFocus.requestFocus() }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Composed before the Button so the video draws beneath it and Skip stays visible. The
        // end and a playback error both end the intro: each calls onDone only when it passes true.
        VlcLivePlayer(
            url = url,
            modifier = Modifier.fillMaxSize(),
            onEnded = { if (it) onDone() },
            onError = { if (it) onDone() },
        )
        // Semi-transparent black container with white content.
        Button(
            onClick = onDone,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xCC000000),
                contentColor = Color.White,
            ),
            modifier = Modifier.align(Alignment.BottomEnd).padding(32.dp).focusRequester(skipFocus),
        ) {
            Text("Skip intro")
        }
    }
}
