/*
 * Each call runs livePlayerBack with the view model, navigation controller and four state holders
 * captured at construction. Because they are MutableState, it reads their values at call time.
 */
package com.dalnetec.isptv.ui.player

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/**
 * Bundles livePlayerBack with its captured state so callers get a plain () -> Unit.
 */
internal class LivePlayerScreenAction(
    private val vm: LivePlayerViewModel,
    private val navController: NavController,
    private val showing: MutableState<Boolean>,
    private val tvMode: MutableState<Boolean>,
    private val showChannelList: MutableState<Boolean>,
    private val showAudioDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit = livePlayerBack(vm, navController, showing, tvMode, showChannelList, showAudioDialog)
}
