/*
 * Pairs the device with a build server using a base64 JSON pairing code, which is typed or
 * scanned. It keeps the server URL, token and project name in shared preferences. It then polls
 * that server for new builds, downloads the APK and hands it to the system installer. All network
 * work goes to one single-thread executor, so checks, downloads and log fetches run one at a time
 * in the order they were queued. Their results are posted back to the main thread through
 * mainHandler, which also schedules both repeating timers. Two stored build numbers link the
 * steps: a successful check records the offered version as pending, a finished download copies
 * pending into last-installed, and the next check compares against last-installed to decide on the
 * banner.
 */
package com.seldavex.companion

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * First run shows QR/paste pairing; afterwards it shows a
 * status + manual Check/Install controls, plus an auto-update loop
 * that only notifies (never installs silently). Auto-update stops when the
 * activity is paused.
 */
class MainActivity : AppCompatActivity() {

    /**
     * One worker thread, so a log fetch queued every 2 s waits behind a running download or check
     * instead of running beside it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler used both to post worker results to views and to schedule the repeating
     * timers, so every timer tick and every view update runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Assigned in onCreate before anything reads the pairing or the build numbers.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * In-memory copies of the stored pairing; serverUrl and token both non-null is the "paired"
     * test used by every network path.
     */
    private var serverUrl: String? = null
    private var token: String? = null
    private var projectName: String? = null

    // Auto-update polling (30s). Only runs while the activity is visible.
    private val autoCheckIntervalMs = 30_000L
    /**
     * The currently scheduled check runnable, kept so stopAutoCheckTimer can remove it; null while
     * no loop is scheduled.
     */
    private var autoCheckTimer: Runnable? = null

    // In-app logs polling.
    private val logsIntervalMs = 2_000L
    /**
     * Same role as autoCheckTimer, for the logs loop.
     */
    private var logsTimer: Runnable? = null
    /**
     * Records that the user pressed Start, separately from whether logsTimer is scheduled; onPause
     * removes the timer but keeps this flag so onResume can restart polling.
     */
    private var logsStreaming = false

    // Views
    private lateinit var statusText: TextView
    private lateinit var pairSection: LinearLayout
    private lateinit var connectedSection: LinearLayout
    private lateinit var pairingCodeInput: EditText
    private lateinit var scanQrButton: Button
    private lateinit var pairButton: Button
    private lateinit var checkUpdateButton: Button
    private lateinit var installButton: Button
    private lateinit var forgetButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var updateBanner: LinearLayout
    private lateinit var toggleLogsButton: Button
    private lateinit var logsText: TextView

    // Launcher for the QR Code Scanner (zxing-android-embedded).
    private val qrScanLauncher: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
            // Populate the input box and pair.
            pairingCodeInput.setText(result.contents)
            // The scanned text goes through the same decode and validation as pasted text; a
            // cancelled scan yields null contents and changes nothing.
            handlePair()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // MODE_PRIVATE keeps the stored token readable only by this app's user ID.
        prefs = getSharedPreferences("companion", MODE_PRIVATE)

        statusText = findViewById(R.id.statusText)
        pairSection = findViewById(R.id.pairSection)
        connectedSection = findViewById(R.id.connectedSection)
        pairingCodeInput = findViewById(R.id.pairingCodeInput)
        scanQrButton = findViewById(R.id.scanQrButton)
        pairButton = findViewById(R.id.pairButton)
        checkUpdateButton = findViewById(R.id.checkUpdateButton)
        installButton = findViewById(R.id.installButton)
        forgetButton = findViewById(R.id.forgetButton)
        progressBar = findViewById(R.id.progressBar)
        progressText = findViewById(R.id.progressText)
        updateBanner = findViewById(R.id.updateBanner)
        toggleLogsButton = findViewById(R.id.toggleLogsButton)
        logsText = findViewById(R.id.logsText)

        // Check button passes userInitiated = true, the only path that shows progress text and
        // failure toasts for a check.
        scanQrButton.setOnClickListener { launchQrScanner() }
        pairButton.setOnClickListener { handlePair() }
        checkUpdateButton.setOnClickListener { handleCheckForUpdate(userInitiated = true) }
        installButton.setOnClickListener { handleDownloadAndInstall() }
        forgetButton.setOnClickListener { handleForget() }
        toggleLogsButton.setOnClickListener { toggleLogsStream() }

        // Must run after the views are bound because it updates them; the first update check is
        // left to onResume, which follows onCreate.
        loadSavedPairing()
    }

    override fun onResume() {
        super.onResume()
        // While unpaired, neither the check loop nor log polling starts.
        if (serverUrl != null && token != null) {
            // Do an immediate check on resume so a freshly-built APK shows up
            // without waiting for the first timer tick.
            handleCheckForUpdate(userInitiated = false)
            startAutoCheckTimer()
            // Restart logs polling if the user had it running when we left.
            if (logsStreaming) resumeLogsPolling()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stop the loop while the activity is not visible.
        stopAutoCheckTimer()
        // Pauses instead of stopping the stream, so logsStreaming survives for onResume.
        pauseLogsPolling()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Let the worker thread end once any request in flight is done.
        executor.shutdown()
    }

    private fun launchQrScanner() {
        // Restricts the scanner to QR codes only; with the beep off and orientation locked, the
        // scan screen stays in one orientation.
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Point the camera at the QR code in the web app")
            setBeepEnabled(false)
            setOrientationLocked(true)
        }
        qrScanLauncher.launch(options)
    }

    private fun startAutoCheckTimer() {
        // Removing any earlier runnable first keeps at most one loop scheduled, e.g. when
        // handlePair starts one while onResume's loop already runs.
        stopAutoCheckTimer()
        val runnable = object : Runnable {
            override fun run() {
                // Background check: only surface an "update available" banner,
                // never force an install prompt on the user.
                handleCheckForUpdate(userInitiated = false)
                // The runnable reschedules itself, so ticks repeat every 30 s until removed; each
                // tick only queues a request, and the result arrives later via a post.
                mainHandler.postDelayed(this, autoCheckIntervalMs)
            }
        }
        autoCheckTimer = runnable
        mainHandler.postDelayed(runnable, autoCheckIntervalMs)
    }

    private fun stopAutoCheckTimer() {
        // Only the pending tick is dropped; a check already handed to the executor still completes
        // and updates the views.
        autoCheckTimer?.let { mainHandler.removeCallbacks(it) }
        autoCheckTimer = null
    }

    // --- Pairing ---------------------------------------------------------

    private fun loadSavedPairing() {
        serverUrl = prefs.getString(KEY_SERVER_URL, null)
        token = prefs.getString(KEY_TOKEN, null)
        projectName = prefs.getString(KEY_PROJECT_NAME, null)
        updateUiForPairingState()
    }

    private fun updateUiForPairingState() {
        // Example: url and token stored but no name gives "Connected to "null"", though handlePair
        // always stores a name.
        val paired = serverUrl != null && token != null
        pairSection.visibility = if (paired) View.GONE else View.VISIBLE
        connectedSection.visibility = if (paired) View.VISIBLE else View.GONE
        statusText.text = if (paired) "Connected to \"$projectName\"" else getString(R.string.status_not_paired)
        // Both are hidden on every state change; the next successful check decides again whether
        // to show them.
        installButton.visibility = View.GONE
        updateBanner.visibility = View.GONE
        progressText.text = ""
    }

    private fun handlePair() {
        val raw = pairingCodeInput.text.toString().trim()
        if (raw.isEmpty()) {
            toast("Scan the QR code or paste the pairing code first.")
            return
        }
        try {
            // Decode the base64 payload (JSON: {url, token, name})
            val decoded = Base64.decode(raw, Base64.DEFAULT).toString(Charsets.UTF_8)
            val json = JSONObject(decoded)

            val url = json.getString("url")
            val tok = json.getString("token")
            val name = json.optString("name", "app")

            // apply() writes in the background, so the fields are set directly below for immediate
            // use. Removing last_build_version makes the stored value read as -1, so any build on
            // the new server counts as newer.
            prefs.edit()
                .putString(KEY_SERVER_URL, url)
                .putString(KEY_TOKEN, tok)
                .putString(KEY_PROJECT_NAME, name)
                .remove(KEY_LAST_BUILD_VERSION) // fresh pairing -> nothing installed yet
                .apply()

            serverUrl = url
            token = tok
            projectName = name
            pairingCodeInput.setText("")
            updateUiForPairingState()
            toast("Connected to \"$name\"")
            // Immediate check for the new server, then the 30 s loop.
            handleCheckForUpdate(userInitiated = false)
            startAutoCheckTimer()
        } catch (e: Exception) {
            toast("That doesn't look like a valid pairing code.")
        }
    }

    private fun handleForget() {
        stopAutoCheckTimer()
        stopLogsStream()
        // clear() drops every key, including both build numbers.
        prefs.edit().clear().apply()
        serverUrl = null
        token = null
        projectName = null
        // Dropped so the Install button cannot download from the forgotten server.
        pendingDownloadUrl = null
        logsText.text = "No logs yet."
        updateUiForPairingState()
    }

    // --- Update check ----------------------------------------------------

    private var pendingDownloadUrl: String? = null

    private fun handleCheckForUpdate(userInitiated: Boolean) {
        // Returns silently when unpaired, even for a manual tap.
        val base = serverUrl ?: return
        val tok = token ?: return

        if (userInitiated) {
            setBusy(true, "Checking for updates...")
        }

        executor.execute {
            try {
                val sep = when {
                    base.endsWith("?") -> ""
                    base.contains("?") -> "&"
                    else -> "?"
                }
                val checkUrl = "$base${sep}device_check=1&token=${Uri.encode(tok)}"
                val conn = URL(checkUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                val code = conn.responseCode
                // A non-2xx reply is still read through errorStream so the server's JSON message
                // can be shown. If no stream exists, "{}" parses to an object with no status and
                // the check is treated as failed.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
                conn.disconnect()

                // A non-JSON body throws here and ends in the catch below, reported as "Could not
                // reach the server".
                val json = JSONObject(responseText)

                mainHandler.post {
                    if (userInitiated) setBusy(false, "")

                    // Failed background checks change nothing visible; only a manual check shows
                    // the server's message.
                    if (json.optString("status") != "success") {
                        if (userInitiated) toast(json.optString("message", "Check failed."))
                        return@post
                    }
                    val hasBuild = json.optBoolean("has_build", false)
                    if (!hasBuild) {
                        if (userInitiated) {
                            progressText.text = "No build available on the server yet."
                            installButton.visibility = View.GONE
                        }
                        updateBanner.visibility = View.GONE
                        return@post
                    }

                    // A missing build_version reads as 0, which still beats the -1 default when
                    // nothing has been recorded yet.
                    val buildVersion = json.optLong("build_version", 0L)
                    val lastInstalled = prefs.getLong(KEY_LAST_BUILD_VERSION, -1L)

                    // Build the download URL up front.
                    pendingDownloadUrl = "$base${if (base.contains("?")) "&" else "?"}" +
                            "device_download=1&token=${Uri.encode(tok)}"

                    // Example: build 7 against last-installed 5 shows the banner, and 7 against 7
                    // hides it; the Install button stays visible either way, so the current build
                    // can be fetched again.
                    val newer = buildVersion > lastInstalled
                    updateBanner.visibility = if (newer) View.VISIBLE else View.GONE
                    installButton.visibility = View.VISIBLE

                    if (userInitiated) {
                        progressText.text = if (newer) {
                            "New build available" + (if (json.optBoolean("is_signed", false)) " (signed)." else " (unsigned).")
                        } else {
                            "Up to date."
                        }
                    }

                    // Remember the version being offered so, after a successful download,
                    // we can record it as installed. (The user still sees an explicit
                    // system install prompt — we never install silently.)
                    prefs.edit().putLong(KEY_PENDING_BUILD_VERSION, buildVersion).apply()
                }
            } catch (e: Exception) {
                // Timeouts, malformed URLs and non-JSON bodies all end here; background checks
                // fail without any message.
                mainHandler.post {
                    if (userInitiated) {
                        setBusy(false, "")
                        toast("Could not reach the server: ${e.message}")
                    }
                }
            }
        }
    }

    // --- Download + install ----------------------------------------------

    private fun handleDownloadAndInstall() {
        // Nothing happens until a check has found a build.
        val url = pendingDownloadUrl ?: return

        // From Android 8.0 each app needs the user's "install unknown apps" permission for the
        // installer intent to work, so the user is sent to settings and must tap Install again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            toast("Allow \"Install unknown apps\" for this app, then tap Install again.")
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                // A "package:" URI opens the settings page for this app only.
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
            return
        }

        setBusy(true, "Downloading...")

        executor.execute {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000

                // contentLength is -1 when the server sends no length; the total > 0 test then
                // skips percentage updates.
                val total = conn.contentLength.toLong()
                // Inside the app cache; FileProvider.getUriForFile in installApk throws if the
                // provider's configured paths do not cover this directory.
                val downloadsDir = File(cacheDir, "downloads").apply { mkdirs() }
                // A fixed name, so each download overwrites the previous APK.
                val apkFile = File(downloadsDir, "latest.apk")

                conn.inputStream.use { input ->
                    FileOutputStream(apkFile).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var downloaded = 0L
                        var read: Int
                        // read returns -1 at end of stream; also() stores the byte count for the
                        // write and the running total.
                        while (input.read(buffer).also { read = it } != -1) {
                            output.write(buffer, 0, read)
                            downloaded += read
                            if (total > 0) {
                                // Multiplying before dividing avoids truncating to 0: 524288 bytes
                                // of 2097152 gives 52428800 / 2097152 = 25. A progress post is
                                // queued for every buffer read.
                                val pct = ((downloaded * 100) / total).toInt()
                                mainHandler.post {
                                    progressBar.progress = pct
                                    progressText.text = "Downloading... $pct%"
                                }
                            }
                        }
                    }
                }
                conn.disconnect()

                mainHandler.post {
                    // Hides the bar and resets its progress while leaving "Installing..." as the
                    // message.
                    setBusy(false, "Installing...")
                    // Mark this version as installed locally so the banner
                    // disappears for this build.
                    val pending = prefs.getLong(KEY_PENDING_BUILD_VERSION, -1L)
                    // A pending value exists only after a successful check. It is recorded as
                    // installed once the download finishes, before the user acts on the system
                    // installer prompt.
                    if (pending >= 0) {
                        prefs.edit().putLong(KEY_LAST_BUILD_VERSION, pending).apply()
                    }
                    updateBanner.visibility = View.GONE
                    installApk(apkFile)
                }
            } catch (e: Exception) {
                // A failed download leaves last-installed unchanged, so the banner stays up for
                // that build.
                mainHandler.post {
                    setBusy(false, "")
                    toast("Download failed: ${e.message}")
                }
            }
        }
    }

    private fun installApk(apkFile: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Grants the installer read access to this one content URI; NEW_TASK lets the
            // installer start in its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            toast("Could not open the installer: ${e.message}")
        }
    }

    // --- In-app logs streaming -------------------------------------------

    private fun toggleLogsStream() {
        if (logsStreaming) stopLogsStream() else startLogsStream()
    }

    private fun startLogsStream() {
        // Unpaired: the flag and the button label stay unchanged.
        if (serverUrl == null || token == null) return
        logsStreaming = true
        toggleLogsButton.text = "Pause"
        resumeLogsPolling()
    }

    private fun stopLogsStream() {
        logsStreaming = false
        toggleLogsButton.text = "Start"
        pauseLogsPolling()
    }

    private fun resumeLogsPolling() {
        // Removing the old runnable first keeps only one logs loop, even on repeated resumes.
        pauseLogsPolling()
        // One fetch now, then one every 2 s through the self-rescheduling runnable.
        fetchLogsOnce()
        val runnable = object : Runnable {
            override fun run() {
                fetchLogsOnce()
                mainHandler.postDelayed(this, logsIntervalMs)
            }
        }
        logsTimer = runnable
        mainHandler.postDelayed(runnable, logsIntervalMs)
    }

    private fun pauseLogsPolling() {
        logsTimer?.let { mainHandler.removeCallbacks(it) }
        logsTimer = null
    }

    private fun fetchLogsOnce() {
        val base = serverUrl ?: return
        val tok = token ?: return

        executor.execute {
            try {
                // Simpler separator than the check URL: "?" unless the base already has a query.
                val sep = if (base.contains("?")) "&" else "?"
                val url = "$base${sep}device_logs=1&token=${Uri.encode(tok)}"
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000

                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
                conn.disconnect()

                val json = JSONObject(responseText)
                // On a non-success reply or a missing "lines" array the current log text stays as
                // it is.
                if (json.optString("status") != "success") return@execute

                val lines = json.optJSONArray("lines") ?: return@execute
                val sb = StringBuilder()
                for (i in 0 until lines.length()) {
                    // Each array entry becomes one line, so sb is empty only when the array is
                    // empty.
                    sb.append(lines.optString(i)).append("\n")
                }

                mainHandler.post {
                    // An empty array from a successful reply resets the view to the placeholder.
                    logsText.text = if (sb.isEmpty()) "No logs yet." else sb.toString()
                }
            } catch (e: Exception) {
                // Failures are ignored silently; the next poll tries again.
            }
        }
    }

    // --- Helpers ---------------------------------------------------------

    private fun setBusy(busy: Boolean, message: String) {
        // Disabling both buttons while busy blocks starting a second check or download from the
        // UI, though timer checks still run.
        progressBar.visibility = if (busy) View.VISIBLE else View.GONE
        checkUpdateButton.isEnabled = !busy
        installButton.isEnabled = !busy
        // An empty message keeps the current text, so callers pass "" when the result handler sets
        // its own text afterwards.
        if (message.isNotEmpty()) progressText.text = message
        // Resets the bar so the next download starts from 0.
        if (!busy) progressBar.progress = 0
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Preference keys; handleForget clears all of them at once with clear().
         */
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_PROJECT_NAME = "project_name"
        private const val KEY_LAST_BUILD_VERSION = "last_build_version"
        private const val KEY_PENDING_BUILD_VERSION = "pending_build_version"
    }
}
