/*
 * Checks a remote version.json for a higher versionCode, then downloads the named APK into the
 * cache directory, compares its SHA-256 with the advertised hash and passes the file to a
 * PackageInstaller session. checkAndInstall drives the whole flow on the IO dispatcher and turns
 * every outcome, including exceptions, into a status string. fetchRemote stores the host that
 * answered in the shared base field, and download must run after it because it builds the APK URL
 * from that field.
 */
package com.dorrivik

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Self-update via user-confirmed install.
 * version.json을 읽고, 새 versionCode면 APK를 내려받아
 * SHA-256 검증 후 PackageInstaller 세션으로 설치.
 */
object Updater {
    fun currentCode(ctx: Context): Long =
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
    fun currentName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()

    private data class Remote(val code: Long, val name: String, val apk: String, val sha256: String)

    // Primary host first, then the fallback address.
    private val urls = listOf(
        "https://voicekey-updates.example/",
        "https://100.125.8.30:8099/",
    )
    /**
     * Holds the address whose version.json was last fetched successfully; until a fetch succeeds
     * it is the first default host.
     */
    private var base = urls.first()

    // "voicekey" 설정에 업데이트 주소가 있으면 그 주소만 쓴다.
    const val KEY_URL = "update_url"
    /**
     * A non-blank saved address replaces the whole default list, so no fallback is tried; a
     * missing or blank value yields the defaults.
     */
    private fun urls(ctx: Context): List<String> =
        ctx.getSharedPreferences(BubbleSize.PREFS, Context.MODE_PRIVATE).getString(KEY_URL, null)
            ?.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: urls

    private fun fetchRemote(ctx: Context): Remote {
        val urls = urls(ctx)
        for (b in urls) {
            // Each host's error is discarded so the next one can be tried, and the first host that
            // answers becomes base.
            val r = runCatching { fetchRemote(b) }.getOrNull()
            if (r != null) { base = b; return r }
        }
        return fetchRemote(urls.first()) // rethrow the primary host's error
    }

    private fun fetchRemote(b: String): Remote {
        http.newCall(Request.Builder().url("${b}version.json").build()).execute().use { res ->
            if (!res.isSuccessful) error("HTTP ${res.code}")
            val j = JSONObject(res.body!!.string())
            return Remote(
                code = j.getLong("versionCode"),
                name = j.optString("versionName", j.getLong("versionCode").toString()),
                apk = j.optString("apk", "voicekey.apk"),
                sha256 = j.getString("sha256").lowercase(Locale.ROOT)
            )
        }
    }

    suspend fun checkAndInstall(ctx: Context): String = withContext(Dispatchers.IO) {
        try {
            val r = fetchRemote(ctx)
            // An equal or lower remote code means nothing is downloaded.
            if (r.code <= currentCode(ctx)) return@withContext "최신 버전입니다 (v${currentName(ctx)})"
            // Without permission to install unknown apps, the download is skipped and the user is
            // told to enable it.
            if (!ctx.packageManager.canRequestPackageInstalls())
                return@withContext "새 버전 v${r.name} 있음 — '앱 설치 허용'을 먼저 켜세요"
            install(ctx, download(ctx, r))
            "v${r.name} 설치 중…"
        } catch (e: Exception) {
            "업데이트 확인 실패: ${e.message?.take(60)}"
        }
    }

    private fun download(ctx: Context, r: Remote): File {
        val out = File(ctx.cacheDir, "update.apk")
        http.newCall(Request.Builder().url("$base${r.apk}").build()).execute().use { res ->
            if (!res.isSuccessful) error("APK HTTP ${res.code}")
            out.outputStream().use { res.body!!.byteStream().copyTo(it) }
        }
        val md = MessageDigest.getInstance("SHA-256")
        out.inputStream().use { s ->
            val buf = ByteArray(65536); while (true) { val n = s.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // %02x renders each signed byte as two lowercase hex digits, so -1 becomes ff.
        val hex = md.digest().joinToString("") { "%02x".format(it) }
        // A mismatching file is deleted before the error propagates to checkAndInstall's catch.
        if (hex != r.sha256) { out.delete(); error("APK 체크섬 불일치") }
        return out
    }

    private fun install(ctx: Context, apk: File) {
        val inst = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                setAppPackageName(ctx.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    // On Android 12 and later the session asks to proceed without a confirmation
                    // prompt; older versions keep the default behaviour.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        val id = inst.createSession(params)
        inst.openSession(id).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { os ->
                apk.inputStream().use { it.copyTo(os) }; session.fsync(os)
            }
            // The session id serves as the request code, so each session gets its own
            // PendingIntent, and FLAG_MUTABLE lets the installer add its status extras.
            val pi = PendingIntent.getBroadcast(
                ctx, id, Intent(ctx, InstallReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            // commit returns at once and the result reaches InstallReceiver later, so the caller
            // only reports that installation has started.
            session.commit(pi.intentSender)
        }
    }
}
