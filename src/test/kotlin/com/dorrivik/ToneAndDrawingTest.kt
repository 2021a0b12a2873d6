/*
 * Checks, on a native-graphics Robolectric canvas, that Tone reads a disc's colour, a matching
 * mark colour and the disc's diameter from a bitmap region, and that BubbleView draws distinct
 * pixels for each icon and each mode. disc builds the bitmap that sample and diameter read. render
 * advances the clock before drawing and returns the pixel grid, so separate renders can be
 * compared as lists.
 */
package com.dorrivik

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToneAndDrawingTest {
    /**
     * Paints a radius-30 circle centred at (100,50) on white, so the disc fills x 70–130 and y
     * 20–80 and everything outside is white.
     */
    private fun disc(colour: Int) = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        Canvas(this).drawCircle(100f, 50f, 30f, Paint().apply { color = colour })
    }

    @Test fun sampleGivesTheDiscColourAndAReadableMarkAndDiameterItsWidth() {
        val blue = 0xFF2050C0.toInt()
        val dark = disc(blue)
        // Rect(70,20,130,80) is exactly the disc's bounding box, and for this dark blue the paired
        // mark colour is white.
        assertEquals(blue to Color.WHITE, Tone.sample(dark, Rect(70, 20, 130, 80)))
        // The 60 expected is the disc's width of 70 to 130, allowed one pixel of slack for the
        // anti-aliased edge.
        assertEquals(60.0, Tone.diameter(dark, Rect(70, 20, 130, 80), blue)!!.toDouble(), 1.0)
        val yellow = 0xFFF0E060.toInt()
        // A light disc pairs with 0xFF111111 rather than white, so the mark colour depends on the
        // disc colour; a rect inside the disc (80–120) is enough.
        assertEquals(yellow to 0xFF111111.toInt(), Tone.sample(disc(yellow), Rect(80, 30, 120, 70)))
        // A rect off the bitmap, or a centre off the colour, gives nothing.
        assertNull(Tone.sample(dark, Rect(300, 0, 340, 40)))
        // This rect's centre (10,10) is on the white corner, not on the blue, so no diameter is
        // measured.
        assertNull(Tone.diameter(dark, Rect(0, 0, 20, 20), blue))
    }

    private fun render(view: BubbleView): IntArray {
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(400)) // let mode animations settle
        val bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // getPixels with a stride of 100 fills the array row by row, so pixel (x, y) sits at index
        // y * 100 + x.
        return IntArray(100 * 100).also { bmp.getPixels(it, 0, 100, 0, 0, 100, 100) }
    }

    @Test fun bubbleDrawsEachModeAndEachIcon() {
        val view = BubbleView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 100, 100) }
        val icons = BubbleIcon.values().map { icon ->
            view.icon = icon
            // More than 20 white pixels is the proof that each icon drew some white mark.
            render(view).also { px -> assertTrue(icon.name, px.count { it == Color.WHITE } > 20) }
        }
        // Comparing the grids as lists requires seven different renders across the icons.
        assertEquals(7, icons.map { it.toList() }.toSet().size)
        val modes = BubbleView.Mode.values().map { view.mode = it; render(view).toList() }
        // The modes must give five different renders.
        assertEquals(5, modes.toSet().size)
        view.mode = BubbleView.Mode.IDLE
        view.setTone(0xFFF0E060.toInt(), 0xFF111111.toInt())
        // Index 50 * 100 + 20 is pixel (20,50), which after setTone in IDLE must be painted
        // exactly the new fill colour.
        assertEquals(0xFFF0E060.toInt(), render(view)[50 * 100 + 20])
    }
}
