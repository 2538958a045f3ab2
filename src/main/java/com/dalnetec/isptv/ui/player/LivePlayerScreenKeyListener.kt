/*
 * Maps remote-control key presses to player actions: up and down zap one channel back or forward,
 * centre or Enter toggles the banner, and Menu opens the audio dialog.
 */
package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class LivePlayerScreenKeyListener(
    private val vm: LivePlayerViewModel,
    private val showAudioDialog: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events act, so a press fires once; key-up events are returned unconsumed.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionUp -> { vm.zap(-1); true }
            Key.DirectionDown -> { vm.zap(1); true }
            Key.DirectionCenter, Key.Enter -> { vm.toggleBanner(); true }
            Key.Menu -> { showAudioDialog.value = true; true }
            else -> false
        }
    }
}
