// Stand-in for libVLC (a renderer, not rebuilt), compiled in place of org.videolan libvlc to run on the JVM/Robolectric.
package org.videolan.libvlc

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.util.VLCVideoLayout
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Plays nothing, but follows its input: [play] GETs the media URI, whose JSON body
 * `{"length":MS,"audio":[names],"spu":[names]}` gives the length and tracks; a failed or non-2xx
 * request is an error. Time runs on [SystemClock.uptimeMillis] while playing. Call it on the main
 * thread; events arrive on the main looper.
 */
class MediaPlayer(libVLC: ILibVLC) {
    /** A player event; [type] is one of the constants below. */
    class Event(val type: Int) {
        companion object {
            const val Opening = 1
            const val Buffering = 2
            const val Playing = 3
            const val Paused = 4
            const val Stopped = 5
            const val EndReached = 6
            const val EncounteredError = 7
            const val TimeChanged = 8
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    /** An audio or subtitle track; id -1 is the "Disable" entry. */
    class TrackDescription(@JvmField val id: Int, @JvmField val name: String?)

    private enum class State { IDLE, OPENING, PLAYING, PAUSED, ENDED }

    private val main = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var state = State.IDLE
    // Bumped by stop() and a media change, so a late load result is dropped.
    private var generation = 0
    private var baseTime = 0L
    private var anchor = 0L
    private var layout: VLCVideoLayout? = null

    private val tick = object : Runnable {
        override fun run() {
            if (state != State.PLAYING) return
            if (length > 0 && time >= length) {
                baseTime = length
                state = State.ENDED
                emit(Event.EndReached)
                return
            }
            emit(Event.TimeChanged)
            main.postDelayed(this, 250)
        }
    }

    /** The media to play; setting it drops the current playback without an event. */
    var media: Media? = null
        set(value) {
            reset()
            field = value
        }

    val isPlaying: Boolean get() = state == State.PLAYING

    /** Media time in ms; setting it seeks (within 0..[length] when the length is known). */
    var time: Long
        get() {
            val t = if (state == State.PLAYING) baseTime + SystemClock.uptimeMillis() - anchor else baseTime
            return if (length > 0) t.coerceAtMost(length) else t
        }
        set(value) {
            baseTime = if (length > 0) value.coerceIn(0L, length) else value.coerceAtLeast(0L)
            anchor = SystemClock.uptimeMillis()
        }

    /** Length in ms; -1 for live or unknown. */
    var length: Long = -1L
        private set
    var audioTracks: Array<TrackDescription>? = null
        private set
    var spuTracks: Array<TrackDescription>? = null
        private set
    var audioTrack: Int = -1
        private set
    var spuTrack: Int = -1
        private set

    fun play() {
        val m = media ?: return
        when (state) {
            State.PAUSED -> startClock()
            State.IDLE, State.ENDED -> {
                reset()
                state = State.OPENING
                val gen = generation
                emit(Event.Opening)
                thread(isDaemon = true, name = "libvlc-stand-in") {
                    val info = runCatching { fetch(m.uri) }.getOrNull()
                    main.post { if (gen == generation) loaded(m, info) }
                }
            }
            State.OPENING, State.PLAYING -> Unit
        }
    }

    fun pause() {
        if (state != State.PLAYING) return
        baseTime = time
        state = State.PAUSED
        main.removeCallbacks(tick)
        emit(Event.Paused)
    }

    fun stop() {
        val wasActive = state != State.IDLE
        reset()
        if (wasActive) emit(Event.Stopped)
    }

    fun release() {
        stop()
        listener = null
        layout = null
    }

    fun setAudioTrack(index: Int): Boolean {
        if (audioTracks?.any { it.id == index } != true) return false
        audioTrack = index
        return true
    }

    fun setSpuTrack(index: Int): Boolean {
        if (index != -1 && spuTracks?.any { it.id == index } != true) return false
        spuTrack = index
        return true
    }

    fun attachViews(layout: VLCVideoLayout, displayManager: Any?, enableSubtitles: Boolean, useTextureView: Boolean) {
        this.layout = layout
    }

    fun detachViews() {
        layout = null
    }

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    private fun reset() {
        generation++
        main.removeCallbacks(tick)
        state = State.IDLE
        baseTime = 0L
        length = -1L
        audioTracks = null
        spuTracks = null
        audioTrack = -1
        spuTrack = -1
    }

    private fun loaded(m: Media, info: JSONObject?) {
        if (info == null) {
            state = State.IDLE
            emit(Event.EncounteredError)
            return
        }
        length = info.optLong("length", -1L)
        audioTracks = tracks(info.optJSONArray("audio"))
        spuTracks = tracks(info.optJSONArray("spu"))
        audioTrack = audioTracks?.firstOrNull { it.id >= 0 }?.id ?: -1
        spuTrack = -1
        time = m.startTimeMs()
        startClock()
    }

    private fun startClock() {
        anchor = SystemClock.uptimeMillis()
        state = State.PLAYING
        emit(Event.Playing)
        main.removeCallbacks(tick)
        main.postDelayed(tick, 250)
    }

    private fun emit(type: Int) {
        main.post { listener?.onEvent(Event(type)) }
    }

    private companion object {
        fun fetch(uri: Uri): JSONObject {
            val conn = URL(uri.toString()).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            try {
                check(conn.responseCode in 200..299) { "HTTP ${conn.responseCode}" }
                return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            } finally {
                conn.disconnect()
            }
        }

        fun tracks(names: JSONArray?): Array<TrackDescription>? {
            if (names == null || names.length() == 0) return null
            val real = (0 until names.length()).map { TrackDescription(it + 1, names.optString(it)) }
            return (listOf(TrackDescription(-1, "Disable")) + real).toTypedArray()
        }
    }
}
