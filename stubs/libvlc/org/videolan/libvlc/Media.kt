// Stand-in for libVLC (a renderer, not rebuilt), compiled in place of org.videolan libvlc to run on the JVM/Robolectric.
package org.videolan.libvlc

import android.net.Uri
import org.videolan.libvlc.interfaces.ILibVLC

/** A media location with its per-media options (such as ":start-time=SECONDS"). */
class Media(libVLC: ILibVLC, val uri: Uri) {
    internal val options = mutableListOf<String>()

    /** Decoding is not simulated, so the choice has no effect. */
    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {}

    fun addOption(option: String) {
        options += option
    }

    /** A no-op: a player that holds this media keeps using it. */
    fun release() {}

    /** The ":start-time=SECONDS" option in ms, 0 when absent or unreadable. */
    internal fun startTimeMs(): Long {
        val value = options.lastOrNull { it.startsWith(":start-time=") }?.substringAfter('=') ?: return 0L
        return ((value.toDoubleOrNull() ?: 0.0) * 1000).toLong().coerceAtLeast(0L)
    }
}
