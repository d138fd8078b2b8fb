package com.player.hotspot.free

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.github.shadowsocks.bg.VpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.json.JSONObject
import java.io.File
import java.time.Duration

/**
 * Does Android's part that Robolectric leaves to the run: AndroidX startup, the VPN service that
 * the app starts and binds, the activities that it starts (the one below is stopped and comes back
 * when the top one finishes, with its result).
 */
class Device {
    /**
     * requestCode -1 marks a screen whose result goes nowhere.
     */
    private class Screen(val controller: ActivityController<out Activity>, val requestCode: Int) {
        val activity: Activity get() = controller.get()
        var visible = true
    }

    val app = RuntimeEnvironment.getApplication()!!
    val service = Robolectric.buildService(VpnService::class.java).create()!!
    private val screens = mutableListOf<Screen>()
    val top: Activity get() = screens.last().activity

    init {
        // Runs the AndroidX startup initializers that the manifest provider would.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val intent = Intent(app, VpnService::class.java)
        // Binding the VPN service hands back this service instance's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, VpnService::class.java), service.get().onBind(intent)
        )
    }

    /**
     * Only the latest dialog is checked; a dismissed one counts as none.
     */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Clicks the view with that id or shown text (or the clickable view around it), in the dialog
     * when one is showing.
     */
    fun tap(name: String) {
        val root = (dialog?.window ?: top.window).decorView
        val view = root.findViewById(app.resources.getIdentifier(name, "id", app.packageName))
            ?: generateSequence(find(root, name)) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }
        view?.performClick() ?: println("  no view $name here")
    }

    private fun find(view: View, text: String): View? = when (view) {
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        is TextView -> view.takeIf { it.text.toString() == text }
        else -> null
    }

    fun <T : Activity> open(page: Class<T>): T {
        screens += Screen(Robolectric.buildActivity(page).setup(), -1)
        return page.cast(top)
    }

    /**
     * Runs the app for the given time in steps of 100 ms.
     */
    fun run(millis: Long) = repeat((millis / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Robolectric lists the bind intent as started too; only VpnCore's carry the profile.
        while (shadowOf(app).nextStartedService?.also {
                if (it.hasExtra(VpnService.EXTRA_PROFILE)) service.withIntent(it).startCommand(0, 0)
            } != null) Unit
        // After the services, so screens started in reaction are followed in the same step.
        follow()
    }

    /**
     * Moves the app to the background and back after the given time.
     */
    fun background(millis: Long) {
        hide(screens.last())
        run(millis)
        show(screens.last())
        run(100)
    }

    private fun hide(screen: Screen) {
        screen.controller.pause().stop()
        screen.visible = false
    }

    private fun show(screen: Screen) {
        screen.controller.restart().resume()
        screen.visible = true
    }

    @Suppress("UNCHECKED_CAST")
    private fun follow() {
        val top = screens.lastOrNull()?.activity ?: return
        shadowOf(top).nextStartedActivityForResult?.let { started ->
            // A screen of another app (the VPN consent, a browser) is only printed; the user
            // grants what it asks.
            if (started.intent.component?.packageName != app.packageName) {
                println("  other app: ${started.intent}")
                // Only a start for result gets RESULT_OK back; other starts are just dropped.
                if (started.requestCode >= 0) shadowOf(top).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null)
                // Repeats, since more than one start may be queued.
                return follow()
            }
            // The screen below is stopped before the new one is set up.
            screens.lastOrNull()?.let { if (it.visible) hide(it) }
            val page = Class.forName(started.intent.component!!.className) as Class<Activity>
            screens += Screen(Robolectric.buildActivity(page, started.intent).setup(), started.requestCode)
            return follow()
        }
        // Any finishing screen, not only the top one.
        val finished = screens.firstOrNull { it.activity.isFinishing } ?: return
        // A result goes back, and the screen below is shown, only when the finished one was on
        // top.
        val below = screens.getOrNull(screens.indexOf(finished) - 1)?.takeIf { finished === screens.last() }
        screens.remove(finished)
        // Paused before the result is delivered and stopped after the screen below resumes.
        if (finished.visible) finished.controller.pause()
        if (below != null) {
            if (finished.requestCode >= 0) shadowOf(below.activity).callOnActivityResult(
                finished.requestCode, shadowOf(finished.activity).resultCode, shadowOf(finished.activity).resultIntent
            )
            show(below)
        }
        if (finished.visible) finished.controller.stop()
        finished.controller.destroy()
        // Repeats until no screen is finishing.
        follow()
    }
}

/**
 * Frankfurt is first, so with no choice prepare() picks it.
 */
const val SERVERS = """[{"level": "Frankfurt", "levelInfo": "de-1"}, {"level": "Tokyo", "levelInfo": "jp-1"},
    {"level": "Singapore", "levelInfo": "sg-1", "levelItem": true}]"""

/**
 * Writes remote settings for the stand-in to read: the ad unit names by type and the servers.
 */
fun settings(ads: String, servers: String = SERVERS) {
    // A new file each call; the property points the settings reader at the latest one.
    val file = File.createTempFile("settings", ".json")
    file.writeText(JSONObject().put("Hotspot", ads).put("HotspotArray", servers).toString())
    System.setProperty("remoteconfig.file", file.path)
}
