package profiles

import android.content.Context
import android.widget.ImageView
import com.github.shadowsocks.database.Profile
import com.player.hotspot.free.android.R
import com.player.hotspot.free.playad.PlayAd
import org.json.JSONObject

/**
 * The servers from the remote settings and the one chosen of them, which is kept across starts.
 * prepare() fixes the server that the VPN runs on: the chosen one, else the first.
 */
object ProfileStore {
    val profiles = mutableListOf<Profile>()
    private var current: Profile? = null
    var prepared: Profile? = null
        private set
    private val preferences
        get() = PlayAd.app.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    fun all(): List<Profile> = profiles

    fun items() = all()

    fun current() = current

    fun select(profile: Profile?) {
        current = profile
        // A null value removes the key, so no choice is restored on the next start.
        val saved = profile?.let {
            // Only these three fields are saved; load() rebuilds a Profile from them alone.
            JSONObject().put("level", it.level).put("levelInfo", it.levelInfo).put("levelItem", it.levelItem)
        }
        preferences.edit().putString("current", saved?.toString()).apply()
    }

    fun load() {
        // The restored choice need not be among profiles.
        current = preferences.getString("current", null)?.let { JSONObject(it) }?.let {
            Profile().apply {
                level = it.optString("level")
                levelInfo = it.optString("levelInfo")
                levelItem = it.optBoolean("levelItem")
            }
        }
    }

    fun prepare() {
        // Null when nothing is chosen and the list is empty; VpnCore then sends a null profile
        // extra.
        prepared = current ?: profiles.firstOrNull()
    }

    /**
     * Shows the drawable named after the server where the app has one, else player_icon.
     */
    fun loadIcon(view: ImageView, name: String) {
        // getIdentifier gives 0 when no drawable has that name; "Tokyo" looks up "tokyo".
        val id = view.resources.getIdentifier(name.lowercase(), "drawable", view.context.packageName)
        view.setImageResource(if (id != 0) id else R.drawable.player_icon)
    }
}
