package com.dorrivik

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import kotlin.math.abs

// 스크린샷에서 버블 아래의 색(원, 마크)과 원 지름을 잰다.
object Tone {
    /** The colour most pixels of rect share and a mark colour that reads on it; rect is clipped. */
    fun sample(bmp: Bitmap, rect: Rect): Pair<Int, Int>? {
        if (!rect.intersect(0, 0, bmp.width, bmp.height)) return null
        val counts = HashMap<Int, Int>()
        for (y in rect.top until rect.bottom) for (x in rect.left until rect.right) {
            val c = bmp.getPixel(x, y) or 0xFF000000.toInt()
            counts[c] = (counts[c] ?: 0) + 1
        }
        val circle = counts.maxBy { it.value }.key
        // Above this luminance a near-black mark has more contrast than white.
        return circle to if (Color.luminance(circle) > 0.18f) 0xFF111111.toInt() else Color.WHITE
    }

    /** Length of the run of pixels close to colour on the horizontal line through rect's centre. */
    fun diameter(bmp: Bitmap, rect: Rect, colour: Int): Int? {
        val x = rect.centerX(); val y = rect.centerY()
        fun near(px: Int) = bmp.getPixel(px, y).let {
            abs(Color.red(it) - Color.red(colour)) + abs(Color.green(it) - Color.green(colour)) +
                abs(Color.blue(it) - Color.blue(colour)) <= 48
        }
        if (x !in 0 until bmp.width || y !in 0 until bmp.height || !near(x)) return null
        var l = x; while (l > 0 && near(l - 1)) l--
        var r = x; while (r < bmp.width - 1 && near(r + 1)) r++
        return r - l + 1
    }
}
