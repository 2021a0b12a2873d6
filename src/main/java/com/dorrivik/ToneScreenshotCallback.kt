/*
 * Copies an accessibility screenshot into a software bitmap and samples a tone from the stored
 * rect. When a tone is found, a diameter is also measured. The tone goes to the bubble, and a
 * changed diameter updates circlePx and posts the service's update runnable.
 */
package com.dorrivik

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.graphics.Rect

// Samples the screenshot under the bubble to pick its tone and circle size.
class ToneScreenshotCallback internal constructor(
    private val rect: Rect,
    private val service: VoiceBubbleService
) : AccessibilityService.TakeScreenshotCallback {

    override fun onSuccess(result: AccessibilityService.ScreenshotResult) {
        // Hardware bitmaps can't be read pixel by pixel, so a readable ARGB_8888 copy is made, and
        // any exception becomes null.
        val bmp = runCatching {
            val hb = Bitmap.wrapHardwareBuffer(result.hardwareBuffer, result.colorSpace)
            val sw = hb?.copy(Bitmap.Config.ARGB_8888, false)
            hb?.recycle(); sw
        }.getOrNull()
        // The buffer is closed whether or not the copy succeeded.
        result.hardwareBuffer.close()
        if (bmp == null) return
        // Rect(rect) gives sample a copy, so the stored rect stays unchanged.
        val tone = Tone.sample(bmp, Rect(rect))
        val d = if (tone != null) Tone.diameter(bmp, rect, tone.first) else null
        bmp.recycle()
        tone?.let { service.bubble?.setTone(it.first, it.second) }
        if (d != null && d != service.circlePx) {
            service.circlePx = d
            service.handler.post(service.updateRunnable)
        }
    }

    override fun onFailure(errorCode: Int) {
        service.toneAt = 0
    }
}
