/*
 * The app's start under Robolectric (its host here): starts the stand-ins of stubs/ on 127.0.0.1
 * (portal server, play-API server, console, and the console relay that the play API's profiles
 * name, trusted as the device trusts the relay), points the app at them, launches PortalActivity and
 * PlayActivity through their launcher intents, prints what each screen shows and saves a PNG of
 * each where Robolectric's native graphics run. Run it with the README's start command.
 */
package com.belmeren.now.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.net.InetSocketAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Opens the console, portal, play and relay servers in nested use blocks, so launch runs while all
 * four listen and they close in reverse order afterwards. Each launcher activity is set up, then
 * the main looper is idled twenty times 25 ms apart. Its view tree is then printed depth-first,
 * skipping any subtree whose root is not visible, and drawn to a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RobolectricHost {
    @Test
    fun start() {
        val keys = ConsoleRelayServer.selfSigned()
        StandInConsole(PortalServer.RP_REGIST_KEY).use { console ->
            PortalServer(PortalServer.settings(portBase = console.port)).use { portal ->
                PlayServer().serveApp().use { play ->
                    ConsoleRelayServer(keys, InetSocketAddress("127.0.0.1", console.port), console.port, play).use { relay ->
                        ConsoleRelayServer.trust(keys)
                        play.shop.relayUrl = relay.url
                        play.shop.consolePortBase = console.port
                        System.setProperty("com.belmeren.now.portal.url", portal.url)
                        println("stand-ins: portal ${portal.url}, play API ${play.origin}, console 127.0.0.1:${console.port}, relay ${relay.url}")
                        launch()
                    }
                }
            }
        }
    }

    private fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val launchers = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        )
        for (info in launchers) {
            val type = Class.forName(info.activityInfo.name).asSubclass(AppCompatActivity::class.java)
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, type.name)
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
            println("== ${type.simpleName} ==")
            show(activity.window.decorView)
            save(activity.window.decorView, type.simpleName)
        }
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) {
            println(if (view is Button) "[button${if (view.isEnabled) "" else ", disabled"}] ${view.text}" else view.text)
        } else if (view is TextView && !view.hint.isNullOrBlank()) {
            println("[field] ${view.hint}")
        } else if (view is WebView) {
            println("[web page] ${shadowOf(view).lastLoadedUrl}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }

    private fun save(root: View, name: String) {
        val file = File("target/screens/$name.png")
        try {
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved: $file")
        } catch (error: Throwable) {
            println("no screen saved ($error): native graphics don't run here")
        }
    }
}
