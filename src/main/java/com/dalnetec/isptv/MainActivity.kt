/*
 * Hosts the app's Compose UI in one activity and copies the picture-in-picture mode into PipState.
 * IsptvApp reads the App singletons and provides the panel branding through LocalBranding. It
 * shrinks the whole navigation host by the margin set in Settings and maps route strings to
 * screens, reading string arguments from each back-stack entry. Navigation starts at the splash
 * route, and screens move between routes through the one shared NavController.
 */
package com.dalnetec.isptv

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalnetec.isptv.ui.home.HomeScreen
import com.dalnetec.isptv.ui.login.LoginScreen
import com.dalnetec.isptv.ui.login.WarningScreen
import com.dalnetec.isptv.ui.player.LivePlayerScreen
import com.dalnetec.isptv.ui.player.PipState
import com.dalnetec.isptv.ui.player.VodPlayerScreen
import com.dalnetec.isptv.ui.settings.SettingsScreen
import com.dalnetec.isptv.ui.splash.SplashScreen
import com.dalnetec.isptv.ui.theme.LocalBranding

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { IsptvApp() }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Only the activity receives this callback, so the mode is copied into PipState, where
        // code outside the activity can read it.
        PipState.inPip = isInPictureInPictureMode
    }
}

/** The app's screens, with the panel's branding and the screen margin from Settings. */
@Composable
fun IsptvApp(navController: NavHostController = rememberNavController()) {
    // The cast succeeds only when the manifest names App as the application class.
    val app = LocalContext.current.applicationContext as App
    val branding by app.brandingRepository.branding.collectAsState()
    // This is null until DataStore delivers a value, and it stays null when no margin was ever
    // saved; both cases mean no margin.
    val margin by app.sessionStore.screenMarginRaw.collectAsState(initial = null)
    CompositionLocalProvider(LocalBranding provides branding) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            // The margin is a percentage of the screen: 5 gives fillMaxSize(0.95f), centred on
            // black, which leaves 2.5% black on each side.
            Box(Modifier.fillMaxSize(1f - (margin ?: 0) / 100f)) {
                NavHost(navController, startDestination = "splash") {
                    composable("splash") { SplashScreen(navController) }
                    composable("login") { LoginScreen(navController) }
                    // A missing status argument becomes an empty string, as with every route
                    // argument read here.
                    composable("warning/{status}") { WarningScreen(it.arguments?.getString("status").orEmpty()) }
                    composable("home") { HomeScreen(navController) }
                    composable("settings") { SettingsScreen(navController) }
                    composable("live/{streamId}/{catId}") {
                        val args = it.arguments
                        LivePlayerScreen(args?.getString("streamId").orEmpty(), args?.getString("catId").orEmpty(), navController)
                    }
                    // seriesId is an optional query argument that defaults to "", so a route
                    // without ?seriesId= still matches and yields an empty seriesId.
                    composable(
                        "vod/{type}/{id}/{ext}?seriesId={seriesId}",
                        arguments = listOf(navArgument("seriesId") { type = NavType.StringType; defaultValue = "" }),
                    ) {
                        val args = it.arguments
                        VodPlayerScreen(
                            type = args?.getString("type").orEmpty(),
                            id = args?.getString("id").orEmpty(),
                            ext = args?.getString("ext").orEmpty(),
                            navController = navController,
                            seriesId = args?.getString("seriesId").orEmpty(),
                        )
                    }
                }
            }
        }
    }
}
