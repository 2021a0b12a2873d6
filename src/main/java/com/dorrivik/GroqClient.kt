package com.dorrivik

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Groq 의 OpenAI 호환 API — 음성 전사(Whisper)와 채팅 한 번.
 * 2xx 가 아닌 응답은 상태 코드를 담은 HttpError 로 던진다.
 */
class GroqClient(private val key: String, private val base: String = BASE) {

    class HttpError(val code: Int, body: String) : Exception("HTTP $code ${body.take(120)}")

    fun transcribe(file: File, hints: String): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("model", STT_MODEL)
            .addFormDataPart("response_format", "json")
            .addFormDataPart("file", file.name, file.asRequestBody("audio/mp4".toMediaType()))
        if (hints.isNotBlank()) body.addFormDataPart("prompt", hints)
        return JSONObject(post("audio/transcriptions", body.build())).optString("text")
    }

    fun chat(system: String, user: String): String {
        val messages = JSONArray()
            .put(JSONObject().put("role", "system").put("content", system))
            .put(JSONObject().put("role", "user").put("content", user))
        val req = JSONObject().put("model", CHAT_MODEL).put("temperature", 0).put("messages", messages)
        return JSONObject(post("chat/completions", req.toString().toRequestBody("application/json".toMediaType())))
            .getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
    }

    private fun post(path: String, body: RequestBody): String {
        val req = Request.Builder().url(base + path).header("Authorization", "Bearer $key").post(body).build()
        http.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw HttpError(res.code, text)
            return text
        }
    }

    companion object {
        const val BASE = "https://api.groq.com/openai/v1/"
        // "voicekey" 설정에 있으면 BASE 대신 쓰는 주소 (이 기기의 대역 서버용)
        const val KEY_URL = "groq_url"
        const val STT_MODEL = "whisper-large-v3-turbo"
        const val CHAT_MODEL = "llama-3.3-70b-versatile"
        private val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }
}
