package com.dorrivik

import android.graphics.Rect
import android.media.MediaRecorder
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(BubbleSize.PREFS, 0)

    @Test fun bubbleSizeIsClampedAndMigratedOnce() {
        assertEquals(BubbleSize.DEFAULT_DP, BubbleSize.get(prefs))
        prefs.edit().putInt(BubbleSize.KEY, 100).putFloat("${BubblePos.KEY_X}@a", 0.2f).apply()
        assertEquals(BubbleSize.MAX_DP, BubbleSize.get(prefs))
        // auto_v7 resets the size and every place once.
        BubbleSize.migrate(prefs)
        assertFalse(prefs.contains(BubbleSize.KEY) || prefs.contains("${BubblePos.KEY_X}@a"))
        // size_v2 converts an old 44dp-based size once: 60 -> 49.
        prefs.edit().putBoolean("size_v2", false).putInt(BubbleSize.KEY, 60).apply()
        BubbleSize.migrate(prefs)
        BubbleSize.migrate(prefs)
        assertEquals(49, BubbleSize.get(prefs))
    }

    @Test fun bubblePosKeepsPlacesPerAppAndMigratesAndResetsOnlyItsKeys() {
        assertEquals(1f, BubblePos.xFrac(prefs, "a"), 0f)
        assertNull(BubblePos.gapDp(prefs, "a"))
        BubblePos.save(prefs, null, 0.3f, 9)
        BubblePos.save(prefs, "a", 0.25f, 30)
        assertEquals(setOf("${BubblePos.KEY_X}@a", "${BubblePos.KEY_GAP}@a"), prefs.all.keys)
        assertEquals(0.25f, BubblePos.xFrac(prefs, "a"), 0f)
        assertEquals(1f, BubblePos.xFrac(prefs, "b"), 0f)
        assertEquals(30, BubblePos.gapDp(prefs, "a"))
        prefs.edit().putFloat("${BubblePos.KEY_X}@b", 3f).putBoolean(BubblePos.KEY_RIGHT, true)
            .putFloat(BubblePos.KEY_X, 0.5f).putString(BubbleIcon.KEY, "EAR").apply()
        assertEquals(1f, BubblePos.xFrac(prefs, "b"), 0f)
        BubblePos.migrate(prefs)
        assertFalse(prefs.contains(BubblePos.KEY_RIGHT) || prefs.contains(BubblePos.KEY_X))
        prefs.edit().putBoolean(BubblePos.KEY_RIGHT, true).apply()
        BubblePos.migrate(prefs)
        assertTrue(prefs.contains(BubblePos.KEY_RIGHT))
        assertFalse(BubblePos.isPosKey(null) || BubblePos.isPosKey(BubbleIcon.KEY))
        BubblePos.reset(prefs)
        assertEquals(setOf("pos_v3", BubbleIcon.KEY), prefs.all.keys)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bubbleIconFallsBackToOhAndCentresItsPaths() {
        assertEquals(BubbleIcon.OH, BubbleIcon.get(prefs))
        prefs.edit().putString(BubbleIcon.KEY, "GHOST").apply()
        assertEquals(BubbleIcon.GHOST, BubbleIcon.get(prefs))
        prefs.edit().putString(BubbleIcon.KEY, "GONE").apply()
        assertEquals(BubbleIcon.OH, BubbleIcon.get(prefs))
        assertEquals(12f to 12f, BubbleIcon.BARS.centre)
        BubbleIcon.values().filter { it != BubbleIcon.BARS }.forEach {
            assertFalse(it.name, it.stroke.isEmpty)
            assertNotEquals(it.name, 12f to 12f, it.centre)
        }
    }

    @Test fun comparatorsOrderByAreaDescendingAndByCentreX() {
        val small = Rect(50, 0, 60, 10)
        val big = Rect(0, 0, 40, 40)
        val wide = Rect(20, 0, 120, 2)
        assertEquals(listOf(big, wide, small), listOf(small, wide, big).sortedWith(AreaDescendingComparator()))
        assertEquals(listOf(big, small, wide), listOf(wide, small, big).sortedWith(ByCenterXComparator()))
        assertEquals(0, ByCenterXComparator().compare(Rect(0, 0, 10, 1), Rect(4, 5, 6, 9)))
    }

    @Implements(MediaRecorder::class)
    class BusyMic : ShadowMediaRecorder() {
        @Implementation override fun prepare() = throw IOException("mic busy")
        @Implementation override fun release() { released = true }
        companion object { var released = false }
    }

    @Test @Config(shadows = [BusyMic::class])
    fun aRecorderThatCannotStartIsReleased() {
        assertFalse(AudioRecorder(RuntimeEnvironment.getApplication()).start())
        assertTrue(BusyMic.released)
    }
}
