package app.base

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Base of the app's screens: starts other screens and launches coroutines in a lifecycle scope.
 */
open class BaseActivity : AppCompatActivity() {
    fun launchActivity(page: Class<out Activity>) {
        startActivity(Intent(this, page))
    }

    fun startPage(page: Class<out Activity>) = launchActivity(page)

    fun LifecycleCoroutineScope.i(block: suspend CoroutineScope.() -> Unit) = launch(block = block)

    fun LifecycleCoroutineScope.j(block: suspend CoroutineScope.() -> Unit) = i(block)
}
