// Stand-in for libVLC (a renderer, not rebuilt), compiled in place of org.videolan libvlc to run on the JVM/Robolectric.
package org.videolan.libvlc

import android.content.Context
import org.videolan.libvlc.interfaces.ILibVLC

/** The library instance; the context and options are not needed here. */
class LibVLC(context: Context, options: List<String>? = null) : ILibVLC {
    fun release() {}
}
