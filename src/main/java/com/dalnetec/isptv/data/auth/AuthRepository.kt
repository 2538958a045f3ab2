/*
 * Turns an activation code into a stored IPTV account, and checks stored accounts against the IPTV
 * server. activate asks the panel for the account, saves it through SessionStore, then runs check.
 * autoLogin reads the saved account and runs the same check. Outcomes come back as AuthResult
 * values carrying Spanish messages.
 */
package com.dalnetec.isptv.data.auth

import com.dalnetec.isptv.AppConfig
import com.dalnetec.isptv.data.panel.Activation
import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.panel.PanelApi
import com.dalnetec.isptv.data.prefs.SessionStore
import com.dalnetec.isptv.data.xtream.XtreamClient
import com.google.gson.Gson
import java.io.IOException

/** Signs in with an activation code, and checks the stored account against the IPTV server. */
class AuthRepository(private val session: SessionStore, private val api: PanelApi) {

    sealed interface AuthResult {
        /** The IPTV server knows the account; [status] is its account status ("Active", "Expired", …). */
        data class LoggedIn(val status: String) : AuthResult
        data object NoSession : AuthResult
        data class Failed(val message: String) : AuthResult
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun autoLogin(cfg: BrandingConfig): AuthResult {
        val (url, user, pass) = session.account()
        if (url.isBlank() || user.isBlank()) return AuthResult.NoSession
        return check(url, user, pass)
    }

    /** Activates [code] through the panel; its account is stored and checked as [autoLogin] does. */
    suspend fun activate(code: String): AuthResult {
        val response = try {
            api.activate(AppConfig.apiKey, code)
        } catch (e: IOException) {
            return AuthResult.Failed("No se pudo conectar con el panel.")
        }
        // On an HTTP error Retrofit leaves body() null, so the error body is parsed as an
        // Activation to read the panel's error text. Unreadable JSON gives null.
        val body = response.body() ?: runCatching {
            Gson().fromJson(response.errorBody()?.string(), Activation::class.java)
        }.getOrNull()
        if (!response.isSuccessful || body == null || body.serverUrl.isBlank()) {
            // A blank panel error falls back to the generic invalid-code message.
            return AuthResult.Failed(body?.error?.ifBlank { null } ?: "Código de activación no válido")
        }
        session.saveAccount(body.serverUrl, body.username, body.password, code)
        return check(body.serverUrl, body.username, body.password)
    }

    private suspend fun check(url: String, user: String, pass: String): AuthResult {
        // Any failure, network or parse, counts as a wrong login. The account passes only when
        // user_info.auth is 1.
        val info = runCatching { XtreamClient.api(url).account(user, pass).userInfo }.getOrNull()
        return if (info != null && info.auth == 1) AuthResult.LoggedIn(info.status)
        else AuthResult.Failed("Usuario o contraseña incorrectos")
    }
}
