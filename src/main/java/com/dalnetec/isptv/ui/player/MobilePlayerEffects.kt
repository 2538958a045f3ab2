package com.dalnetec.isptv.ui.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.media.AudioManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceType
import kotlin.math.roundToInt

/** On phones, while composed: landscape and full screen (bars come back by a swipe); restored on dispose. */
@Composable
fun MobilePlayerEffects() {
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    val isMobile = remember(context) { context.deviceType() == DeviceType.MOBILE }
    DisposableEffect(activity, isMobile) {
        if (activity == null || !isMobile) return@DisposableEffect onDispose {}
        val window = activity.window
        val oldOrientation = activity.requestedOrientation
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        val oldBehavior = controller.systemBarsBehavior
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            controller.show(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = oldBehavior
            activity.requestedOrientation = oldOrientation
        }
    }
}

/** The activity behind this context, unwrapping [ContextWrapper]s; null when there is none. */
fun Context.findActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/** The window's brightness 0..1; 0.5 when the window follows the system setting. */
fun currentBrightness(activity: Activity): Float {
    val level = activity.window.attributes.screenBrightness
    return if (level < 0f) 0.5f else level
}

/** Sets the window's brightness, kept within 0.01..1. */
fun setBrightness(activity: Activity, level: Float) {
    val window = activity.window
    val attrs = window.attributes
    attrs.screenBrightness = level.coerceIn(0.01f, 1f)
    window.attributes = attrs
}

/** Music volume as a fraction 0..1 of its maximum. */
fun currentVolumeLevel(context: Context): Float {
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0f
    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    return if (max <= 0) 0f else audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
}

/** Sets the music volume to [level] (0..1) of its maximum. */
fun setVolumeLevel(context: Context, level: Float) {
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    // Refused in Do Not Disturb on some devices; the drag then just has no effect.
    runCatching { audio.setStreamVolume(AudioManager.STREAM_MUSIC, (level.coerceIn(0f, 1f) * max).roundToInt(), 0) }
}
