/*
 * Runs Updater.checkAndInstall against a MockWebServer that serves a version manifest and an APK,
 * and checks the returned status text and whether an install session is committed. It also drives
 * InstallReceiver with installer status intents. check grants or denies install permission on the
 * shadow package manager, points the stored update URL at a fresh server, runs the check to
 * completion, then shuts the server down. The SHA-256 of fixed APK bytes is computed up front, so
 * tests can pass a checksum that matches or one that does not.
 */
package com.dorrivik

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = "APK-BYTES".toByteArray()
    /**
     * Lowercase hex, two digits per byte from "%02x", giving a 64-character digest of the APK
     * bytes.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    /**
     * The manifest offers versionCode 2 and names the APK relative to /u/, so the stored URL keeps
     * its trailing slash for the name to resolve.
     */
    private fun check(sha256: String, canInstall: Boolean = true): String {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        val server = serve(
            "/u/version.json" to json("""{"versionCode":2,"versionName":"2.0","apk":"v2.apk","sha256":"$sha256"}"""),
            "/u/v2.apk" to MockResponse().setBody(Buffer().write(apk)))
        // Stored in the BubbleSize.PREFS file under Updater.KEY_URL, where checkAndInstall is
        // expected to find it.
        app.getSharedPreferences(BubbleSize.PREFS, 0).edit().putString(Updater.KEY_URL, server.url("/u/").toString()).apply()
        // The server is shut down only after the blocking call has returned its status text.
        return runBlocking { Updater.checkAndInstall(app) }.also { server.shutdown() }
    }

    @Test fun aNewerVersionWithAMatchingChecksumIsCommittedToAnInstallSession() {
        val finished = mutableListOf<Boolean>()
        // Records each session's success flag. The handler is on the main looper, so results
        // arrive only once that looper is idled.
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { finished += success }
        }, Handler(Looper.getMainLooper()))
        // The uppercase digest is still accepted as matching.
        assertEquals("v2.0 설치 중…", check(sha.uppercase()))
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one session finished, and it succeeded.
        assertEquals(listOf(true), finished)
    }

    @Test fun aChecksumMismatchOrNoInstallPermissionInstallsNothing() {
        // "00" cannot equal a 64-character digest, so the check stops with the mismatch message.
        assertEquals("업데이트 확인 실패: APK 체크섬 불일치", check("00"))
        // With a matching checksum but installs not allowed, the result only announces the new
        // version.
        assertEquals("새 버전 v2.0 있음 — '앱 설치 허용'을 먼저 켜세요", check(sha, canInstall = false))
        // Neither failed case leaves a session behind.
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun installReceiverAsksTheUserToConfirmElseShowsTheStatus() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action status carries the confirm intent in EXTRA_INTENT, and the
        // receiver must start it.
        InstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The receiver starts the activity from a non-activity context, so FLAG_ACTIVITY_NEW_TASK
        // must be set.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Any other status is shown to the user as a toast of EXTRA_STATUS_MESSAGE.
        InstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_ABORTED"))
        assertEquals("INSTALL_FAILED_ABORTED", ShadowToast.getTextOfLatestToast())
    }
}
