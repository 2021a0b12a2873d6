/*
 * Runs VoiceBubbleService under Robolectric, with a MockWebServer standing in for both the update
 * server and the Groq API, and drives it through accessibility focus events, bubble clicks and raw
 * touches. start must come first: it writes both base URLs to prefs before the service is created,
 * so the service reads the mock addresses. focus fakes a focused field and delivers the event.
 * recordAndSend plays a two-click dictation with file contents chosen by the test. Tests advance
 * the main looper's clock so timed mode changes, animations and background work can finish. They
 * then read the results from the bubble's mode, its window layout params, prefs, toasts and the
 * recorded requests.
 */
package com.dorrivik

import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoiceBubbleServiceTest {
    /**
     * The same prefs file the service reads, so a test changes icon, size, URLs, key or position
     * by editing it.
     */
    private val prefs: SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences(BubbleSize.PREFS, 0)
    private var server: MockWebServer? = null
    private lateinit var service: VoiceBubbleService
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val bubble get() = service.bubble!!
    private val params get() = bubble.layoutParams as WindowManager.LayoutParams

    private fun start(vararg routes: Pair<String, MockResponse>) {
        // Kept in the field so tearDown shuts the server down even when an assertion fails.
        val s = serve(*routes).also { server = it }
        prefs.edit().putString(Updater.KEY_URL, s.url("/update/").toString())
            .putString(GroqClient.KEY_URL, s.url("/v1/").toString()).apply()
        service = Robolectric.buildService(VoiceBubbleService::class.java).create().get()
        connect(service)
    }

    /** Focus moves to an editable field of the app pkg (or to nothing editable when pkg is null). */
    private fun focus(pkg: String?, text: String = "", idle: Boolean = true): AccessibilityNodeInfo {
        val field = AccessibilityNodeInfo.obtain().apply {
            // The field is editable only when a package is given, so focus(null) models focus
            // leaving every editable field.
            packageName = pkg; this.text = text; isEditable = pkg != null; isFocused = true
        }
        val root = AccessibilityNodeInfo.obtain().apply { packageName = pkg }
        shadowOf(root).addChild(field)
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED))
        // With idle = false, queued work is left pending, so a test can look at state before an
        // animation has run.
        if (idle) looper.idle()
        return field
    }

    private fun recordAndSend(words: String) {
        // The first click starts recording and the second stops it and sends the file.
        bubble.performClick()
        assertEquals(BubbleView.Mode.RECORDING, bubble.mode)
        // Robolectric's MediaRecorder writes no file: the "recorded" bytes are written here.
        File(service.cacheDir, "dictation.m4a").writeText(words)
        bubble.performClick()
    }

    @After fun tearDown() { server?.shutdown() }

    @Test fun startShowsTheChosenBubbleWhileAFieldHasFocusAndChecksForUpdates() {
        prefs.edit().putString(BubbleIcon.KEY, "GHOST").putInt(BubbleSize.KEY, 54).putBoolean("auto_v7", true).putBoolean("size_v2", true).apply()
        start()
        // start sets pos_v3 itself, since the test never writes it.
        assertTrue(prefs.getBoolean("pos_v3", false))
        assertEquals(BubbleIcon.GHOST, bubble.icon)
        focus("com.chat")
        assertTrue(bubble.isAttachedToWindow)
        // The window is wider than the chosen circle size: 54 divided by CIRCLE_RATIO, rounded.
        assertEquals(Math.round(54 / BubbleView.CIRCLE_RATIO), params.width)
        // The update check runs in the background, so the test waits for the first request and
        // then checks it asked for version.json under /update/.
        idleUntil { server!!.requestCount > 0 }
        assertEquals("/update/version.json", server!!.takeRequest().path)
        focus(null)
        // Once focus leaves every editable field, the bubble is removed from the window.
        assertFalse(bubble.isAttachedToWindow)
    }

    @Test fun dictationInsertsTheCleanedTextAtTheCursorThenGoesIdle() {
        // Transcription returns text with a leading filler word, and the cleaner returns " 내일 봐요.
        // " with spaces around it. The inserted result "안녕 내일 봐요." shows the cleaned text is
        // trimmed and added after the field's existing "안녕 ".
        start("/v1/audio/transcriptions" to json("""{"text":"음 내일 봐요"}"""),
            "/v1/chat/completions" to json("""{"choices":[{"message":{"content":" 내일 봐요. "}}]}"""))
        prefs.edit().putString(VoiceBubbleService.KEY_API, "gsk_test").putBoolean(VoiceBubbleService.KEY_ENGLISH, true)
            .putString(VoiceBubbleService.KEY_HINTS, "Dorrivik").apply()
        val field = focus("com.chat", "안녕 ")
        recordAndSend("음 내일 봐요")
        assertEquals(BubbleView.Mode.PROCESSING, bubble.mode)
        idleUntil { bubble.mode == BubbleView.Mode.DONE }
        val set = shadowOf(field).performedActionsWithArgs.first { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }
        assertEquals("안녕 내일 봐요.", set.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        // The recording file is deleted once the text has been inserted.
        assertFalse(File(service.cacheDir, "dictation.m4a").exists())
        // A transcription time was learned, so the stored value replaces the -1 default.
        assertTrue(service.typical("typical_stt_ms", -1) >= 0)
        // DONE returns to IDLE within 800 ms.
        looper.idleFor(Duration.ofMillis(800))
        assertEquals(BubbleView.Mode.IDLE, bubble.mode)
        // The settings reached the requests: the hints as the prompt, English asked of the cleaner.
        val requests = List(server!!.requestCount) { server!!.takeRequest() }
        assertTrue(requests.any { it.path!!.endsWith("transcriptions") && it.body.readUtf8().contains("Dorrivik") })
        assertTrue(requests.any { it.path!!.endsWith("completions") && it.body.readUtf8().contains("English") })
    }

    @Test fun errorsShowAFriendlyMessageThenGoIdle() {
        start("/v1/audio/transcriptions" to json("""{"text":"  "}"""))
        focus("com.chat")
        bubble.performClick()
        // With no API key, the first click goes straight to ERROR and asks for the key instead of
        // recording.
        assertEquals(BubbleView.Mode.ERROR, bubble.mode)
        assertEquals("설정에서 Groq API 키를 입력하세요", ShadowToast.getTextOfLatestToast())
        // ERROR returns to IDLE within 1600 ms, which the next step needs before it can click
        // again.
        looper.idleFor(Duration.ofMillis(1600))
        assertEquals(BubbleView.Mode.IDLE, bubble.mode)

        prefs.edit().putString(VoiceBubbleService.KEY_API, "gsk_test").apply()
        // An empty recording gets whitespace-only text back, which counts as speech not
        // recognised.
        recordAndSend("")
        idleUntil { bubble.mode == BubbleView.Mode.ERROR }
        assertEquals("말소리를 인식하지 못했어요", ShadowToast.getTextOfLatestToast())

        looper.idleFor(Duration.ofMillis(1600))
        // The Groq base is moved to a path with no route, which is expected to answer 404, and the
        // toast reports that code.
        prefs.edit().putString(GroqClient.KEY_URL, server!!.url("/gone/").toString()).apply()
        recordAndSend("안녕")
        idleUntil { bubble.mode == BubbleView.Mode.ERROR }
        assertEquals("서버 오류 (HTTP 404)", ShadowToast.getTextOfLatestToast())
    }

    @Test fun learnKeepsARunningTypicalTime() {
        start()
        // With nothing learned yet, the given default comes back unchanged.
        assertEquals(3500L, service.typical("typical_clean_ms", 3500L))
        service.learn("typical_clean_ms", 1000)
        service.learn("typical_clean_ms", 2000)
        // The first sample is taken as is, and each later one moves the value a quarter of the way
        // toward it: 1000 + (2000 − 1000) / 4 = 1250.
        assertEquals(1250L, service.typical("typical_clean_ms", 3500L))
    }

    @Test fun dragSavesThePlacePerAppAndSwitchingAppsAnimatesToIt() {
        start()
        focus("com.chat")
        val (x0, y0) = params.x to params.y
        fun touch(action: Int, x: Float, y: Float) =
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, -90f, -50f)
        touch(MotionEvent.ACTION_UP, -90f, -50f)
        looper.idle()
        assertEquals(BubbleView.Mode.IDLE, bubble.mode) // a drag is no click
        val saved = params.x to params.y
        // The window moved by the whole drag, and that place is what gets saved.
        assertEquals(x0 - 100 to y0 - 60, saved)
        assertTrue(prefs.contains("${BubblePos.KEY_X}@com.chat"))
        // The test expects a gap of 16 + 60 for com.chat, the 60 being the drag's vertical
        // distance.
        assertEquals(16 + 60, BubblePos.gapDp(prefs, "com.chat"))

        focus("com.mail")
        looper.idleFor(Duration.ofMillis(400))
        // com.mail has no saved place, so the bubble returns to its starting position.
        assertEquals(x0 to y0, params.x to params.y)
        focus("com.chat", idle = false)
        assertEquals(x0 to y0, params.x to params.y) // not there at once: it moves frame by frame
        looper.idleFor(Duration.ofMillis(400))
        // After the animation finishes, com.chat's saved place is restored.
        assertEquals(saved, params.x to params.y)
    }

    @Test fun settingsChangesReachTheRunningBubble() {
        start()
        focus("com.chat")
        prefs.edit().putString(BubbleIcon.KEY, "BIRD").putInt(BubbleSize.KEY, 60).apply()
        assertEquals(BubbleIcon.BIRD, bubble.icon)
        assertEquals(Math.round(60 / BubbleView.CIRCLE_RATIO), params.width)
        // The prefs change alone moves the running bubble, with no new focus event needed.
        BubblePos.save(prefs, "com.chat", 0f, 16)
        assertEquals(0, params.x)
    }

    @Test fun toneShotIsTakenOnceSettledAndAFailedShotClearsToneAt() {
        start()
        focus("com.chat")
        looper.idleFor(Duration.ofMillis(500))
        // Once the bubble has settled, a screenshot has been taken and toneAt is set.
        assertNotEquals(0L, service.toneAt)
        // Every later screenshot fails with error code 1, so the next settle after an app switch
        // clears toneAt back to 0.
        shadowOf(service).setTakeScreenshotErrorCode(1)
        looper.idleFor(Duration.ofSeconds(5))
        focus("com.mail")
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(0L, service.toneAt)
    }
}
