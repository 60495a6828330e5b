// The start: runs the app as a phone would, under Robolectric, and plays its Dart side from the
// file of calls that -Dcalls names (README: "Start"). Not a test: `mvn test` leaves it out.
package com.example.butterfly.host

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val host = PhoneHost()
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"), 3)
            when (words[0]) {
                "lock" -> {
                    val lock = line.split(Regex("\\s+"))
                    LockStandIn(lock[1], lock[2], lock[3], lock[4] == "locked", lock[5].toInt(), lock[6].toInt())
                    println("= ${lock[1]} lock at ${lock[2]}, ${lock[4]}")
                }
                "view" -> {
                    host.createView(words[1], words.getOrNull(2)?.let(::fromJson))
                    println("= view ${words[1]} made; its channel: com.dropmobility.development/${words[1]}/${host.lastViewId}")
                }
                else -> {
                    println("> $line")
                    val reply = host.send(words[0], words[1], words.getOrNull(2)?.let(::fromJson))
                    while (true) {
                        val started = host.returnFromStartedActivity() ?: break
                        println("  ${started.component?.className} ran and finished")
                    }
                    println("< " + when {
                        !reply.answered -> "(no reply yet)"
                        reply.errorCode != null -> "error ${reply.errorCode}: ${reply.value}"
                        else -> reply.value
                    })
                }
            }
        }
    }

    private fun fromJson(text: String): Any? = plain(JSONTokener(text).nextValue())

    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }
}
