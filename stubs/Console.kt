/*
 * The start: stands in for the glasses, so that a person can use the real MainActivity and Watch
 * from a console under Robolectric. It runs the model stand-in (ModelServer.kt) at the address
 * that the setting names, launches the app and reads commands, one a line, from standard input:
 *   tap | next | prev | back | hold      touchpad gestures
 *   say <words>                          the recognizer hears the words
 *   see <caption>                        the camera faces a new scene
 *   wait <seconds> | turn <degrees>      time passes, the head turns
 *   at <lat> <lon> | restart             the device's location; a reboot
 * After each it prints the lens screen where it changed, and what the app spoke and beeped.
 * The phone page's server stays reachable on 127.0.0.1:8730 while it waits for input.
 * Run it with stubs/start; mvn test doesn't run it.
 */
package com.garritec.recall

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Glasses.LensCamera::class])
class Console {

    private var shown = emptyList<String>()
    private var said = 0
    private var beeped = 0

    @Test
    fun run() {
        val glasses = Glasses()
        val model = ModelServer(URL(glasses.app.getString(R.string.model_url)).port)
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            input.put("\u0000")
        }
        glasses.launch()
        show(glasses)
        while (true) {
            val line = input.poll(100, TimeUnit.MILLISECONDS)?.trim()
            if (line == "\u0000") break
            val word = line?.substringBefore(' ') ?: ""
            val rest = line?.substringAfter(' ', "") ?: ""
            val numbers = rest.split(' ').mapNotNull { it.toDoubleOrNull() }
            when (word) {
                "" -> glasses.settle()
                "tap" -> glasses.tap()
                "next" -> glasses.next()
                "prev" -> glasses.prev()
                "back" -> glasses.back()
                "hold" -> glasses.hold()
                "say" -> glasses.say(rest)
                "see" -> glasses.see(rest)
                "wait" -> glasses.wait(numbers.firstOrNull() ?: 1.0)
                "turn" -> glasses.turn(numbers.firstOrNull() ?: 30.0)
                "at" -> if (numbers.size == 2) glasses.at(numbers[0], numbers[1])
                "restart" -> glasses.restart()
                else -> println("? tap next prev back hold | say <words> | see <caption> | wait <s> | turn <deg> | at <lat> <lon> | restart")
            }
            if (glasses.activity.isFinishing) { println("(the app has closed)"); break }
            show(glasses)
        }
        model.stop()
    }

    private fun show(glasses: Glasses) {
        val screen = glasses.screen()
        if (screen != shown) {
            shown = screen
            println("┌ " + screen[0])
            println("│ " + screen[1])
            screen[2].lines().filter { it.isNotEmpty() }.forEach { println("│   $it") }
            if (screen[3].isNotEmpty()) println("│ [${screen[3]}]")
            println("└ " + screen[4])
        }
        glasses.spoken().drop(said).forEach { println("🔊 $it") }
        said = glasses.spoken().size
        val tones = ShadowToneGenerator.getPlayedTones()
        tones.drop(beeped).forEach { println(if (it.duration().toMillis() >= 300) "♪ 삐" else "♪ 틱") }
        beeped = tones.size
    }
}
