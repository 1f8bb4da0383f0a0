/*
 * Holds the app's fixed ARGB colors and the HSL math used to soften and order arbitrary colors.
 * pastelize and paletteSortKey both unpack the RGB channels with shifts and convert them through
 * rgbToHsl; pastelize then converts back with hslToRgb and puts back the original alpha byte.
 */
package life.furrer.nine.core.ui

import kotlin.math.roundToInt

/** App colors and HSL helpers. */
object Palette {
    const val WHITE = 0xFFFFFFFF.toInt()
    const val BLACK = 0xFF000000.toInt()
    const val GRAY_DIM = 0xFF8A8A8A.toInt()
    const val DIVIDER = 0xFF262626.toInt()
    const val GRAY_FAINT = 0xFF4D4D4D.toInt()

    const val RED = 0xFFCF6679.toInt()
    const val GREEN = 0xFF89E1A7.toInt()

    const val GRAY_MUTED = 0xFF666666.toInt()
    private const val PASTEL_LIGHTNESS = 0.72
    private const val PASTEL_MAX_SATURATION = 0.45

    /** Keeps hue and alpha, caps saturation and fixes lightness. */
    fun pastelize(argb: Int): Int {
        // Only hue and a capped saturation are kept, and lightness is replaced; for example, pure
        // red (255, 0, 0) has saturation 1, which is cut to 0.45 at lightness 0.72.
        val (hue, saturation, _) = rgbToHsl(argb ushr 16 and 0xFF, argb ushr 8 and 0xFF, argb and 0xFF)
        val (pr, pg, pb) = hslToRgb(hue, minOf(saturation, PASTEL_MAX_SATURATION), PASTEL_LIGHTNESS)
        return (argb ushr 24 shl 24) or (pr shl 16) or (pg shl 8) or pb
    }

    /** Neutral colors (saturation < 0.15) sort after the hue wheel, by lightness. */
    fun paletteSortKey(argb: Int): Double {
        val (hue, saturation, lightness) = rgbToHsl(argb ushr 16 and 0xFF, argb ushr 8 and 0xFF, argb and 0xFF)
        // Colored inputs return a hue from 0 up to but not including 360; neutrals return 1000
        // plus lightness, so they sort after every hue, darkest first.
        return if (saturation < 0.15) 1000 + lightness else hue
    }

    // Standard RGB<->HSL conversions.

    fun rgbToHsl(red: Int, green: Int, blue: Int): Triple<Double, Double, Double> {
        val r = red / 255.0
        val g = green / 255.0
        val b = blue / 255.0
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val lightness = (max + min) / 2
        // A gray has no hue; returning early also avoids dividing by a zero delta.
        if (max == min) return Triple(0.0, 0.0, lightness)
        val delta = max - min
        val saturation = if (lightness > 0.5) delta / (2 - max - min) else delta / (max + min)
        val hue = when (max) {
            // Adding 6 when g < b wraps a negative hue into range: for (255, 0, 128), (0 - 0.502)
            // / 1 + 6 = 5.498, and times 60 gives about 330.
            r -> ((g - b) / delta + if (g < b) 6 else 0) * 60.0
            g -> ((b - r) / delta + 2) * 60.0
            else -> ((r - g) / delta + 4) * 60.0
        }
        return Triple(hue, saturation, lightness)
    }

    fun hslToRgb(hue: Double, saturation: Double, lightness: Double): Triple<Int, Int, Int> {
        if (saturation == 0.0) {
            val v = (lightness * 255).roundToInt().coerceIn(0, 255)
            return Triple(v, v, v)
        }
        val q = if (lightness < 0.5) lightness * (1 + saturation) else lightness + saturation - lightness * saturation
        val p = 2 * lightness - q
        val component = fun(t0: Double): Int {
            var t = t0
            // Wraps t into 0..1, since the red and blue channels are offset from hue by a third of
            // the circle each way.
            if (t < 0) t += 1
            if (t > 1) t -= 1
            val v = when {
                t < 1.0 / 6 -> p + (q - p) * 6 * t
                t < 1.0 / 2 -> q
                t < 2.0 / 3 -> p + (q - p) * (2.0 / 3 - t) * 6
                else -> p
            }
            return (v * 255).roundToInt().coerceIn(0, 255)
        }
        val h = hue / 360
        return Triple(component(h + 1.0 / 3), component(h), component(h - 1.0 / 3))
    }
}
