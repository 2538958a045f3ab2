/*
 * Drives the live player. On creation it loads the channels of category catId and starts on
 * streamId, or on the first channel when streamId is not listed. playChannel sets the current
 * channel, shows the banner and fetches now/next again. It cancels the previous fetch so a late
 * answer for an old channel cannot overwrite the new one. zap walks the list with wrap-around.
 * livePlayerBack closes one layer per Back press before it leaves the screen.
 */
package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.dalnetec.isptv.data.home.EpgInfo
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.data.panel.BrandingRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The channels of category [catId], starting on [streamId]; zapping, banner and now/next. */
class LivePlayerViewModel(
    private val homeRepository: HomeRepository,
    private val brandingRepository: BrandingRepository,
    streamId: String,
    catId: String,
) : ViewModel() {
    var channels: List<LiveChannel> by mutableStateOf(emptyList())
        private set
    var current: LiveChannel? by mutableStateOf(null)
        private set
    var bannerVisible: Boolean by mutableStateOf(true)
        private set
    var epgInfo: EpgInfo by mutableStateOf(EpgInfo())
        private set
    private var epgJob: Job? = null

    init {
        viewModelScope.launch {
            // When the load fails the list is empty, and then no channel plays.
            channels = runCatching { homeRepository.channels(catId) }.getOrDefault(emptyList())
            (channels.firstOrNull { it.id == streamId } ?: channels.firstOrNull())?.let { playChannel(it) }
        }
    }

    /** Moves [step] channels on, wrapping around the list. */
    fun zap(step: Int) {
        if (channels.isEmpty()) return
        // If current is not in the list, index is -1, so a step of 1 lands on index 0.
        val index = channels.indexOfFirst { it.id == current?.id }
        // mod keeps the index non-negative. With 5 channels, index 0 and step -1 give (-1).mod(5)
        // = 4, which is the last channel.
        playChannel(channels[(index + step).mod(channels.size)])
    }

    fun toggleBanner() {
        bannerVisible = !bannerVisible
    }

    fun playChannel(ch: LiveChannel) {
        current = ch
        bannerVisible = true
        // It is reset at once so the banner never shows the previous channel's programme while the
        // new fetch runs.
        epgInfo = EpgInfo()
        epgJob?.cancel()
        epgJob = viewModelScope.launch {
            epgInfo = runCatching { homeRepository.epg(ch.id) }.getOrDefault(EpgInfo())
        }
    }
}

/** One Back step of the live player: channel list, audio dialog, banner, then the screen. */
internal fun livePlayerBack(
    vm: LivePlayerViewModel,
    navController: NavController,
    showing: MutableState<Boolean>,
    tvMode: MutableState<Boolean>,
    showChannelList: MutableState<Boolean>,
    showAudioDialog: MutableState<Boolean>,
) {
    // The order matters: the channel list closes first, then the audio dialog, then a visible
    // banner is hidden. Only with all three closed does Back pop the screen.
    when {
        showChannelList.value -> showChannelList.value = false
        showAudioDialog.value -> showAudioDialog.value = false
        vm.bannerVisible -> vm.toggleBanner()
        else -> navController.popBackStack()
    }
}
