/*
 * The start: `mvn -q test -Dtest=LaunchApp`. Starts the content server stand-in, launches the manifest's
 * launcher activity as Android would (or -Dlaunch.intent=URI), follows each activity the app starts, and
 * after each step prints the visible screen and writes target/screens/NN.png. Options:
 *   -Dlaunch.intent=URI        an intent URI for the launcher activity (a deep link)
 *   -Dlaunch.steps=a;b;...     tap:TEXT, tap:#id, type:#id=TEXT, scroll:#id, back, wait:SECONDS, launcher
 *   -Dlaunch.deny=P1,P2        permissions answered "Deny" (all others are allowed)
 *   -Dlaunch.location=LAT,LON  the device's location fix
 * Not matched by surefire's default includes, so the test run skips it.
 */
package com.cylara.news.host

import android.content.Intent
import android.net.Uri
import com.cylara.news.server.ContentServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    private var shot = 0

    @Test
    fun launch() {
        ContentServer.start()
        DeviceLocation.latLon = System.getProperty("launch.location")?.takeIf { it.isNotBlank() }
        val denied = System.getProperty("launch.deny").orEmpty().split(",").map { it.trim() }
            .filter { it.isNotEmpty() }.map { if ('.' in it) it else "android.permission.$it" }.toSet()
        val driver = AppDriver(denied)
        val intent = System.getProperty("launch.intent")?.takeIf { it.isNotBlank() }?.let { uri ->
            Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).apply {
                if (component == null && action == null) action = Intent.ACTION_VIEW
                if (data == null && !uri.startsWith("intent:")) data = Uri.parse(uri)
                component = driver.launcherIntent().component
            }
        } ?: driver.launcherIntent()
        println("== launching $intent")
        driver.launch(intent)
        show(driver, "launch")
        for (step in System.getProperty("launch.steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val arg = step.substringAfter(':', "")
            when {
                step.startsWith("tap:") -> driver.tap(arg)
                step.startsWith("type:") -> driver.type(arg.substringBefore('='), arg.substringAfter('='))
                step.startsWith("scroll:") -> driver.scroll(arg)
                step == "back" -> driver.back()
                step.startsWith("wait:") -> driver.settle(quietMs = (arg.toDouble() * 1000).toLong(), maxMs = (arg.toDouble() * 1000).toLong() + 20000)
                step == "launcher" -> driver.launch()
                else -> error("unknown step: $step")
            }
            show(driver, step)
        }
        driver.closeAll()
        ContentServer.stop()
    }

    private fun show(driver: AppDriver, step: String) {
        shot++
        println("\n## step $shot: $step")
        print(driver.screen())
        val file = File("target/screens/%02d.png".format(shot)).absoluteFile
        driver.screenshot(file)
        println("== screenshot $file")
    }
}
