/*
 * Transcribes a recording, cleans the text, inserts it and sets DONE. Both network steps run on
 * the IO dispatcher and are timed with learn, so later progress phases use typical durations.
 * Blank results and exceptions go to fail, and the audio file is deleted in every case.
 */
package com.dorrivik

import android.os.SystemClock
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VoiceBubbleService.processRecording(key: String, file: File, hints: String, english: Boolean) {
    try {
        val client = GroqClient(key, groqBase)
        val t0 = SystemClock.uptimeMillis()
        val raw = withContext(Dispatchers.IO) { client.transcribe(file, hints) }
        learn("typical_stt_ms", SystemClock.uptimeMillis() - t0)
        if (raw.isBlank()) {
            fail("말소리를 인식하지 못했어요")
            return
        }
        // Enters the cleanup phase of the progress display, passing 3500 ms as the default to
        // typical.
        bubble?.setPhase(0.4f, 0.58f, typical("typical_clean_ms", 3500L))
        val tc = SystemClock.uptimeMillis()
        val cleaned = withContext(Dispatchers.IO) { Cleaner.run(client, raw, english, hints) }
        learn("typical_clean_ms", SystemClock.uptimeMillis() - tc)
        if (cleaned.isBlank()) {
            fail("말소리를 인식하지 못했어요")
            return
        }
        insertText(cleaned)
        setState(VoiceBubbleService.State.DONE)
        backToIdleAfter(VoiceBubbleService.State.DONE, 750)
    } catch (e: Exception) {
        fail(friendly(e))
    } finally {
        // Runs after early returns and failures too, so the recording never stays on disk.
        file.delete()
    }
}
