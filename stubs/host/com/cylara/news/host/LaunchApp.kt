/*
 * The start: `mvn -q test -Dtest=LaunchApp`. Starts the content server stand-in, launches the manifest's
 * launcher activity as Android would (or -Dlaunch.intent=URI), follows each activity the app starts, and
 * after each step prints the visible screen and writes target/screens/NN.png. Options:
 *   -Dlaunch.intent=URI        an intent URI for the launcher activity (a deep link)
 *   -Dlaunch.push=K=V&K=V      instead of the launch: a push message with that data (values %-encoded)
 *                              arrives while the app is closed and its notification is tapped
 *   -Dlaunch.steps=a;b;...     tap:TEXT, tap:#id, type:#id=TEXT, scroll:#id, back, wait:SECONDS, launcher,
 *                              launcher:URI (the app started again with a link),
 *                              close (leave the app), push:K=V&K=V (a push arrives), notification (tap it)
 *   -Dlaunch.deny=P1,P2        runtime permissions answered "Deny" when asked (others: "Allow")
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
import java.net.URLDecoder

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
        val intent = System.getProperty("launch.intent")?.takeIf { it.isNotBlank() }?.let { linkIntent(driver, it) }
            ?: driver.launcherIntent()
        val push = System.getProperty("launch.push")?.takeIf { it.isNotBlank() }
        if (push != null) {
            println("== push $push")
            driver.push(pushData(push))
            driver.tapNotification()
        } else {
            println("== launching $intent")
            driver.launch(intent)
        }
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
                step.startsWith("launcher:") -> driver.launch(linkIntent(driver, arg))
                step == "close" -> { driver.closeAll(); driver.settle() }
                step.startsWith("push:") -> driver.push(pushData(arg))
                step == "notification" -> driver.tapNotification()
                else -> error("unknown step: $step")
            }
            show(driver, step)
        }
        driver.closeAll()
        ContentServer.stop()
    }

    /** The launcher activity started with [uri], as a link or an intent URI. */
    private fun linkIntent(driver: AppDriver, uri: String): Intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).apply {
        if (component == null && action == null) action = Intent.ACTION_VIEW
        if (data == null && !uri.startsWith("intent:")) data = Uri.parse(uri)
        component = driver.launcherIntent().component
    }

    private fun pushData(spec: String): Map<String, String> = spec.split("&").filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun show(driver: AppDriver, step: String) {
        shot++
        println("\n## step $shot: $step")
        print(driver.screen())
        val file = File("target/screens/%02d.png".format(shot)).absoluteFile
        driver.screenshot(file)
        println("== screenshot $file")
    }
}
