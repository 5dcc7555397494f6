package com.seldavex.companion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = TestServer()

    @After
    fun stopServer() = server.close()

    private val newBuild = """{"status":"success","has_build":true,"build_version":5,"is_signed":true}"""

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun wait(activity: MainActivity, seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        settle(activity)
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun logsRequests() = server.requests.count { "device_logs=1&token=t0k" in it }
    private fun MainActivity.prefs() = getSharedPreferences("companion", Context.MODE_PRIVATE)

    private fun pair(activity: MainActivity) {
        activity.findViewById<EditText>(R.id.pairingCodeInput).setText(server.code())
        activity.click(R.id.pairButton)
        settle(activity)
    }

    private fun assertConnected(activity: MainActivity) {
        assertFalse(activity.shown(R.id.pairSection))
        assertTrue(activity.shown(R.id.connectedSection))
        assertEquals("Connected to \"Demo\"", activity.text(R.id.statusText))
    }

    @Test
    fun pastedCodePairsChecksAtOnceAndEvery30Seconds() {
        val activity = start()
        pair(activity)

        assertConnected(activity)
        assertEquals("Connected to \"Demo\"", toast())
        assertEquals(server.url, activity.prefs().getString("server_url", null))
        assertEquals("t0k", activity.prefs().getString("token", null))
        assertEquals(listOf("device_check=1&token=t0k"), server.requests)
        wait(activity, 30)
        assertEquals(2, server.requests.size)
    }

    @Test
    fun emptyAndInvalidCodesAreRefused() {
        val activity = start()
        activity.click(R.id.pairButton)
        assertEquals("Scan the QR code or paste the pairing code first.", toast())

        val noToken = java.util.Base64.getEncoder().encodeToString("""{"url":"${server.url}"}""".toByteArray())
        for (code in listOf("not a pairing code", noToken)) {
            activity.findViewById<EditText>(R.id.pairingCodeInput).setText(code)
            activity.click(R.id.pairButton)
            assertEquals("That doesn't look like a valid pairing code.", toast())
        }
        assertTrue(activity.shown(R.id.pairSection))
        assertFalse(activity.prefs().contains("server_url"))
    }

    @Test
    fun scannedQrCodePairsAndCancelledScanChangesNothing() {
        val activity = start()
        activity.click(R.id.scanQrButton)
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        assertEquals("QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS))
        assertFalse(scan.getBooleanExtra(Intents.Scan.BEEP_ENABLED, true))
        assertTrue(scan.getBooleanExtra(Intents.Scan.ORIENTATION_LOCKED, false))

        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null)
        assertTrue(activity.shown(R.id.pairSection))
        assertFalse(activity.prefs().contains("server_url"))

        activity.click(R.id.scanQrButton)
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, server.code()))
        settle(activity)
        assertConnected(activity)
        assertEquals(server.url, activity.prefs().getString("server_url", null))
    }

    @Test
    fun newStartAfterPairingOpensConnected() {
        pair(start())
        assertConnected(start())
    }

    @Test
    fun forgetClearsPairingAndStopsLoops() {
        val activity = start()
        pair(activity)
        activity.click(R.id.toggleLogsButton)
        settle(activity)

        activity.click(R.id.forgetButton)
        assertTrue(activity.shown(R.id.pairSection))
        assertFalse(activity.shown(R.id.connectedSection))
        assertEquals(activity.getString(R.string.status_not_paired), activity.text(R.id.statusText))
        assertEquals("Start", activity.text(R.id.toggleLogsButton))
        assertTrue(activity.prefs().all.isEmpty())
        val before = server.requests.size
        wait(activity, 60)
        assertEquals(before, server.requests.size)
    }

    @Test
    fun checkShowsEachAnswerOfTheServer() {
        val activity = start()
        pair(activity)
        server.check = newBuild
        activity.click(R.id.checkUpdateButton)
        settle(activity)
        assertEquals("New build available (signed).", activity.text(R.id.progressText))
        assertTrue(activity.shown(R.id.updateBanner))
        assertTrue(activity.shown(R.id.installButton))

        server.check = """{"status":"success","has_build":false}"""
        activity.click(R.id.checkUpdateButton)
        settle(activity)
        assertEquals("No build available on the server yet.", activity.text(R.id.progressText))
        assertFalse(activity.shown(R.id.updateBanner))
        assertFalse(activity.shown(R.id.installButton))

        server.check = """{"status":"error","message":"Invalid token."}"""
        activity.click(R.id.checkUpdateButton)
        settle(activity)
        assertEquals("Invalid token.", toast())

        server.close()
        activity.click(R.id.checkUpdateButton)
        settle(activity)
        assertTrue(toast(), toast().startsWith("Could not reach the server: "))
    }

    @Test
    fun autoCheckRunsEvery30SecondsAndOnResumeShowingOnlyTheBanner() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        pair(activity)
        server.check = newBuild
        wait(activity, 30)
        assertEquals(2, server.requests.size)
        assertTrue(activity.shown(R.id.updateBanner))
        assertEquals("", activity.text(R.id.progressText))

        controller.pause()
        wait(activity, 90)
        assertEquals(2, server.requests.size)
        controller.resume()
        settle(activity)
        assertEquals(3, server.requests.size)
    }

    @Test
    fun installDownloadsTheBuildRecordsItAndOpensTheInstaller() {
        server.check = newBuild
        server.apk = ByteArray(100_000) { it.toByte() }
        val activity = start()
        pair(activity)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        activity.click(R.id.installButton)
        settle(activity)

        assertArrayEquals(server.apk, File(activity.cacheDir, "downloads/latest.apk").readBytes())
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.seldavex.companion.fileprovider/downloads/latest.apk", installer.data.toString())
        assertFalse(activity.shown(R.id.updateBanner))
        activity.click(R.id.checkUpdateButton)
        settle(activity)
        assertEquals("Up to date.", activity.text(R.id.progressText))
        assertFalse(activity.shown(R.id.updateBanner))
    }

    @Test
    fun installAsksForUnknownAppsAndReportsAFailedDownload() {
        server.check = newBuild
        val activity = start()
        pair(activity)
        activity.click(R.id.installButton)
        assertEquals("Allow \"Install unknown apps\" for this app, then tap Install again.", toast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.seldavex.companion", settings.data.toString())

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        activity.click(R.id.installButton)
        settle(activity)
        assertTrue(toast(), toast().startsWith("Download failed: "))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun logsArePolledEvery2SecondsWhileStartedAndVisible() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        pair(activity)
        activity.click(R.id.toggleLogsButton)
        settle(activity)
        assertEquals("Pause", activity.text(R.id.toggleLogsButton))
        assertEquals("No logs yet.", activity.text(R.id.logsText))

        server.logs = """{"status":"success","lines":["I/app: one","E/app: two"]}"""
        wait(activity, 2)
        assertEquals("I/app: one\nE/app: two\n", activity.text(R.id.logsText))

        controller.pause()
        val polled = logsRequests()
        wait(activity, 10)
        assertEquals(polled, logsRequests())
        controller.resume()
        settle(activity)
        assertEquals(polled + 1, logsRequests())
        activity.click(R.id.toggleLogsButton)
        wait(activity, 10)
        assertEquals(polled + 1, logsRequests())
    }
}
