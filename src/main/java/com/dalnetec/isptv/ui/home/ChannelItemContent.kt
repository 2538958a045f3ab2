/*
 * Renders one channel entry of a lazy list by taking the channel at the given index, building a
 * remembered select action from the nav controller, channel and view model, and handing it to
 * ChannelRow.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavController
import com.dalnetec.isptv.data.home.LiveChannel

class ChannelItemContent(
    private val items: List<LiveChannel>,
    private val firstChannelFocus: FocusRequester,
    private val vm: HomeViewModel,
    private val colors: HomeColors,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // The focus target depends only on position: index 0 gets firstChannelFocus, so requesting
        // it moves focus to the top entry.
        val focusReq = if (index == 0) firstChannelFocus else null
        // Because the action is keyed on all three inputs, it is rebuilt only when one of them
        // changes, so onClick stays stable across recompositions.
        val onClickChannel = remember(navController, channel, vm) {
            ChannelSelectAction(navController, channel, vm)
        }
        ChannelRow(
            channel = channel,
            vm = vm,
            colors = colors,
            onClick = onClickChannel,
            focusRequester = focusReq
        )
    }
}
