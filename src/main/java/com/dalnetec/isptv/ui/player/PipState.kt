package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the activity is in picture-in-picture; MainActivity keeps it current. */
object PipState {
    var inPip by mutableStateOf(false)
}
