package com.dalnetec.isptv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.videolan.libvlc.MediaPlayer

// Type 1 selects audio tracks; any other value selects subtitle tracks.
private fun MediaPlayer.vodTrackOptions(type: Int): List<VodTrackOption> {
    val isAudio = type == 1
    // A null track array becomes an empty list, so the dialog shows its empty text.
    val vlcTracks = (if (isAudio) audioTracks else spuTracks).orEmpty()
    // This is a track id, not a list position, so it is compared with each track's id below.
    val selectedIndex = if (isAudio) audioTrack else spuTrack
    // Tracks with a negative id are dropped, so only real tracks are listed. Rows without a name
    // fall back to "Pista <id>", for example "Pista 3".
    return vlcTracks
        .filter { it.id >= 0 }
        .map { videoTrack ->
            VodTrackOption(videoTrack.id, videoTrack.name.orEmpty().ifBlank { "Pista ${videoTrack.id}" }, videoTrack.id == selectedIndex)
        }
}

@Composable
private fun TrackDialog(title: String, options: List<VodTrackOption>, emptyText: String, onSelect: (VodTrackOption) -> Unit, onAuto: () -> Unit, autoLabel: String, onDismiss: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onAuto) { Text(autoLabel) } }, dismissButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } }, title = { Text(title) }, text = {
        if (options.isEmpty()) Text(emptyText) else Column {
            options.forEach { option ->
                var focused by remember { mutableStateOf(false) }
                Text(
                    text = if (option.selected) "${option.label}   ✓" else option.label,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp).clip(RoundedCornerShape(8.dp)).background(if (focused) Color(0xFFE9EDF2) else Color.Transparent).onFocusChanged { focused = it.isFocused }.clickable { onSelect(option) }.padding(horizontal = 12.dp, vertical = 9.dp),
                    color = if (focused) Color.Black else if (option.selected) Color.White else Color(0xFFB6BFCE),
                    fontSize = 15.sp,
                    fontWeight = if (option.selected) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }, containerColor = Color(0xFF10141B), titleContentColor = Color.White, textContentColor = Color(0xFFB6BFCE))
}

private fun MediaPlayer.applyVodTrack(opt: VodTrackOption, type: Int) {
    // The id is passed as it is, and type follows the same rule as vodTrackOptions.
    if (type == 1) setAudioTrack(opt.trackIndex) else setSpuTrack(opt.trackIndex)
}
