/*
 * Records microphone audio into one AAC file in the app cache. start() builds, configures and
 * starts a MediaRecorder, amplitude() polls its level while it runs, and stop() finalizes the file
 * and returns it. The recorder and output file are shared between these calls, so start() must
 * come before stop(). On failure, both start() and stop() release the recorder and clear it.
 */
package com.dorrivik

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

// 마이크 녹음 — MediaRecorder 로 M4A(AAC) 파일 생성. amplitude() 로 현재 음량
class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    @Suppress("DEPRECATION")
    fun start(): Boolean {
        return try {
            val f = File(context.cacheDir, "dictation.m4a")
            // Every recording reuses the same path, so the previous take is deleted before a new
            // one begins.
            if (f.exists()) f.delete()
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()).apply {
                recorder = this // kept before prepare, so a failure below still releases it
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(128000)
                setAudioSamplingRate(44100)
                setOutputFile(f.absolutePath)
                prepare(); start()
            }
            outputFile = f; true
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { recorder?.release() }; recorder = null
            false
        }
    }

    // 현재 마이크 음량 (0..~32767). 실패 시 0
    fun amplitude(): Int = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)

    fun stop(): File? {
        return try {
            // If stop() throws, the catch below still releases the recorder and returns null
            // instead of the file.
            recorder?.apply { stop(); release() }
            recorder = null
            outputFile
        } catch (e: Exception) {
            runCatching { recorder?.release() }
            recorder = null
            null
        }
    }
}
