package com.norsarix.app.ui.identity

import android.app.Activity

/**
 * Matches values that are an [Activity].
 */
object ActivityFilter : (Any?) -> Boolean {
    /**
     * A null reference is never an Activity instance, so null gives false.
     */
    override fun invoke(context: Any?): Boolean = context is Activity
}
