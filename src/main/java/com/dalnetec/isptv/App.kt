/*
 * Holds the app-wide singletons, each built lazily on first use: one preference store, one panel
 * client, and the repositories that read that store or call that panel.
 */
package com.dalnetec.isptv

import android.app.Application
import com.dalnetec.isptv.data.auth.AuthRepository
import com.dalnetec.isptv.data.content.ContentRepository
import com.dalnetec.isptv.data.home.HomeRepository
import com.dalnetec.isptv.data.httpService
import com.dalnetec.isptv.data.panel.BrandingRepository
import com.dalnetec.isptv.data.panel.PanelApi
import com.dalnetec.isptv.data.prefs.SessionStore

/** One store, one panel client and one of each repository for the whole app. */
class App : Application() {
    val sessionStore by lazy { SessionStore(this) }
    /**
     * Built from AppConfig.panelUrl on first access, so a later change to that URL does not reach
     * this client.
     */
    private val panelApi by lazy { httpService<PanelApi>(AppConfig.panelUrl) }
    val brandingRepository by lazy { BrandingRepository(panelApi) }
    val authRepository by lazy { AuthRepository(sessionStore, panelApi) }
    val homeRepository by lazy { HomeRepository(sessionStore) }
    val contentRepository by lazy { ContentRepository(sessionStore) }
}
