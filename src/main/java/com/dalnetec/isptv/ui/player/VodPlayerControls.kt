/*
 * Holds the state helpers and actions behind the VOD player's controls, which drive a libVLC
 * MediaPlayer. Each piece of screen state is a Compose MutableState or MutableLongState owned by
 * the caller and passed in, and small getter and setter functions read and write it. togglePause
 * and seekBy act on the player and then call poke, which shows the controls and records when the
 * user last acted. vodPlayerBack decides what a back press closes. pauseOnStop ties pausing to the
 * lifecycle stop event, and OverlayButton draws a round focusable button with a caption.
 */
package com.dalnetec.isptv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.navigation.NavController
import org.videolan.libvlc.MediaPlayer

private fun isLayoutReady(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLayoutReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Adds a lifecycle observer that pauses the player on ON_STOP. It returns the DisposableEffect
 * result that removes the observer again, so it has to be called from inside a DisposableEffect
 * block, with that block's scope passed as disposableEffect.
 */
private fun pauseOnStop(
    owner: LifecycleOwner,
    player: MediaPlayer,
    disposableEffect: DisposableEffectScope
): DisposableEffectResult {
    val observer = object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Only ON_STOP is handled. This observer never resumes playback on a later
                    // event such as ON_START.
                    player.pause()
                }

                else -> {
                }
            }
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer in onDispose keeps the lifecycle from holding on to the player after
    // the effect leaves composition.
    return disposableEffect.onDispose {
        owner.lifecycle.removeObserver(observer)
    }
}

private fun isLocked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isUnlockHintShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setUnlockHintShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getGestureKind(state: MutableState<String>): String {
    return state.value
}

private fun getGestureLevel(state: MutableState<Float>): Float {
    return state.value
}

private fun setGestureLevel(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun getGestureTick(state: MutableState<Int>): Int {
    return state.value
}

private fun setGestureTick(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun isControlsVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLastInteraction(state: MutableLongState): Long {
    return state.longValue
}

private fun setLastInteraction(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun isPaused(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPaused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAudioDialogShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAudioDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSubtitleDialogShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSubtitleDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Records user activity by making the controls visible and storing the current wall-clock time in
 * milliseconds, so lastInteraction always holds the time of the latest input.
 */
internal fun poke(controlsVisible: MutableState<Boolean>, lastInteraction: MutableLongState) {
    setControlsVisible(controlsVisible, true)
    setLastInteraction(lastInteraction, System.currentTimeMillis())
}

/**
 * The branch is chosen from player.isPlaying, not from the paused flag, so the flag is rewritten
 * to match what the player reports even if the two had drifted apart.
 */
internal fun togglePause(
    player: MediaPlayer,
    paused: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState
) {
    if (player.isPlaying) {
        player.pause()
        setPaused(paused, true)
    } else {
        player.play()
        setPaused(paused, false)
    }
    poke(controlsVisible, lastInteraction)
}

/**
 * Seeks by deltaMs milliseconds from the current time, clamped below at 0 and, when the length is
 * known, above at 2,000 ms before the end. For example, with length 60,000, time 55,000 and delta
 * +10,000, the target of 65,000 is cut to 58,000. From time 3,000 with delta −10,000, the target
 * of −7,000 becomes 0.
 */
internal fun seekBy(
    player: MediaPlayer,
    controlsVisible: MutableState<Boolean>,
    lastInteraction: MutableLongState,
    deltaMs: Long
) {
    val length = player.length
    var target = player.time + deltaMs
    if (target < 0) target = 0
    // C.TIME_UNSET marks an unknown length; only clamp when the length is known
    if (length != C.TIME_UNSET && length > 0) {
        val end = length - 2_000
        if (target > end) target = end
    }
    // Assigning time is what makes libVLC seek. poke then keeps the controls on screen so the new
    // position can be seen.
    player.time = target
    poke(controlsVisible, lastInteraction)
}

private fun getPosition(state: MutableLongState): Long {
    return state.longValue
}

private fun getDuration(state: MutableLongState): Long {
    return state.longValue
}

/**
 * The flags passed in are the same state objects the screen reads, so whichever one is changed
 * here shows at the next recomposition. Each press changes at most one flag.
 */
private fun vodPlayerBack(
    controller: NavController,
    showAudioDialog: MutableState<Boolean>,
    showSubtitleDialog: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    showUnlockHint: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>
) {
    // Back closes one layer per press, innermost first: the audio dialog, then the subtitle dialog,
    // then the lock, then the controls overlay. Only when none is showing does it leave the screen.
    if (isAudioDialogShown(showAudioDialog)) {
        setAudioDialogShown(showAudioDialog, false)
    } else if (isSubtitleDialogShown(showSubtitleDialog)) {
        setSubtitleDialogShown(showSubtitleDialog, false)
    } else if (isLocked(locked)) {
        // The lock is not lifted here. Only the unlock hint is shown, and locked is left as it is.
        setUnlockHintShown(showUnlockHint, true)
    } else if (isControlsVisible(controlsVisible)) {
        setControlsVisible(controlsVisible, false)
    } else {
        controller.popBackStack()
    }
}

/**
 * Draws a circular icon button with a caption under it. primary makes the circle 54 dp instead of
 * 44 dp and the icon 40 dp instead of 28 dp. When focused, the circle turns white with a black
 * icon and the caption turns white and bold. Otherwise the circle is translucent dark with a white
 * icon, and the caption is grey at normal weight.
 */
@Composable
internal fun OverlayButton(
    icon: ImageVector,
    label: String,
    primary: Boolean = false,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    // Focus is kept per button instance, and it drives every colour and weight choice below.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        var circleModifier = Modifier
            .size(if (primary) 54.dp else 44.dp)
            .clip(CircleShape)
            .background(if (focused) Color.White else Color(0x33000000))
        // The requester is attached only when one is given, so the caller can move focus to this
        // button in code, for example to focus it first.
        if (focusRequester != null) {
            circleModifier = circleModifier.focusRequester(focusRequester)
        }
        // onFocusChanged and focusRequester come before clickable because both attach to the focus
        // target that clickable adds after them. If either is moved after clickable, it no longer
        // sees or moves this button's focus.
        circleModifier = circleModifier
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
        Box(modifier = circleModifier, contentAlignment = Alignment.Center) {
            // The caption text doubles as the content description, so accessibility services read
            // the same words shown under the button.
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = if (focused) Color.Black else Color.White,
                modifier = Modifier.size(if (primary) 40.dp else 28.dp)
            )
        }
        Text(
            text = label,
            color = if (focused) Color.White else Color(0xFF8A93A5),
            fontSize = 10.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal
        )
    }
}
