package com.seldavex.companion

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Lets the activity's background requests finish and their results reach the screen. */
fun settle(activity: MainActivity) {
    val field = MainActivity::class.java.getDeclaredField("executor").apply { isAccessible = true }
    repeat(3) {
        (field.get(activity) as ExecutorService).submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Starts the app under Robolectric as its user starts it and stands in for the user's finger and the
 * device's settings. Steps (the system property "steps"): `paste:CODE` pastes a pairing code,
 * `allow-unknown-apps` allows "Install unknown apps" for the app, any other word taps the view with
 * that id. After the start and each step it prints what the screen shows. Not run by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Phone {
    private var lastToast: Toast? = null

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity, "start")
        for (step in System.getProperty("steps", "").split(" ").filter { it.isNotEmpty() }) {
            when {
                step.startsWith("paste:") ->
                    activity.findViewById<EditText>(R.id.pairingCodeInput)!!.setText(step.removePrefix("paste:"))
                step == "allow-unknown-apps" -> shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
                else -> activity.findViewById<View>(R.id::class.java.getField(step).getInt(null))!!.performClick()
            }
            show(activity, step.take(40))
        }
    }

    private fun show(activity: MainActivity, step: String) {
        settle(activity)
        println("== $step")
        printTexts(activity.window.decorView)
        val toast = ShadowToast.getLatestToast()
        if (toast != null && toast !== lastToast) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        lastToast = toast
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: break
            println("  started: ${intent.action} ${intent.data} ${intent.type ?: ""}")
            if (intent.data?.scheme == "content") {
                val bytes = activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
                val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                println("  it reads ${bytes.size} bytes, sha256 $sha")
            }
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text.trimEnd().toString().prependIndent("  "))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("steps", args.joinToString(" "))
            val result = JUnitCore.runClasses(Phone::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
