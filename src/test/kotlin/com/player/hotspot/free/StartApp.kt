/*
 * Walks the real app like a user and prints what each screen shows instead of asserting. After
 * opening the launcher and after each tap, step polls for eight seconds. It prints a line only
 * when the description of the top activity and any dialog changes. Alongside that line it prints
 * the servers and the VPN state read from the service binder. describe turns a view tree into the
 * visible texts and image resource names, depth first.
 */
package com.player.hotspot.free

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.github.shadowsocks.bg.BaseService
import com.player.hotspot.free.player.PlayFreeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import profiles.ProfileStore
import java.io.File

/**
 * Starts the app as Android would, from its launcher screen, and prints each screen it reaches.
 * The system property remoteconfig.file names the remote settings; taps, a comma-separated list
 * of view ids or shown texts, are clicked in turn, 8 s apart. The last screen is saved as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val device = Device()
    /**
     * Holds the last printed description, so a screen that is unchanged across steps is not
     * printed again.
     */
    private var shown = ""

    @Test
    fun start() {
        device.open(PlayFreeActivity::class.java)
        step()
        // An empty property splits to one blank entry, which the filter drops, so no taps are
        // made.
        for (tap in System.getProperty("taps", "").split(',').filter { it.isNotBlank() }) {
            println("tap $tap")
            device.tap(tap)
            step()
        }
        val view = device.top.window.decorView
        // Native graphics mode lets this draw produce the screen's real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Eighty rounds of 100 ms give the eight seconds between taps.
     */
    private fun step() = repeat(80) {
        device.run(100)
        val dialog = device.dialog?.window?.decorView
        val screen = device.top.javaClass.simpleName + (if (dialog != null) " + dialog: " else ": ") +
            (describe(device.top.window.decorView) + (dialog?.let(::describe) ?: emptyList())).joinToString(" | ")
        // return@repeat skips only this round; polling goes on.
        if (screen == shown) return@repeat
        shown = screen
        // The binder's state is an ordinal, turned back into a BaseService.State name below.
        val vpn = device.service.get().onBind(null)
        println(screen)
        println("  servers: " + ProfileStore.all().joinToString { it.level + if (it.levelItem) " (special)" else "" } +
            "; VPN: ${BaseService.State.values()[vpn.state]} ${vpn.profileName ?: ""}")
    }

    private fun describe(view: View): List<String> = when {
        // A view that is not visible hides its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { describe(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        // Only a positive resource id is named; otherwise the image adds nothing.
        view is ImageView && view.drawable != null -> shadowOf(view.drawable).createdFromResId.takeIf { it > 0 }
            ?.let { listOf("[${view.resources.getResourceEntryName(it)}]") } ?: emptyList()
        else -> emptyList()
    }
}
