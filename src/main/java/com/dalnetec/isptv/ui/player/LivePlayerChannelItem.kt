/*
 * Draws one row of the live channel list inside a lazy list, with a logo box and the channel name.
 * The row is highlighted when it matches the current channel. An instance is built once with the
 * view model, the current channel and the list-visibility state, then invoked for each index.
 * Tapping a row asks the view model to play that channel and closes the list by setting the shared
 * state to false.
 */
package com.dalnetec.isptv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalnetec.isptv.data.home.LiveChannel

internal class LivePlayerChannelItem(
    private val vm: LivePlayerViewModel,
    private val current: LiveChannel?,
    private val showChannelList: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for vm.channels, since the row reads its channel directly from
        // it.
        val ch = vm.channels[index]
        // Rows are matched by id, not by object identity; with no current channel the id is
        // compared against null.
        val sel = ch.id == current?.id
        // Background and clickable come before padding, so the tint and the tap area cover the
        // padded edges too.
        Row(
            Modifier.fillMaxWidth()
                .background(if (sel) Color(0x26F6D400) else Color.Transparent)
                .clickable { vm.playChannel(ch); showChannelList.value = false }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(52.dp, 30.dp).clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF1A2130)),
                contentAlignment = Alignment.Center,
            ) {
                // A blank icon skips loading and leaves the dark placeholder box empty.
                if (ch.icon.isNotBlank()) {
                    AsyncImage(ch.icon, null, Modifier.fillMaxSize().padding(2.dp),
                        contentScale = ContentScale.Fit)
                }
            }
            Spacer(Modifier.width(10.dp))
            // The selected name uses the same yellow as the row tint, but fully opaque, and long
            // names are cut to one ellipsized line.
            Text(ch.name, color = if (sel) Color(0xFFF6D400) else Color.White,
                fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
