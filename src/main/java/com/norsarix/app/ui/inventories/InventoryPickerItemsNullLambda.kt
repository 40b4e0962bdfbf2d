/*
 * Ignores its single argument and always returns null.
 */
package com.norsarix.app.ui.inventories

object InventoryPickerItemsNullLambda : Function1<Any?, Void?> {
    override operator fun invoke(`it`: Any?): Void? = null
}
