/*
 * Draws the live TV home: a category column, a channel column, and a pane with the settings button
 * above a preview player. HomeViewModel, built over the app's HomeRepository, holds the
 * categories, the channels and the previewed channel. Focusing a channel row calls vm.preview, and
 * the pane hands vm.previewChannel to MiniPlayer. Focus requesters let the D-pad start on the
 * selected category, and firstChannelFocus is handed to the channel items.
 */
package com.dalnetec.isptv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.home.HomeCategory
import com.dalnetec.isptv.data.home.LiveChannel
import com.dalnetec.isptv.ui.theme.LocalBranding

/**
 * The defaults are a near-black background, a yellow accent with a translucent version for the
 * selected category, and a light grey focus fill under black text.
 */
data class HomeColors(
    val background: Color = Color(0xFF0B0E13),
    val selected: Color = Color(0x26F6D400),
    val focused: Color = Color(0xFFE9EDF2),
    val accent: Color = Color(0xFFF6D400),
    val text: Color = Color.White,
)

@Composable
fun HomeScreen(navController: NavController) {
    val app = LocalContext.current.applicationContext as App
    /**
     * The factory runs only when no HomeViewModel exists for this home back-stack entry, so going
     * back to home keeps the same view model.
     */
    val vm = viewModel<HomeViewModel>(factory = viewModelFactory { initializer { HomeViewModel(app.homeRepository) } })
    // Each return to home reloads, so categories hidden in Settings meanwhile are gone.
    LaunchedEffect(Unit) { vm.load() }
    val colors = remember { HomeColors() }
    val selectedCatFocus = remember { FocusRequester() }
    val firstChannelFocus = remember { FocusRequester() }
    // The D-pad starts on the selected category.
    LaunchedEffect(vm.categories) { if (vm.categories.isNotEmpty()) runCatching { selectedCatFocus.requestFocus() } }
    // Each list is read once, so the item counts and the item contents come from the same list.
    val categories = vm.categories
    val channels = vm.channels
    val categoryItem = CategoryItemContent(categories, vm, colors, selectedCatFocus)
    val channelItem = ChannelItemContent(channels, firstChannelFocus, vm, colors, navController)
    Row(Modifier.fillMaxSize().background(colors.background).padding(16.dp)) {
        LazyColumn(Modifier.width(220.dp)) {
            // Keys must be unique, because LazyColumn rejects two items with the same key; here
            // the keys are category ids.
            items(categories.size, key = { categories[it].id }) { categoryItem(this, it) }
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // Channel ids must be unique within the shown list for the same reason.
            items(channels.size, key = { channels[it].id }) { channelItem(this, it) }
        }
        Column(Modifier.weight(1f)) {
            IconButton(onClick = { navController.navigate("settings") }, modifier = Modifier.align(Alignment.End)) {
                Icon(Icons.Default.Settings, contentDescription = "Ajustes", tint = colors.text)
            }
            // When nothing is previewed yet, an empty URL and an empty label are passed.
            MiniPlayer(
                url = vm.previewChannel?.url.orEmpty(),
                playerBg = LocalBranding.current?.playerBg.orEmpty(),
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
                label = vm.previewChannel?.name.orEmpty(),
            )
        }
    }
}

/**
 * One category row. Focus wins over selection for both the fill and the text colour, and a click
 * runs onClick.
 */
@Composable
fun CategoryItem(
    cat: HomeCategory,
    selected: Boolean,
    colors: HomeColors,
    onClick: () -> Unit,
    focusRequester: FocusRequester?,
    onOpened: () -> Unit,
) {
    // This state belongs to the row, so it resets when the row leaves composition.
    var focused by remember { mutableStateOf(false) }
    Text(
        cat.name,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged {
                focused = it.isFocused
                // Focus, not a click, calls onOpened, so stepping through categories with the
                // D-pad calls it for each row passed.
                if (it.isFocused) onOpened()
            }
            .background(if (focused) colors.focused else if (selected) colors.selected else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (focused) Color.Black else if (selected) colors.accent else colors.text,
        fontSize = 15.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A channel row; focusing it previews the channel in the mini player. */
@Composable
fun ChannelRow(
    channel: LiveChannel,
    vm: HomeViewModel,
    colors: HomeColors,
    onClick: () -> Unit,
    focusRequester: FocusRequester?,
) {
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged {
                focused = it.isFocused
                // Focus alone previews: stepping through rows with the D-pad calls vm.preview for
                // each row passed.
                if (it.isFocused) vm.preview(channel)
            }
            .background(if (focused) colors.focused else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 52×30 dp box keeps the rows aligned whether or not a channel has an icon.
        Box(Modifier.size(52.dp, 30.dp).background(Color(0xFF1A2130))) {
            if (channel.icon.isNotBlank()) {
                // Fit keeps the whole logo visible inside the box.
                AsyncImage(channel.icon, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        Spacer(Modifier.width(10.dp))
        Text(
            channel.name,
            color = if (focused) Color.Black else colors.text,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
