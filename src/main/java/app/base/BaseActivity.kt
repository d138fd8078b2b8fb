package app.base

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens: starts other screens.
 */
open class BaseActivity : AppCompatActivity() {
    fun launchActivity(page: Class<out Activity>) {
        startActivity(Intent(this, page))
    }

    /**
     * Alias of launchActivity; both start the page with no extras or flags.
     */
    fun startPage(page: Class<out Activity>) = launchActivity(page)
}
