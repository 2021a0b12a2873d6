package com.dorrivik

// 전사 결과 정리 — 채팅 모델로 문장부호·띄어쓰기·군말을 고치거나 영어로 옮긴다.
object Cleaner {
    fun run(client: GroqClient, raw: String, english: Boolean, hints: String): String {
        val task = if (english) "Render it in natural, fluent English, keeping the speaker's meaning."
        else "Keep the speaker's language and meaning; fix punctuation, spacing and typos, and drop filler words."
        val words = if (hints.isBlank()) "" else " Spell these words exactly as given: $hints."
        val system = "You clean up dictated speech-to-text output. $task$words " +
            "Reply with the resulting text only, without quotes or comments."
        return client.chat(system, raw).trim()
    }
}
