/*
 * Item key function that returns null for every item passed in.
 */
package com.norsarix.app.ui.setups

object DefaultItemKey : Function1<@ParameterName(name = "it") Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
