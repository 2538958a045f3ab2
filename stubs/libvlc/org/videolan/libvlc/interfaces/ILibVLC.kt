// Stand-in for libVLC (a renderer, not rebuilt), compiled in place of org.videolan libvlc to run on the JVM/Robolectric.
package org.videolan.libvlc.interfaces

/** A library instance that media and players are created from. */
interface ILibVLC
