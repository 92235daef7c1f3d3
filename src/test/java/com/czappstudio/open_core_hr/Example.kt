package com.czappstudio.open_core_hr

import com.google.android.gms.location.DetectedActivity
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: runs MainActivity under Robolectric and plays a script, one step a line, printing
 * one line for each step's reply. Run it with README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val script = File(checkNotNull(System.getProperty("script")) { "give the script with -Dscript=<file>" })
        val host = Host(System.getProperty("port", "8787").toInt(), System.getProperty("token", Host.TOKEN)).start()
        val waiting = mutableListOf<Pair<String, Host.Reply>>()
        try {
            for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val step = line.substringBefore(' ')
                val rest = line.substringAfter(' ', "").trim()
                val args = if (rest.startsWith("{")) JSONObject(rest) else JSONObject()
                val reply: Any = when (step) {
                    "update" -> host.call(rest, null, Host.UPDATE)
                    "grant" -> host.grant(*rest.split(' ').toTypedArray()).let { "granted" }
                    "fix" -> host.fix(
                        args.getDouble("latitude"), args.getDouble("longitude"), args.getDouble("accuracy").toFloat(),
                        if (args.has("speed")) args.getDouble("speed").toFloat() else null, args.optLong("age_ms"),
                    ).let { "delivered" }
                    "motion" -> "delivered to ${host.motion(DetectedActivity::class.java.getField(rest).getInt(null))}"
                    "tap-end" -> host.tapEnd().let { "tapped" }
                    "wait" -> host.passTime(rest.toLong()).let { "waited" }
                    "records" -> host.records()
                    else -> host.call(step, args)
                }
                val name = if (step == "update") "update $rest" else step
                println("$name -> $reply")
                if (reply is Host.Reply && !reply.done) waiting += name to reply
                waiting.filter { it.second.done }.forEach { (method, late) ->
                    println("$method -> $late")
                    waiting.remove(method to late)
                }
            }
        } finally {
            host.stop()
        }
    }
}
