package com.dorrivik

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroqClientTest {
    @Test fun transcribeSendsKeyModelFileAndHints() {
        val server = serve("/v1/audio/transcriptions" to json("""{"text":"안녕하세요"}"""))
        val file = File.createTempFile("rec", ".m4a").apply { writeText("AUDIO") }
        assertEquals("안녕하세요", GroqClient("gsk_1", server.url("/v1/").toString()).transcribe(file, "Dorrivik, Groq"))
        val req = server.takeRequest()
        assertEquals("Bearer gsk_1", req.getHeader("Authorization"))
        val body = req.body.readUtf8()
        listOf(GroqClient.STT_MODEL, "AUDIO", "name=\"prompt\"", "Dorrivik, Groq").forEach { assertTrue(it, body.contains(it)) }
        // Blank hints send no prompt.
        GroqClient("gsk_1", server.url("/v1/").toString()).transcribe(file, " ")
        assertFalse(server.takeRequest().body.readUtf8().contains("name=\"prompt\""))
        server.shutdown()
    }

    @Test fun aNon2xxAnswerThrowsWithItsStatus() {
        val server = serve()
        try {
            GroqClient("bad", server.url("/v1/").toString()).chat("s", "u")
            fail()
        } catch (e: GroqClient.HttpError) {
            assertEquals(404, e.code)
        }
        server.shutdown()
    }

    @Test fun cleanerAsksForEnglishOnlyWhenToldAndTrimsTheAnswer() {
        val server = serve("/v1/chat/completions" to json("""{"choices":[{"message":{"content":"  See you tomorrow.\n"}}]}"""))
        val client = GroqClient("k", server.url("/v1/").toString())
        assertEquals("See you tomorrow.", Cleaner.run(client, "내일 봐요", true, "Dorrivik"))
        val english = server.takeRequest().body.readUtf8()
        assertTrue(english.contains("English") && english.contains(GroqClient.CHAT_MODEL) && english.contains("Dorrivik"))
        Cleaner.run(client, "내일 봐요", false, "")
        assertFalse(server.takeRequest().body.readUtf8().contains("English"))
        server.shutdown()
    }
}
