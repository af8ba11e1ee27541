/*
 * Runs the app under Robolectric for a person at a terminal, with the activation stand-in and the
 * stand-in camera of stubs/; not part of the app. stubs/run-app starts it. Commands come from
 * standard input, one a line: tap <view id name>, type <text>, press <button text>, grant, deny,
 * locale <language tag>, wait <seconds>, screen, shot <file.png>, quit.
 */
package com.elberex.phone

import android.os.Environment
import com.elberex.activation.ActivationServer
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PhoneSession {
    @Test
    fun run() {
        ActivationServer(setOf(System.getProperty("activation.invite", "welcome"))).start()
        // A config.json given to run-app is put where a user puts it: cvn-camera/ on the storage.
        System.getProperty("config.json").orEmpty().ifEmpty { null }?.let {
            File(Environment.getExternalStorageDirectory(), "cvn-camera").apply { mkdirs() }.resolve("config.json").writeBytes(File(it).readBytes())
        }
        val phone = Phone().launch()
        println("The app is running. Commands: tap, type, press, grant, deny, locale, wait, screen, shot, quit")
        while (true) {
            val line = readlnOrNull()?.trim() ?: break
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            try {
                when (command) {
                    "tap" -> phone.tap(argument)
                    "type" -> phone.type(argument)
                    "press" -> phone.press(argument)
                    "grant", "deny" -> phone.answerPermission(command == "grant")
                    "locale" -> phone.locale(argument)
                    "wait" -> phone.wait((argument.toDouble() * 1000).toLong())
                    "screen" -> print(phone.screen())
                    "shot" -> phone.shot(File(argument))
                    "quit" -> break
                    "" -> {}
                    else -> println("Unknown command: $command")
                }
            } catch (error: Exception) {
                println("Could not $line: ${error.message}")
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(PhoneSession::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
