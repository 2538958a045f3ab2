/*
 * Holds the home screen's live categories, the selected category's channels and the previewed
 * channel as Compose state, all loaded from HomeRepository in viewModelScope. load fetches the
 * categories and then goes through selectCategory for the kept or first category. selectCategory
 * cancels any earlier channel fetch and previews the first channel of the new list. The three
 * action classes are function objects: two forward a tap or focus to selectCategory, and one opens
 * the live player with the channel and the current selectedCatId.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.home.LiveChannel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Live categories, the selected one's channels and the channel the mini player previews. */
class HomeViewModel(private val repository: HomeRepository) : ViewModel() {
    var categories: List<HomeCategory> by mutableStateOf(emptyList())
        private set
    var selectedCatId: String by mutableStateOf("")
        private set
    var channels: List<LiveChannel> by mutableStateOf(emptyList())
        private set
    var previewChannel: LiveChannel? by mutableStateOf(null)
        private set
    /**
     * Only the latest channel fetch may write channels, because selectCategory cancels this job
     * before it starts another.
     */
    private var channelsJob: Job? = null

    /** (Re)loads the categories, keeping the selection while it is still shown. */
    fun load() {
        viewModelScope.launch {
            // A failing request gives an empty list instead of throwing.
            categories = runCatching { repository.categories() }.getOrDefault(emptyList())
            val keep = categories.firstOrNull { it.id == selectedCatId } ?: categories.firstOrNull()
            // Clearing the id stops the early return in selectCategory, so the kept category is
            // fetched again. For example, if "5" is selected and still listed, keep is "5", the id
            // is cleared and its channels reload.
            selectedCatId = ""
            if (keep != null) selectCategory(keep) else channels = emptyList()
        }
    }

    fun selectCategory(cat: HomeCategory) {
        // A repeat tap on the selected category keeps its channels and preview untouched.
        if (cat.id == selectedCatId) return
        selectedCatId = cat.id
        channelsJob?.cancel()
        channelsJob = viewModelScope.launch {
            channels = runCatching { repository.channels(cat.id) }.getOrDefault(emptyList())
            previewChannel = channels.firstOrNull()
        }
    }

    fun preview(channel: LiveChannel) {
        previewChannel = channel
    }
}

class CategoryTapAction(private val vm: HomeViewModel, private val cat: HomeCategory) : () -> Unit {
    override fun invoke() = vm.selectCategory(cat)
}

/** A category reached by focus opens as a tap does. */
class CategoryOpenAction(private val vm: HomeViewModel, private val cat: HomeCategory) : () -> Unit {
    override fun invoke() = vm.selectCategory(cat)
}

class ChannelSelectAction(
    private val navController: NavController,
    private val channel: LiveChannel,
    private val vm: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        // The category travels in the route so the player can load the same channel list.
        navController.navigate("live/${channel.id}/${vm.selectedCatId}")
    }
}
