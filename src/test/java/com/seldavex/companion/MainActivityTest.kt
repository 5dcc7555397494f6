package com.seldavex.companion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Lets the activity's background requests finish and their results reach the screen. */
    private fun settle(activity: MainActivity) {
        val field = MainActivity::class.java.getDeclaredField("executor").apply { isAccessible = true }
        repeat(3) {
            (field.get(activity) as ExecutorService).submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun wait(activity: MainActivity, seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        settle(activity)
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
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
        assertEquals("Connected to \"Demo\"", ShadowToast.getTextOfLatestToast())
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
        assertEquals("Scan the QR code or paste the pairing code first.", ShadowToast.getTextOfLatestToast())

        val noToken = java.util.Base64.getEncoder().encodeToString("""{"url":"${server.url}"}""".toByteArray())
        for (code in listOf("not a pairing code", noToken)) {
            activity.findViewById<EditText>(R.id.pairingCodeInput).setText(code)
            activity.click(R.id.pairButton)
            assertEquals("That doesn't look like a valid pairing code.", ShadowToast.getTextOfLatestToast())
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
}
