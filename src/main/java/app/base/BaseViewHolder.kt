package app.base

import android.app.Activity
import android.view.View

/**
 * Sets its layout as the activity's content on construction, so a subclass can look views up in
 * its own initializers.
 */
open class BaseViewHolder(activity: Activity, layoutId: Int) {
    /**
     * Runs before any subclass initializer, so views looked up there already exist in the content.
     */
    init {
        activity.setContentView(layoutId)
    }

    fun setClick(view: View, listener: View.OnClickListener) = view.setOnClickListener(listener)

    /**
     * Alias of setClick; a later listener replaces the earlier one.
     */
    fun bindClick(view: View, listener: View.OnClickListener) = setClick(view, listener)
}
