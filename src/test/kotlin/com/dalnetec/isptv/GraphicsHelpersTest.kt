package com.dalnetec.isptv

import android.graphics.BlendMode
import android.graphics.Color
import androidx.compose.ui.graphics.Api26BitmapApiModelOutline0
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GraphicsHelpersTest {
    @Test fun buildsFiltersAndColorSpacesAndChecksTheCallbackCast() {
        val filter = Api26BitmapApiModelOutline0.createBlendModeColorFilter(Color.RED, BlendMode.MULTIPLY)
        assertEquals(Color.RED to BlendMode.MULTIPLY, filter.color to filter.mode)
        val transfer = Api26BitmapApiModelOutline0.createTransferParameters(1 / 1.055, 0.055 / 1.055, 1 / 12.92, 0.04045, 0.0, 0.0, 2.4)
        val primaries = floatArrayOf(0.64f, 0.33f, 0.30f, 0.60f, 0.15f, 0.06f)
        val white = floatArrayOf(0.3127f, 0.3290f)
        val rgb = Api26BitmapApiModelOutline0.createRgbColorSpace("sRGB-like", primaries, white, transfer)
        assertEquals(2.4, rgb.transferParameters!!.g, 0.0)
        val linear = Api26BitmapApiModelOutline0.createRgbColorSpaceFromFunctions(
            "linear", primaries, white, { it }, { it }, 0f, 1f,
        )
        assertEquals(0.5, linear.eotf.applyAsDouble(0.5), 0.0)
        assertThrows(ClassCastException::class.java) { Api26BitmapApiModelOutline0.asViewTranslationCallback(Any()) }
    }
}
