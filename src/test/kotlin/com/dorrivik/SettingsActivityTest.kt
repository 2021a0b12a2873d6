package com.dorrivik

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(BubbleSize.PREFS, 0)

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun button(a: SettingsActivity, label: String) =
        views(a.window.decorView).filterIsInstance<Button>().first { it.text.startsWith(label) }

    @Test fun keyIconAndSizeSetOnTheScreenAreWhatTheServiceReads() {
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val a = screen.get()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        a.keyField.setText(" gsk_abc ")
        a.iconSpinner.setSelection(BubbleIcon.EAR.ordinal)
        a.sizeBar.progress = 50 - BubbleSize.MIN_DP
        shadowOf(a.mainLooper).idle()
        screen.pause()
        assertEquals("gsk_abc", prefs.getString(VoiceBubbleService.KEY_API, null))
        assertEquals(BubbleIcon.EAR, BubbleIcon.get(prefs))
        assertEquals(50, BubbleSize.get(prefs))
    }

    @Test fun resetRemovesThePlacesAndTheUpdateButtonShowsTheCheckResult() {
        BubblePos.save(prefs, "com.chat", 0.5f, 20)
        val server = serve("/u/version.json" to json("""{"versionCode":1,"sha256":"00"}"""))
        prefs.edit().putString(Updater.KEY_URL, server.url("/u/").toString()).apply()
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        button(a, "버블 위치 초기화").performClick()
        assertFalse(prefs.all.keys.any { BubblePos.isPosKey(it) })
        button(a, "업데이트 확인").performClick()
        idleUntil { a.status.text.startsWith("최신") }
        assertEquals("최신 버전입니다 (v1.0)", a.status.text.toString())
        server.shutdown()
    }
}
