/*
 * Shows an activation-code form and submits the code to the app's AuthRepository. A logged-in
 * result clears the back stack and goes home when the status is Active in any letter case, or to
 * the warning route carrying the status otherwise. A failed result shows its message in red. While
 * a request runs, busy disables the button. WarningScreen shows the status of an account that the
 * server knows but that is not active.
 */
package com.dalnetec.isptv.ui.login

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.dalnetec.isptv.App
import com.dalnetec.isptv.data.auth.AuthRepository.AuthResult
import com.dalnetec.isptv.ui.splash.SplashNav
import com.dalnetec.isptv.ui.splash.goFresh
import com.dalnetec.isptv.ui.splash.route
import com.dalnetec.isptv.ui.theme.CenteredScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Activation with the operator's code; an accepted account goes on as the splash's auto-login. */
@Composable
fun LoginScreen(navController: NavController) {
    // This cast requires the application class to be App, which is where the repositories come
    // from.
    val app = LocalContext.current.applicationContext as App
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    CenteredScreen {
        Text("Código de activación", color = Color.White)
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.trim() },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
        )
        Button(enabled = !busy, modifier = Modifier.padding(16.dp), onClick = {
            if (code.isBlank()) {
                // Each edit is trimmed, so whitespace-only input arrives here as blank too.
                message = "Introduce el código de activación"
                return@Button
            }
            busy = true
            // Navigation needs the main thread, whatever thread the request resumes on.
            scope.launch(Dispatchers.Main) {
                // For example, status "ACTIVE" leads to home, while "Expired" leads to
                // warning/Expired.
                when (val result = app.authRepository.activate(code)) {
                    is AuthResult.LoggedIn -> navController.goFresh(
                        (if (result.status.equals("Active", ignoreCase = true)) SplashNav.ToHome
                        else SplashNav.ToWarning(result.status)).route(),
                    )
                    is AuthResult.Failed -> message = result.message
                    // NoSession changes nothing on screen, and any earlier failure message stays.
                    AuthResult.NoSession -> Unit
                }
                // This runs after each returned outcome, including after navigating away, so the
                // button becomes usable again.
                busy = false
            }
        }) { Text("Activar") }
        if (message.isNotBlank()) Text(message, color = Color(0xFFFF6B6B))
    }
}

/** An account that the IPTV server knows but that is not active. */
@Composable
fun WarningScreen(status: String) {
    CenteredScreen {
        Text("Cuenta no activa", color = Color(0xFFF6D400))
        Text("Estado: $status", color = Color.White)
    }
}
