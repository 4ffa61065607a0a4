/*
 * The device's part of the start: acts as Android would around the app under Robolectric. It launches
 * activities from intents, follows each activity and service that the app starts, finishes what the app
 * finishes, grants the install-time permissions and answers each runtime permission request as a user
 * tapping Allow would (Deny for those denied), reports each page that a web view loads as started and
 * finished, lets the main looper and the app's background work settle, and reads or taps the visible
 * screen. It holds no logic of the app.
 * Used by LaunchApp and by the tests.
 */
package com.cylara.news.host

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

class AppDriver(private val denied: Set<String> = emptySet()) {
    val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val answered = HashSet<Any>()
    private val prepared = HashSet<Pair<Int, String>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var serviceStarts = 0
    private val pages = java.util.WeakHashMap<WebView, String>()
    private val pageTexts = java.util.WeakHashMap<WebView, String>()

    /** The platform media players that prepared the app's video views, oldest first. */
    val mediaPlayers = ArrayList<MediaPlayer>()

    val current: Activity? get() = stack.lastOrNull()?.get()

    init {
        // The VM is Android's: Retrofit then hands its callbacks to the main thread, as on a device.
        System.setProperty("java.vm.name", "Dalvik")
        // Install-time permissions are granted; runtime (dangerous) ones stay ungranted until the app asks.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        // The fixed list grants every other dangerous permission at install, unlike Android, which
        // also asks at runtime for others such as contacts or notifications.
        shadowOf(app).grantPermissions(*(info.requestedPermissions ?: emptyArray()).filter { !isRuntime(it) }.toTypedArray())
    }

    /** The manifest's launcher activity, as a tap on the app's icon starts it. */
    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Starts [intent] (a new task, as from the launcher or a link) and settles. */
    fun launch(intent: Intent = launcherIntent()): Activity? {
        closeAll()
        start(intent)
        settle()
        return current
    }

    /** Leaves the app: every open activity is finished and destroyed. */
    fun closeAll() {
        while (stack.isNotEmpty()) destroy(stack.removeAt(stack.size - 1))
    }

    private fun start(intent: Intent) {
        val component = intent.component ?: intent.resolveActivity(app.packageManager)
        if (component == null || component.packageName != app.packageName) {
            println("== outside the app: $intent")
            return
        }
        val flags = intent.flags
        if (flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) closeAll()
        if (flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val at = stack.indexOfLast { it.get().javaClass.name == component.className }
            if (at >= 0) while (stack.size > at) destroy(stack.removeAt(stack.size - 1))
        }
        current?.let { stack.last().pause().stop() }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(component.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(cls, Intent(intent).setComponent(component))
        // Only the first activity of the app's task is its root.
        shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty())
        stack.add(controller)
        controller.setup()
    }

    private fun destroy(controller: ActivityController<out Activity>) {
        val activity = controller.get()
        if (!activity.isDestroyed) {
            runCatching { controller.pause() }
            runCatching { controller.stop() }
            controller.destroy()
        }
    }

    /**
     * Runs the main looper and waits for background work until nothing has happened for [quietMs],
     * or [maxMs] have passed; meanwhile follows started and finished activities and answers
     * permission requests. Android's clock keeps step with the real one meanwhile, so delayed work
     * (postDelayed, timers) runs when it is due.
     */
    fun settle(quietMs: Long = 600, maxMs: Long = 20000) {
        val end = System.currentTimeMillis() + maxMs
        var quietSince = System.currentTimeMillis()
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val looper = shadowOf(Looper.getMainLooper())
            var busy = !looper.isIdle
            looper.idle()
            val now = System.currentTimeMillis()
            looper.idleFor(Duration.ofMillis(now - last))
            last = now
            busy = followActivities() || busy
            busy = followServices() || busy
            reportImportance()
            busy = reportPages() || busy
            busy = prepareVideos() || busy
            busy = answerPermissions() || busy
            busy = backgroundBusy() || busy
            if (busy) quietSince = System.currentTimeMillis()
            else if (System.currentTimeMillis() - quietSince >= quietMs) return
            Thread.sleep(25)
        }
    }

    /**
     * The platform player's part: a video view given a stream prepares it (a minute and a half long,
     * as the stand-in server holds no media) and tells the view's prepared listener, as a device does.
     */
    private fun prepareVideos(): Boolean {
        var changed = false
        for (view in views(current?.window?.decorView).filterIsInstance<VideoView>()) {
            val shadow = shadowOf(view)
            val uri = shadow.videoURIString ?: continue
            if (!prepared.add(System.identityHashCode(view) to uri)) continue
            val listener = shadow.onPreparedListener ?: continue
            // Every stream gets the same 95-second duration, unlike a real player, which reads it
            // from the media.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), ShadowMediaPlayer.MediaInfo(95000, 0))
            val player = MediaPlayer()
            player.setDataSource(uri)
            player.prepare()
            mediaPlayers.add(player)
            listener.onPrepared(player)
            changed = true
        }
        return changed
    }

    /** As Android reports it: the app's process is in the foreground while one of its activities is open. */
    private fun reportImportance() {
        val info = ActivityManager.RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), arrayOf(app.packageName))
        info.importance = if (stack.isNotEmpty()) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
    }

    /**
     * A push message from the push service, as Firebase hands it on: to the app's service for
     * com.google.firebase.MESSAGING_EVENT (from the manifest), on a fresh instance; then settles.
     */
    fun push(data: Map<String, String>) {
        reportImportance()
        val resolved = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).first()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(resolved.serviceInfo.name) as Class<out Service>
        val service = Robolectric.buildService(cls).create().get()
        cls.getMethod("onMessageReceived", RemoteMessage::class.java)
            .invoke(service, RemoteMessage.Builder("push@fcm.googleapis.com").setData(data).build())
        settle()
    }

    /** The user tapping the newest posted notification: its content intent is sent; then settles. */
    fun tapNotification() {
        val manager = app.getSystemService(NotificationManager::class.java)
        val posted = manager.activeNotifications.maxByOrNull { it.postTime } ?: error("no notification posted")
        posted.notification.contentIntent.send()
        if (posted.notification.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(posted.tag, posted.id)
        settle()
    }

    private fun followActivities(): Boolean {
        var changed = false
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            start(next)
            changed = true
        }
        while (stack.isNotEmpty() && stack.last().get().isFinishing) {
            val finished = stack.removeAt(stack.size - 1).also { destroy(it) }.get()
            stack.lastOrNull()?.let { below ->
                // The result goes back to the activity that started this one for a result.
                runCatching {
                    shadowOf(below.get()).receiveResult(finished.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
                }
                below.start(); below.resume()
            }
            changed = true
        }
        return changed
    }

    /** A background thread is at work in the app's code or in OkHttp (a request, a database write), not waiting. */
    private fun backgroundBusy(): Boolean = Thread.getAllStackTraces().any { (thread, stack) ->
        thread !== Thread.currentThread() && (thread.state == Thread.State.RUNNABLE || thread.state == Thread.State.BLOCKED) &&
            stack.any { frame ->
                val name = frame.className
                name.startsWith("okhttp3.") || (name.startsWith("com.cylara.news.") &&
                    !name.startsWith("com.cylara.news.host.") && !name.startsWith("com.cylara.news.server."))
            }
    }

    /** Android's runtime permissions (location, storage, camera, microphone); Robolectric knows no platform permission. */
    private fun isRuntime(permission: String): Boolean = permission.removePrefix("android.permission.") in setOf(
        "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION", "READ_EXTERNAL_STORAGE",
        "WRITE_EXTERNAL_STORAGE", "CAMERA", "RECORD_AUDIO")

    /** The user answers the app's permission request: Allow grants each one, Deny (those denied) leaves it ungranted. */
    private fun answerPermissions(): Boolean {
        val activity = current ?: return false
        val request = shadowOf(activity).lastRequestedPermission ?: return false
        if (!answered.add(request)) return false
        val results = request.requestedPermissions.map {
            if (it in denied) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
        }.toIntArray()
        println("== permission asked: " + request.requestedPermissions.indices.joinToString {
            request.requestedPermissions[it].substringAfterLast('.') + if (results[it] == PackageManager.PERMISSION_GRANTED) " Allow" else " Deny"
        })
        // Fine location includes coarse.
        val granted = request.requestedPermissions.filter { it !in denied }
        shadowOf(app).grantPermissions(*(granted + if (Manifest.permission.ACCESS_FINE_LOCATION in granted)
            listOf(Manifest.permission.ACCESS_COARSE_LOCATION) else emptyList()).toTypedArray())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        return true
    }

    /** Each service that the app starts is created once and handed each start command, as Android does. */
    private fun followServices(): Boolean {
        var changed = false
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val component = intent.component ?: app.packageManager.resolveService(intent, 0)
                ?.serviceInfo?.let { android.content.ComponentName(it.packageName, it.name) } ?: continue
            var controller = services[component.className]
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(component.className) as Class<out Service>
                controller = Robolectric.buildService(cls, intent).create()
                services[component.className] = controller
            }
            println("== service started: ${component.className}")
            controller!!.withIntent(intent).startCommand(0, ++serviceStarts)
            changed = true
        }
        return changed
    }

    /**
     * A device's web view: each page that the app loads (a URL, fetched from this machine, or data)
     * is reported started and then finished to the view's client; a URL that can't be fetched is
     * reported as an error first.
     */
    private fun reportPages(): Boolean {
        var changed = false
        // A page loads while its view is still hidden behind a progress bar.
        for (view in views(current?.window?.decorView, hidden = true).filterIsInstance<WebView>()) {
            val shadow = shadowOf(view)
            val data = shadow.lastLoadDataWithBaseURL
            val url = shadow.lastLoadedUrl ?: data?.historyUrl ?: data?.baseUrl ?: shadow.lastLoadData?.let { "about:blank" } ?: continue
            if (pages[view] == url) continue
            pages[view] = url
            val client = shadow.webViewClient ?: WebViewClient()
            client.onPageStarted(view, url, null)
            pageTexts.remove(view)
            if (url == shadow.lastLoadedUrl) {
                // Only this machine is reached: any other host fails as with no network.
                runCatching { java.net.URL(url).takeIf { it.host == "localhost" }!!.readText() }
                    .onSuccess { pageTexts[view] = it }
                    .onFailure { client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url) }
            }
            client.onPageFinished(view, url)
            changed = true
        }
        return changed
    }

    /** The showing dialog's view, if any, else the current activity's window. */
    fun screenRoot(): View? {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) return dialog.window?.decorView
        return current?.window?.decorView
    }

    /** The visible views: class, id, text and checked state, one a line, indented by depth. */
    fun screen(): String {
        val out = StringBuilder()
        out.append("== ").append(current?.javaClass?.name ?: "(no activity)").append('\n')
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        current?.window?.decorView?.let { dump(it, 0, out) }
        if (dialog != null && dialog.isShowing) {
            out.append("== dialog\n")
            dialog.window?.decorView?.let { dump(it, 0, out) }
        }
        return out.toString()
    }

    private fun dump(v: View, depth: Int, out: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = ((v as? TextView)?.text ?: (v as? WebView)?.let { webText(it) })?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val checked = if (v is Checkable) (if (v.isChecked) " [checked]" else " [unchecked]") else ""
        if (id != null || text.isNotEmpty() || checked.isNotEmpty() || v is ViewGroup) {
            out.append("  ".repeat(depth)).append(v.javaClass.simpleName)
                .append(id?.let { " #$it" } ?: "").append(text).append(checked).append('\n')
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1, out)
    }

    /** What a web view shows: the text of the page it was given (up to 300 characters), or its URL. */
    private fun webText(view: WebView): String? {
        val shadow = shadowOf(view)
        val html = pageTexts[view] ?: shadow.lastLoadData?.data ?: shadow.lastLoadDataWithBaseURL?.data ?: return shadow.lastLoadedUrl
        return html.replace(Regex("(?s)<(script|style)[^>]*>.*?</\\1>|<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim().take(300)
    }

    /** Every visible view under [root] (with [hidden], every view). */
    private fun views(root: View?, hidden: Boolean = false): List<View> {
        val all = ArrayList<View>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE && !hidden) return
            all.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        root?.let { walk(it) }
        return all
    }

    /** The visible view whose text (or description) is [text], or whose id is "#name". */
    fun find(target: String): View? {
        val candidates = views(screenRoot()) + if (screenRoot() !== current?.window?.decorView) views(current?.window?.decorView) else emptyList()
        return if (target.startsWith("#")) {
            val name = target.substring(1)
            candidates.firstOrNull { it.id != View.NO_ID && runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() == name }
        } else {
            candidates.firstOrNull { (it as? TextView)?.text?.toString() == target }
                ?: candidates.firstOrNull { it.contentDescription?.toString() == target }
                ?: candidates.firstOrNull { (it as? TextView)?.text?.toString()?.equals(target, ignoreCase = true) == true }
        }
    }

    /** Taps the view (or its nearest clickable parent) and settles. */
    fun tap(target: String) {
        val found = find(target) ?: error("nothing to tap: $target\n" + screen())
        var v: View? = found
        while (v != null && !v.isClickable && v.parent !is AdapterView<*>) v = v.parent as? View
        val list = v?.parent as? AdapterView<*>
        when {
            v == null -> found.performClick()
            // A list row: the list reports the click of its item.
            !v.isClickable && list != null -> list.getPositionForView(v).let { list.performItemClick(v, it, list.getItemIdAtPosition(it)) }
            else -> v.performClick()
        }
        settle()
    }

    fun type(target: String, text: String) {
        val v = find(target) as? EditText ?: error("no text field: $target")
        v.setText(text)
        settle()
    }

    /** Swipes the list (or scroll view) [target] up as far as it goes, as a user's swipe would, and settles. */
    fun scroll(target: String) {
        val v = find(target) ?: error("nothing to scroll: $target\n" + screen())
        v.scrollBy(0, 100000)
        settle()
    }

    fun back() {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) dialog.onBackPressed() else current?.onBackPressed()
        settle()
    }

    /** Writes the visible screen as a PNG. */
    fun screenshot(file: File) {
        val root = current?.window?.decorView ?: return
        if (root.width <= 0 || root.height <= 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) dialog.window?.decorView?.let { d ->
            canvas.save()
            canvas.translate(((root.width - d.width) / 2).toFloat(), ((root.height - d.height) / 2).toFloat())
            d.draw(canvas)
            canvas.restore()
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
