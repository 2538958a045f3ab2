/*
 * Exposes Android platform constructors for a blend-mode color filter and RGB color spaces, plus a
 * cast to a view translation callback, as static functions on one object. Each function passes its
 * arguments straight through and returns the new or cast object, with no shared state and no
 * required call order.
 */
package androidx.compose.ui.graphics

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.ColorSpace
import android.view.translation.ViewTranslationCallback
import java.util.function.DoubleUnaryOperator

object Api26BitmapApiModelOutline0 {
    @JvmStatic
    fun createBlendModeColorFilter(
        color: Int,
        mode: BlendMode
    ): BlendModeColorFilter {
        return BlendModeColorFilter(color, mode)
    }

    @JvmStatic
    fun createTransferParameters(
        a: Double,
        b: Double,
        c: Double,
        d: Double,
        e: Double,
        f: Double,
        g: Double
    ): ColorSpace.Rgb.TransferParameters {
        // The seven doubles go to the platform's parametric transfer function as given; any
        // checking of their values happens in the platform constructor.
        return ColorSpace.Rgb.TransferParameters(a, b, c, d, e, f, g)
    }

    @JvmStatic
    fun createRgbColorSpace(
        name: String,
        primaries: FloatArray,
        whitePoint: FloatArray,
        transferParameters: ColorSpace.Rgb.TransferParameters
    ): ColorSpace.Rgb {
        // The arrays are not copied or resized here, so their lengths must already be what the
        // platform accepts.
        return ColorSpace.Rgb(name, primaries, whitePoint, transferParameters)
    }

    @JvmStatic
    fun createRgbColorSpaceFromFunctions(
        name: String,
        primaries: FloatArray,
        whitePoint: FloatArray,
        oetf: DoubleUnaryOperator,
        eotf: DoubleUnaryOperator,
        min: Float,
        max: Float
    ): ColorSpace.Rgb {
        // The platform applies oetf and eotf to color values itself; min and max set the component
        // range of the color space.
        return ColorSpace.Rgb(
            name,
            primaries,
            whitePoint,
            oetf,
            eotf,
            min,
            max
        )
    }

    @JvmStatic
    fun asViewTranslationCallback(o: Any): ViewTranslationCallback {
        // This is an unchecked cast, so any object that is not a ViewTranslationCallback throws
        // ClassCastException here.
        return o as ViewTranslationCallback
    }

    @JvmStatic
    fun emptyMarker() {}

    @JvmStatic
    fun emptyMarkerOne() {}

    @JvmStatic
    fun emptyMarkerTwo() {}
}
