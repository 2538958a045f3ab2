// Stand-in for libVLC (a renderer, not rebuilt), compiled in place of org.videolan libvlc to run on the JVM/Robolectric.
package org.videolan.libvlc

import android.net.Uri
import org.videolan.libvlc.interfaces.ILibVLC

/** A media location with its per-media options (such as ":start-time=SECONDS"). */
class Media(libVLC: ILibVLC, val uri: Uri) {
    internal val options = mutableListOf<String>()
    internal var hwDecoderEnabled = true

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {
        hwDecoderEnabled = enabled
    }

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
