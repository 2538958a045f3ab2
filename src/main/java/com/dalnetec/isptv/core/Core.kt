package com.dalnetec.isptv.core

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

enum class DeviceType { MOBILE, TV }

/** TV when the system runs in television mode (Android TV / Google TV boxes), else a phone or tablet. */
fun Context.deviceType(): DeviceType {
    val ui = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return if (ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) DeviceType.TV else DeviceType.MOBILE
}

object TimeUtils {
    fun nowSeconds(): Long = System.currentTimeMillis() / 1000L

    /** "HH:mm" of an epoch time in seconds; "" when there is none. */
    fun clock(epochSeconds: Long): String =
        if (epochSeconds <= 0L) "" else SimpleDateFormat("HH:mm", Locale.US).format(Date(epochSeconds * 1000L))

    /** "HH:mm - HH:mm", or "" when the times are not a usable span. */
    fun range(start: Long, stop: Long): String =
        if (start <= 0L || stop <= start) "" else clock(start) + " - " + clock(stop)
}
