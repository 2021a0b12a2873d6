package com.dorrivik

import android.accessibilityservice.AccessibilityService
import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** What Android does once the user turns the service on; onServiceConnected is protected. */
fun connect(service: VoiceBubbleService) {
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
}

/** Runs the main looper until cond holds; work after withContext(Dispatchers.IO) needs real time. */
fun idleUntil(cond: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(10)
    }
    error("condition not met")
}

/** A server on this machine answering by whole path; any other path is a 404. */
fun serve(vararg routes: Pair<String, MockResponse>) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            routes.firstOrNull { request.path == it.first }?.second ?: MockResponse().setResponseCode(404)
    }
    start()
}

fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
