/*
 * Builds the settings screen: a left menu of ids and labels whose selection SettingsViewModel
 * holds, and a right pane chosen by that id. The three hide entries ask for the PIN first, then
 * show a loading text, then show a category checklist that toggles and saves through the view
 * model. The other entries show a PIN-change form or single-choice lists whose picks go straight
 * to the view model's setters. Logout asks for confirmation in a dialog. The screen also collects
 * vm.nav and replaces the whole back stack with the login route.
 */
package com.dalnetec.isptv.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.ui.splash.goFresh

/** A category row of the hidden-categories checklist. */
data class HideEntry(val id: String, val name: String, val hidden: Boolean)

/**
 * Navigation events from SettingsViewModel; ToLogin is the only one.
 */
sealed interface SettingsNav {
    data object ToLogin : SettingsNav
}

/**
 * Pairs of id and label. The id is what vm.selected holds and what the right pane's when matches,
 * so a renamed id has to change in both places.
 */
private val menu = listOf(
    "hide_live" to "Ocultar canales",
    "hide_movies" to "Ocultar películas",
    "hide_series" to "Ocultar series",
    "change_pin" to "Cambiar PIN",
    "sort" to "Orden",
    "stream_format" to "Formato de stream",
    "player_type" to "Reproductor",
    "screen_margin" to "Margen de pantalla",
    "logout" to "Cerrar sesión",
)

@Composable
fun SettingsScreen(navController: NavController) {
    val app = LocalContext.current.applicationContext as App
    // The factory builds the view model from App's shared repositories the first time; later
    // compositions get the same instance.
    val vm = viewModel<SettingsViewModel>(
        factory = viewModelFactory {
            initializer {
                SettingsViewModel(app.sessionStore, app.brandingRepository, app.homeRepository, app.contentRepository)
            }
        },
    )
    // Keyed on vm, so the collection starts once and survives recomposition. Any event other than
    // ToLogin is ignored.
    LaunchedEffect(vm) { vm.nav.collect { if (it == SettingsNav.ToLogin) navController.goFresh("login") } }

    Row(Modifier.fillMaxSize().background(Color(0xFF10141B)).padding(24.dp)) {
        // The menu scrolls so that all nine entries stay reachable on short screens.
        Column(Modifier.width(240.dp).verticalScroll(rememberScrollState())) {
            menu.forEach { (id, label) ->
                Text(
                    label,
                    color = if (vm.selected == id) Color(0xFFF6D400) else Color.White,
                    modifier = Modifier.fillMaxWidth().clickable {
                        vm.select(id)
                        // logout also becomes the selected id, which matches no pane, so the right
                        // pane shows only the messages while the dialog is open.
                        if (id == "logout") vm.showLogoutConfirm = true
                    }.padding(8.dp),
                )
            }
            Text("Versión ${vm.appVersion}", color = Color(0xFF8A93A5), modifier = Modifier.padding(10.dp))
        }
        Column(Modifier.weight(1f).padding(horizontal = 24.dp)) {
            when (vm.selected) {
                "hide_live", "hide_movies", "hide_series" ->
                    if (!vm.pinVerified) PinForm("PIN", "Aceptar") { pin, _ -> vm.submitPin(pin) }
                    else if (vm.checklistLoading) Text("Cargando...", color = Color.White)
                    else Checklist(vm)
                "change_pin" -> PinForm("PIN actual", "Cambiar", "PIN nuevo") { current, new -> vm.submitChangePin(current, new) }
                "sort" -> Choices(listOf("auto" to "Automático", "az" to "A-Z", "za" to "Z-A"), vm.sort) { vm.setSortValue(it) }
                "stream_format" -> Choices(listOf("ts" to "TS", "m3u8" to "M3U8 (HLS)"), vm.streamFormat) {
                    vm.setStreamFormatValue(it)
                }
                "player_type" -> Choices(listOf("internal" to "Reproductor interno", "vlc" to "VLC"), vm.playerType) {
                    vm.setPlayerTypeValue(it)
                }
                "screen_margin" -> Choices(listOf(0, 5, 10, 15).map { "$it" to "$it%" }, "${vm.screenMargin}") {
                    vm.setScreenMarginValue(it.toInt())
                }
            }
            // Both messages appear under whichever pane is open.
            if (vm.pinError.isNotBlank()) Text(vm.pinError, color = Color(0xFFFF6B6B))
            if (vm.message.isNotBlank()) Text(vm.message, color = Color(0xFFF6D400))
        }
    }
    // Dismissing the dialog or pressing No only hides it; Sí hides it first and then calls logout.
    if (vm.showLogoutConfirm) {
        AlertDialog(
            onDismissRequest = { vm.showLogoutConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.showLogoutConfirm = false
                    vm.logout()
                }) { Text("Sí") }
            },
            dismissButton = { TextButton(onClick = { vm.showLogoutConfirm = false }) { Text("No") } },
            title = { Text("¿Cerrar sesión?") },
        )
    }
}

/** One PIN field, or two when [secondLabel] is given; [onSubmit] gets both values. */
@Composable
private fun PinForm(label: String, action: String, secondLabel: String = "", onSubmit: (String, String) -> Unit) {
    // The field text is kept only while this form stays composed.
    var first by remember { mutableStateOf("") }
    var second by remember { mutableStateOf("") }
    val colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)
    OutlinedTextField(first, { first = it }, label = { Text(label) }, singleLine = true, colors = colors)
    // An empty secondLabel means one field; second then stays empty but is still passed to
    // onSubmit.
    if (secondLabel.isNotBlank()) {
        OutlinedTextField(second, { second = it }, label = { Text(secondLabel) }, singleLine = true, colors = colors)
    }
    Button(onClick = { onSubmit(first, second) }, modifier = Modifier.padding(vertical = 8.dp)) { Text(action) }
}

@Composable
private fun Checklist(vm: SettingsViewModel) {
    Button(onClick = { vm.saveChecklist() }) { Text("Guardar") }
    LazyColumn {
        // Rows are read by index from the current checklist, and a tap toggles by id, so the view
        // model decides the new hidden flag.
        items(vm.checklist.size) { index ->
            val entry = vm.checklist[index]
            Text(
                (if (entry.hidden) "☑ " else "☐ ") + entry.name,
                color = Color.White,
                modifier = Modifier.fillMaxWidth().clickable { vm.toggleChecklistEntry(entry.id) }.padding(8.dp),
            )
        }
    }
}

@Composable
private fun Choices(options: List<Pair<String, String>>, current: String, onPick: (String) -> Unit) {
    // Works like radio buttons: a row is marked when its value equals current, which the caller
    // passes as a string.
    options.forEach { (value, label) ->
        Text(
            (if (value == current) "● " else "○ ") + label,
            color = Color.White,
            modifier = Modifier.fillMaxWidth().clickable { onPick(value) }.padding(8.dp),
        )
    }
}
