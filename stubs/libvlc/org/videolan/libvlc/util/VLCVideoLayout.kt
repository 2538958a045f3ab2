// Stand-in for libVLC (a renderer, not rebuilt), compiled in place of org.videolan libvlc to run on the JVM/Robolectric.
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

/** The view a player draws its video into; nothing is drawn here. */
class VLCVideoLayout(context: Context) : FrameLayout(context)
